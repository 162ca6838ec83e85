// Stand-in for the Mobile Vision Frame (com.google.android.gms:play-services-vision needs Google
// Play services and a camera, which these machines lack): what the stand-in CameraSource sees in
// one frame, as a run presents it - the faces in view, a barcode's raw value, and the picture.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import com.google.android.gms.vision.face.Face;

import java.util.List;

public class Frame {

    private final List<Face> faces;
    private final String barcodeValue;
    private final Bitmap picture;

    /**
     * This Frame carries the scene itself (faces, barcode text, picture), while the library's
     * Frame holds image data built with Frame.Builder.
     */
    Frame(List<Face> faces, String barcodeValue, Bitmap picture) {
        this.faces = faces;
        this.barcodeValue = barcodeValue;
        this.picture = picture;
    }

    public List<Face> getFaces() {
        return faces;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public Bitmap getPicture() {
        return picture;
    }
}
