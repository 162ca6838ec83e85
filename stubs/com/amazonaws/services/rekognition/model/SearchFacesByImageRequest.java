// Stand-in for the AWS SDK Rekognition model SearchFacesByImageRequest (the cloud face service
// can't be had here; see AmazonRekognitionClient): a(collectionId), a(faceMatchThreshold),
// a(maxFaces), a(image).
package com.amazonaws.services.rekognition.model;

public class SearchFacesByImageRequest {

    private String collectionId;
    private float faceMatchThreshold = 80f;
    private int maxFaces = 80;
    private Image image;

    public void a(String collectionId) {
        this.collectionId = collectionId;
    }

    public void a(float faceMatchThreshold) {
        this.faceMatchThreshold = faceMatchThreshold;
    }

    public void a(int maxFaces) {
        this.maxFaces = maxFaces;
    }

    public void a(Image image) {
        this.image = image;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public float getFaceMatchThreshold() {
        return faceMatchThreshold;
    }

    public int getMaxFaces() {
        return maxFaces;
    }

    public Image getImage() {
        return image;
    }
}
