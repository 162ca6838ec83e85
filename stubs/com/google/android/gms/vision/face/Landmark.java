// Stand-in for the Mobile Vision face Landmark (play-services-vision needs Google Play services,
// which these machines lack): a point of a face and its type, as FaceGraphic reads them (4 left
// eye, 10 right eye, 6 nose base, 5 mouth left, 11 mouth right, 0 mouth bottom, ...).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
