// Stand-in for the AWS SDK Rekognition model ListFacesResult (the cloud face service can't be had
// here; see AmazonRekognitionClient): the faces of the listed collection.
package com.amazonaws.services.rekognition.model;

import java.util.List;

public class ListFacesResult {

    /**
     * Has no NextToken, unlike the SDK's result.
     */
    private final List<Face> faces;

    public ListFacesResult(List<Face> faces) {
        this.faces = faces;
    }

    public List<Face> getFaces() {
        return faces;
    }

    @Override
    public String toString() {
        return "{Faces: " + faces + "}";
    }
}
