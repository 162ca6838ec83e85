// Stand-in for the Mobile Vision Barcode (play-services-vision needs Google Play services, which
// these machines lack): a code found in a frame; field c is its raw value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String c;

    Barcode(String rawValue) {
        c = rawValue;
    }
}
