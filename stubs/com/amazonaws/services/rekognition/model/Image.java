// Stand-in for the AWS SDK Rekognition model Image (the cloud face service can't be had here; see
// AmazonRekognitionClient): the image bytes.
package com.amazonaws.services.rekognition.model;

import java.nio.ByteBuffer;

public class Image {

    private ByteBuffer bytes;

    public void setBytes(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    /**
     * A copy of the bytes, leaving the buffer's position untouched.
     */
    public byte[] getBytes() {
        // The SDK's getBytes returns the ByteBuffer, not a copy.
        ByteBuffer view = bytes.duplicate();
        byte[] out = new byte[view.remaining()];
        view.get(out);
        return out;
    }
}
