/*
 * Holds one detected face as plain values: its corner position and size in detection coordinates,
 * a set of landmark points, and eye-open and smile flags. FaceGraphic fills one through the
 * setters in toFaceData on each accepted frame and reads it back in drawLandmarks. No field is
 * checked, and any PointF may stay null when a landmark is not found; drawLandmarks then skips its
 * overlay for that frame.
 */
package com.cylevel.desktop_android.camera;

import android.graphics.PointF;

public class FaceData {
    /**
     * Top-left corner of the face box in detection-image coordinates; FaceGraphic adds half the
     * width and height to it to find the centre.
     */
    private PointF position;
    private float width;
    private float height;
    private PointF leftEye;
    /**
     * Holds a decision, not a probability: FaceGraphic sets it from the detector score with a 0.40
     * threshold, or from the last known state when no score is given.
     */
    private boolean leftEyeOpen;
    private PointF rightEye;
    private boolean rightEyeOpen;
    private PointF noseBase;
    private PointF mouthLeft;
    private PointF mouthRight;
    private PointF mouthBottom;
    private boolean smiling;

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setSmiling(boolean smiling) {
        this.smiling = smiling;
    }

    public PointF getMouthLeft() {
        return mouthLeft;
    }

    public void setNoseBase(PointF noseBase) {
        this.noseBase = noseBase;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }

    public PointF getRightEye() {
        return rightEye;
    }

    public float getWidth() {
        return width;
    }

    public boolean isLeftEyeOpen() {
        return leftEyeOpen;
    }

    public boolean isRightEyeOpen() {
        return rightEyeOpen;
    }

    public boolean isSmiling() {
        return smiling;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setRightEyeOpen(boolean rightEyeOpen) {
        this.rightEyeOpen = rightEyeOpen;
    }

    public void setMouthLeft(PointF mouthLeft) {
        this.mouthLeft = mouthLeft;
    }

    public void setMouthRight(PointF mouthRight) {
        this.mouthRight = mouthRight;
    }

    public PointF getMouthRight() {
        return mouthRight;
    }

    public PointF getNoseBase() {
        return noseBase;
    }

    public void setRightEye(PointF rightEye) {
        this.rightEye = rightEye;
    }

    public void setLeftEyeOpen(boolean leftEyeOpen) {
        this.leftEyeOpen = leftEyeOpen;
    }

    public PointF getLeftEye() {
        return leftEye;
    }

    public PointF getMouthBottom() {
        return mouthBottom;
    }

    public void setLeftEye(PointF leftEye) {
        this.leftEye = leftEye;
    }

    public void setMouthBottom(PointF mouthBottom) {
        this.mouthBottom = mouthBottom;
    }
}
