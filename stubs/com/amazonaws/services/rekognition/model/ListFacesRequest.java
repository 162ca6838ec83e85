// Stand-in for the AWS SDK Rekognition model ListFacesRequest (the cloud face service can't be
// had here; see AmazonRekognitionClient): names the collection to list.
package com.amazonaws.services.rekognition.model;

public class ListFacesRequest {

    /**
     * Lacks the SDK request's MaxResults and NextToken.
     */
    private String collectionId;

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionId() {
        return collectionId;
    }
}
