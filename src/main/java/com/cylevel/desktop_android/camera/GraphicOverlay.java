/*
 * Hosts the graphics drawn over a camera preview and maps detection coordinates onto the view.
 * Callers set the preview size and camera facing through setPreviewInfo and add or remove Graphic
 * instances; each change posts an invalidate. onDraw, holding the same lock, recomputes the scale
 * factors from the canvas size and asks every graphic to draw. Graphics convert points with
 * translateX and translateY and sizes with scaleX and scaleY.
 */
package com.cylevel.desktop_android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {
    private final Object lock = new Object();
    private int previewWidth;
    /**
     * Both scale factors stay at 1.0 until onDraw sees a non-zero preview size.
     */
    private float scaleX = 1.0f;
    private int previewHeight;
    private float scaleY = 1.0f;
    private int facing = 0;
    /**
     * HashSet iteration order is not defined, so the drawing order of graphics, and which one lies
     * on top, is not fixed.
     */
    private Set<Graphic> graphics = new HashSet<>();

    public static abstract class Graphic {
        private GraphicOverlay overlay;
        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }
        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * overlay.scaleX;
        }

        public float scaleY(float vertical) {
            return vertical * overlay.scaleY;
        }

        public float translateX(float x) {
            // facing 1: mirror horizontally
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // The front camera mirrors x against the view width. Example: view width 1080, x
                // 100 and scale 2 give 1080 − 200 = 880.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void redraw() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // Example: a 640×480 preview on a 1280×960 canvas gives scale 2.0 on both axes.
                // Without a preview size, the previous factors are kept.
                scaleX = canvas.getWidth() / ((float) previewWidth);
                scaleY = canvas.getHeight() / ((float) previewHeight);
            }
            // Graphics draw while the lock is held, so add, remove, clear and setPreviewInfo
            // called from other threads wait until the frame finishes.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate runs after the lock is released, and it may be called from threads other
        // than the UI thread.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void setPreviewInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }
}
