// Stand-in for the Mobile Vision Barcode (play-services-vision needs Google Play services, which
// these machines lack): a code found in a frame and its raw value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
