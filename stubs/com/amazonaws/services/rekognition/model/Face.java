// Stand-in for the AWS SDK Rekognition model Face (the cloud face service can't be had here; see
// AmazonRekognitionClient): a stored face, with its external image id and its face id.
package com.amazonaws.services.rekognition.model;

public class Face {

    private final String externalImageId;
    private final String faceId;

    /**
     * The SDK's Face has no such constructor, only setters.
     */
    public Face(String externalImageId, String faceId) {
        this.externalImageId = externalImageId;
        this.faceId = faceId;
    }

    public String getExternalImageId() {
        return externalImageId;
    }

    public String getFaceId() {
        return faceId;
    }

    @Override
    public String toString() {
        return "{FaceId: " + faceId + ", ExternalImageId: " + externalImageId + "}";
    }
}
