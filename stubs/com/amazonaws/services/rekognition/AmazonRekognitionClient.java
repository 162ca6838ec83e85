// Stand-in for the AWS SDK's AmazonRekognitionClient (the cloud face service can't be had here).
// Face collections live in this process (static, shared by every client): each face has a face
// id (a random UUID), an external image id and its image bytes. listFaces lists a collection,
// deleteFaces removes faces by face id, searchFacesByImage finds the faces whose stored image
// bytes are identical to the given image (similarity 100, else 0; kept when at or above the
// request's threshold), at most maxFaces of them. A collection that doesn't exist fails the call,
// as the service does.
//
// Run-facing entry (tests and the start fill the old collection with it):
//   public static String addFace(String collectionId, String externalImageId, byte[] image)
//   adds a face to the collection (created when missing) and returns its new face id.
package com.amazonaws.services.rekognition;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.rekognition.model.DeleteFacesRequest;
import com.amazonaws.services.rekognition.model.Face;
import com.amazonaws.services.rekognition.model.FaceMatch;
import com.amazonaws.services.rekognition.model.ListFacesRequest;
import com.amazonaws.services.rekognition.model.ListFacesResult;
import com.amazonaws.services.rekognition.model.SearchFacesByImageRequest;
import com.amazonaws.services.rekognition.model.SearchFacesByImageResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmazonRekognitionClient implements AmazonRekognition {

    private static final class StoredFace {
        final Face face;
        final byte[] image;

        StoredFace(Face face, byte[] image) {
            this.face = face;
            this.image = image;
        }
    }

    private static final Map<String, List<StoredFace>> collections = new HashMap<>();

    private final CognitoCachingCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonRekognitionClient(CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public static String addFace(String collectionId, String externalImageId, byte[] image) {
        synchronized (collections) {
            List<StoredFace> faces = collections.get(collectionId);
            if (faces == null) {
                faces = new ArrayList<>();
                collections.put(collectionId, faces);
            }
            String faceId = UUID.randomUUID().toString();
            faces.add(new StoredFace(new Face(externalImageId, faceId), image.clone()));
            return faceId;
        }
    }

    @Override
    public void setRegion(Region region) {
        if (region == null) {
            throw new IllegalArgumentException("No region provided");
        }
        this.region = region;
    }

    @Override
    public SearchFacesByImageResult searchFacesByImage(SearchFacesByImageRequest request) {
        byte[] image = request.getImage().getBytes();
        List<FaceMatch> matches = new ArrayList<>();
        synchronized (collections) {
            for (StoredFace stored : collection(request.getCollectionId())) {
                // Matches keep their stored order here, unlike the service, which sorts them by
                // similarity, highest first.
                if (matches.size() >= request.getMaxFaces()) {
                    break;
                }
                float similarity = Arrays.equals(stored.image, image) ? 100f : 0f;
                if (similarity >= request.getFaceMatchThreshold()) {
                    matches.add(new FaceMatch(similarity, stored.face));
                }
            }
        }
        return new SearchFacesByImageResult(matches);
    }

    @Override
    public ListFacesResult listFaces(ListFacesRequest request) {
        // Every face comes back in one result, with no paging token as the service gives.
        List<Face> faces = new ArrayList<>();
        synchronized (collections) {
            for (StoredFace stored : collection(request.getCollectionId())) {
                faces.add(stored.face);
            }
        }
        return new ListFacesResult(faces);
    }

    @Override
    public void deleteFaces(DeleteFacesRequest request) {
        synchronized (collections) {
            Iterator<StoredFace> it = collection(request.getCollectionId()).iterator();
            while (it.hasNext()) {
                if (request.getFaceIds().contains(it.next().face.getFaceId())) {
                    it.remove();
                }
            }
        }
    }

    private static List<StoredFace> collection(String collectionId) {
        List<StoredFace> faces = collections.get(collectionId);
        if (faces == null) {
            // The SDK throws ResourceNotFoundException for a missing collection, not
            // IllegalStateException.
            throw new IllegalStateException("Collection not found: " + collectionId);
        }
        return faces;
    }
}
