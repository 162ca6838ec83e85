// Stand-in for the Mobile Vision FaceDetector (play-services-vision needs Google Play services,
// which these machines lack): finds the faces of each presented frame, keyed by their tracking
// id. Builder: the classification type (ALL_CLASSIFICATIONS = smiling / eye-open probabilities
// given, otherwise they come as -1) and prominent face only (then only the largest face is found).
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {

    public static final int ALL_CLASSIFICATIONS = 1;

    private final boolean classify;
    private final boolean prominentFaceOnly;

    private FaceDetector(Builder builder) {
        classify = builder.classificationType == ALL_CLASSIFICATIONS;
        prominentFaceOnly = builder.prominentFaceOnly;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> found = new SparseArray<>();
        Face largest = null;
        for (Face face : frame.getFaces()) {
            if (!classify) {
                // Landmarks are always kept whatever the builder says, while the library gives
                // them only after setLandmarkType(ALL_LANDMARKS), since its default is no
                // landmarks.
                face = new Face(face.id, face.getPosition(), face.getWidth(), face.getHeight(),
                        -1f, -1f, -1f, face.getLandmarks());
            }
            if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
            if (!prominentFaceOnly) {
                found.put(face.id, face);
            }
        }
        if (prominentFaceOnly && largest != null) {
            found.put(largest.id, largest);
        }
        return found;
    }

    public static class Builder {
        private final Context context;
        private int classificationType = 0;
        private boolean prominentFaceOnly = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setClassificationType(int classificationType) {
            this.classificationType = classificationType;
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(this);
        }
    }
}
