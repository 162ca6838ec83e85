// Stand-in for the Mobile Vision BarcodeDetector (play-services-vision needs Google Play
// services, which these machines lack): finds the QR code of each presented frame (under id 0)
// when its formats take QR codes (the QR_CODE bit 256 set, or 0 for every format).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // The presented value always counts as a QR code, so a mask that is neither 0 nor has bit
        // 256 set, such as DATA_MATRIX alone, finds nothing.
        if (frame.getBarcodeValue() != null && (formats == 0 || (formats & Barcode.QR_CODE) != 0)) {
            found.put(0, new Barcode(frame.getBarcodeValue()));
        }
        return found;
    }

    public static class Builder {
        private final Context context;
        private int formats = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
