// Stand-in for the Mobile Vision Barcode (play-services-vision needs Google Play services, which
// these machines lack): a code found in a frame and its raw value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
