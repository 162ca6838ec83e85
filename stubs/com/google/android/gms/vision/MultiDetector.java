// Stand-in for the Mobile Vision MultiDetector (play-services-vision needs Google Play services,
// which these machines lack): hands each frame to each of its detectors, in the order added.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MultiDetector extends Detector<Object> {

    private final List<Detector<?>> detectors;

    private MultiDetector(List<Detector<?>> detectors) {
        this.detectors = detectors;
    }

    @Override
    public SparseArray<Object> detect(Frame frame) {
        throw new UnsupportedOperationException("A MultiDetector hands frames to its detectors");
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : detectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public void release() {
        for (Detector<?> detector : detectors) {
            detector.release();
        }
    }

    public static class Builder {
        private final List<Detector<?>> detectors = new ArrayList<>();

        public Builder add(Detector<?> detector) {
            detectors.add(detector);
            return this;
        }

        /**
         * An empty builder here gives a MultiDetector that does nothing, whereas the library's
         * build throws when no detector was added.
         */
        public MultiDetector build() {
            return new MultiDetector(new ArrayList<>(detectors));
        }
    }
}
