/*
 * Hosts a single SurfaceView and starts a Play Services vision CameraSource on its holder. start
 * records the source and the overlay and sets startRequested, while the surface callbacks set
 * surfaceAvailable. Whichever of the two comes second triggers startIfReady, which starts the
 * source, sizes the overlay and clears startRequested. stop halts the source but keeps it, and
 * release frees it and forgets it.
 */
package com.cylevel.desktop_android.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.cylevel.desktop_android.utils.AppLogger;

import java.io.IOException;

/**
 * Camera preview: a SurfaceView filling this view. The camera source is started on the surface
 * once both the start was requested and the surface exists (surfaceCreated, or the first
 * surfaceChanged), whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {

    private SurfaceView surfaceView;
    /**
     * Set by start and cleared only after a successful start, so later surfaceChanged calls don't
     * start the source again.
     */
    private boolean startRequested;
    /**
     * True from surfaceCreated or surfaceChanged until surfaceDestroyed.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRequested = false;
        surfaceAvailable = false;

        // Created in code as the only child; onLayout stretches it over the whole view.
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // Passing null stops the current source before forgetting it, and no start is requested.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;

        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * The overlay gets the preview size turned to the screen orientation: the camera gives it
     * landscape, so in portrait width and height swap.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // An IOException from start propagates before startRequested is cleared, so the next
            // surface callback tries again.
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // A 640x480 preview gives the overlay 480x640 in portrait and 640x480 in
                // landscape.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    overlay.setPreviewInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setPreviewInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            startSafely();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceAvailable = true;
            startSafely();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The source is not stopped here; a later start waits for a new surface.
            surfaceAvailable = false;
        }

        private void startSafely() {
            // Surface callbacks cannot throw IOException, so a failure is logged and the request
            // stays pending.
            try {
                startIfReady();
            } catch (IOException e) {
                AppLogger.log("CameraSourcePreview", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills the whole preview.
        for (int i = 0; i < getChildCount(); ++i) {
            // Child coordinates are relative to this view, so the size comes from right - left and
            // bottom - top.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
