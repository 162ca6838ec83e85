// Stand-in for the Mobile Vision Detector (play-services-vision needs Google Play services, which
// these machines lack). A detector finds its items in each frame the camera hands it and gives
// them, keyed by id, to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Whether the detector can run; the stand-in needs no downloaded parts, so always true.
     */
    public boolean isOperational() {
        return true;
    }

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * A frame given while no processor is set is detected and then dropped here, whereas the
     * library's receiveFrame throws IllegalStateException in that case.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /**
     * The items found in one frame; getDetectedItems() gives them keyed by id.
     */
    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
