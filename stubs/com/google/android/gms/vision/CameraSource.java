// Stand-in for the Mobile Vision CameraSource (play-services-vision needs Google Play services and
// a camera device, which these machines lack). A stand-in camera with the requested facing and
// exactly the requested preview size: getPreviewSize() gives that size (the real
// com.google.android.gms.common.images.Size). Between start(SurfaceHolder) and stop()/release()
// it is the started camera, and each frame a run presents to it goes to its detector as the real
// pipeline does (a MultiDetector to each child; a MultiProcessor tracks items by id).
// takePicture answers with the JPEG of the last presented frame's picture (a black picture of the
// preview size when that frame had none). release() releases the camera and its detector.
//
// Run-facing entry, delivering synchronously on the caller's thread (under Robolectric, the main
// thread, so the app's runOnUiThread calls run at once). Each returns false when no camera is
// started (the frame then reaches no one):
//   public static boolean presentFace(com.google.android.gms.vision.face.Face face, Bitmap picture)
//       one frame showing that face; picture is what takePicture then answers with.
//   public static boolean presentBarcode(String rawValue)
//       one frame showing a QR code with that raw value and no face.
//   public static boolean presentNothing()
//       one empty frame (no face, no code). A tracked face missing for more than 3 frames in a
//       row is done (Tracker.onDone()).
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

public class CameraSource {

    /**
     * The real class also defines CAMERA_FACING_BACK as 0, the builder's default facing.
     */
    public static final int CAMERA_FACING_FRONT = 1;

    private static CameraSource started;

    private final Context context;
    private final Detector<?> detector;
    private final Size previewSize;
    private final int facing;
    private final float fps;
    private final boolean autoFocus;
    private Frame lastFrame;
    private boolean released;

    private CameraSource(Builder builder) {
        context = builder.context;
        detector = builder.detector;
        previewSize = new Size(builder.width, builder.height);
        facing = builder.facing;
        // fps and autoFocus are only stored; the real camera uses them to pick a preview frame
        // rate and focus mode.
        fps = builder.fps;
        autoFocus = builder.autoFocus;
    }

    public static boolean presentFace(Face face, Bitmap picture) {
        return present(new Frame(Collections.singletonList(face), null, picture));
    }

    public static boolean presentBarcode(String rawValue) {
        return present(new Frame(Collections.<Face>emptyList(), rawValue, null));
    }

    public static boolean presentNothing() {
        return present(new Frame(Collections.<Face>emptyList(), null, null));
    }

    private static boolean present(Frame frame) {
        CameraSource camera;
        synchronized (CameraSource.class) {
            camera = started;
        }
        if (camera == null) {
            return false;
        }
        camera.lastFrame = frame;
        camera.detector.receiveFrame(frame);
        return true;
    }

    /**
     * Opens the camera on the preview surface; it becomes the started camera (a camera started
     * later takes its place). A released camera can't start again.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (released) {
            throw new IOException("The camera source has been released");
        }
        synchronized (CameraSource.class) {
            started = this;
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (started == this) {
                started = null;
            }
        }
    }

    /**
     * Releases the camera and its detector; later calls do nothing.
     */
    public void release() {
        stop();
        if (!released) {
            released = true;
            detector.release();
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Does nothing unless this camera is started, as a camera that isn't open takes no picture.
     */
    public void takePicture(ShutterCallback shutter, PictureCallback picture) {
        synchronized (CameraSource.class) {
            if (started != this) {
                return;
            }
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        Bitmap image = lastFrame != null ? lastFrame.getPicture() : null;
        if (image == null) {
            image = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        if (picture != null) {
            picture.onPictureTaken(jpeg.toByteArray());
        }
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] bytes);
    }

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private int facing = 0;
        private float fps = 30.0f;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            // Any size is taken here; the real builder throws IllegalArgumentException for a
            // non-positive or oversized width or height.
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFacing(int facing) {
            // Any value is taken here; the real builder throws IllegalArgumentException unless
            // facing is back or front.
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            // Any rate is taken here; the real builder throws IllegalArgumentException for a rate
            // of zero or less.
            this.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
