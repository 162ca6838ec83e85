// Stand-in for the Mobile Vision Face (play-services-vision needs Google Play services, which
// these machines lack): a face seen in a frame - its tracking id, position (top-left corner) and
// size in preview pixels, the smiling and eye-open probabilities (-1 when not classified) and its
// landmarks. A run builds one and presents it with CameraSource.presentFace.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {

    /**
     * This stub has no getId(), unlike the library's Face, so the detector reads this package
     * field directly.
     */
    final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final float isSmilingProbability;
    private final float isLeftEyeOpenProbability;
    private final float isRightEyeOpenProbability;
    private final List<Landmark> landmarks;

    public Face(int id, PointF position, float width, float height, float isSmilingProbability,
                float isLeftEyeOpenProbability, float isRightEyeOpenProbability, List<Landmark> landmarks) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.isSmilingProbability = isSmilingProbability;
        this.isLeftEyeOpenProbability = isLeftEyeOpenProbability;
        this.isRightEyeOpenProbability = isRightEyeOpenProbability;
        this.landmarks = landmarks;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsSmilingProbability() {
        return isSmilingProbability;
    }

    public float getIsLeftEyeOpenProbability() {
        return isLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return isRightEyeOpenProbability;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
