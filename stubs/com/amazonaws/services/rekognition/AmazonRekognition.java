// Stand-in for the AWS SDK's AmazonRekognition interface (the cloud face service can't be had
// here): the calls the app makes. The working service is AmazonRekognitionClient.
package com.amazonaws.services.rekognition;

import com.amazonaws.regions.Region;
import com.amazonaws.services.rekognition.model.DeleteFacesRequest;
import com.amazonaws.services.rekognition.model.ListFacesRequest;
import com.amazonaws.services.rekognition.model.ListFacesResult;
import com.amazonaws.services.rekognition.model.SearchFacesByImageRequest;
import com.amazonaws.services.rekognition.model.SearchFacesByImageResult;

public interface AmazonRekognition {

    void setRegion(Region region);

    SearchFacesByImageResult searchFacesByImage(SearchFacesByImageRequest request);

    ListFacesResult listFaces(ListFacesRequest request);

    /**
     * Returns nothing here; the SDK's deleteFaces returns a DeleteFacesResult with the deleted
     * ids.
     */
    void deleteFaces(DeleteFacesRequest request);
}
