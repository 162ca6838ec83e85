// Stand-in for the AWS SDK Rekognition model DeleteFacesRequest (the cloud face service can't be
// had here; see AmazonRekognitionClient): the collection and the ids of the faces to remove.
package com.amazonaws.services.rekognition.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeleteFacesRequest {

    private String collectionId;
    private List<String> faceIds = new ArrayList<>();

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setFaceIds(Collection<String> faceIds) {
        // A null list throws here; the SDK setter stores null instead.
        this.faceIds = new ArrayList<>(faceIds);
    }

    public String getCollectionId() {
        return collectionId;
    }

    public List<String> getFaceIds() {
        return faceIds;
    }

    @Override
    public String toString() {
        return "{CollectionId: " + collectionId + ", FaceIds: " + faceIds + "}";
    }
}
