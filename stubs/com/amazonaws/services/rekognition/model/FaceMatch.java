// Stand-in for the AWS SDK Rekognition model FaceMatch (the cloud face service can't be had here;
// see AmazonRekognitionClient): a found face, with its similarity.
package com.amazonaws.services.rekognition.model;

public class FaceMatch {

    /**
     * Has no getter here; the SDK's FaceMatch has getSimilarity().
     */
    private final float similarity;
    private final Face face;

    public FaceMatch(float similarity, Face face) {
        this.similarity = similarity;
        this.face = face;
    }

    public Face getFace() {
        return face;
    }

    @Override
    public String toString() {
        return "{Similarity: " + similarity + ", Face: " + face + "}";
    }
}
