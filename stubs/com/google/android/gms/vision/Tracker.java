// Stand-in for the Mobile Vision Tracker (play-services-vision needs Google Play services, which
// these machines lack): follows one item across frames. MultiProcessor calls onNewItem when the
// item first appears, onUpdate on each frame it is in, onMissing on each frame it is not, and
// onDone when it is gone for good.
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
