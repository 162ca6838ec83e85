// Stand-in for the AWS SDK Rekognition model SearchFacesByImageRequest (the cloud face service
// can't be had here; see AmazonRekognitionClient): the collection, the face match threshold,
// the most faces to return and the image to search for.
package com.amazonaws.services.rekognition.model;

public class SearchFacesByImageRequest {

    private String collectionId;
    private float faceMatchThreshold = 80f;
    private int maxFaces = 80;
    private Image image;

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setFaceMatchThreshold(Float faceMatchThreshold) {
        // Null unboxes and throws here, in this and setMaxFaces; SDK setters store null.
        this.faceMatchThreshold = faceMatchThreshold;
    }

    public void setMaxFaces(Integer maxFaces) {
        this.maxFaces = maxFaces;
    }

    public void setImage(Image image) {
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
