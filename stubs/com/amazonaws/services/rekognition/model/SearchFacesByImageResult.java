// Stand-in for the AWS SDK Rekognition model SearchFacesByImageResult (the cloud face service
// can't be had here; see AmazonRekognitionClient): the face matches.
package com.amazonaws.services.rekognition.model;

import java.util.List;

public class SearchFacesByImageResult {

    /**
     * Lacks the SDK result's searched-face bounding box and confidence.
     */
    private final List<FaceMatch> faceMatches;

    public SearchFacesByImageResult(List<FaceMatch> faceMatches) {
        this.faceMatches = faceMatches;
    }

    public List<FaceMatch> getFaceMatches() {
        return faceMatches;
    }

    @Override
    public String toString() {
        return "{FaceMatches: " + faceMatches + "}";
    }
}
