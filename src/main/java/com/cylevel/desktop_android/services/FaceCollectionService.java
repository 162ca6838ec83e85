/*
 * Manages a face collection on the server through the api/mostrador endpoints. replaceFace runs
 * ensureCollection, then deleteFace, then createFace for one user, and searchFace uploads an image
 * and reduces the match list to one external image id. Each request wraps the caller's listener: a
 * requestId of 200 passes through, other codes go to ApiClient.sendError, and parse failures go to
 * sendException. onTextResponse is forwarded unchanged, except in deleteFaceThen, where a 200 text
 * answer continues the chain. Uploads write the bitmap to a temporary file that is deleted when
 * either callback fires, and the collection ids are read from stored preferences.
 */
package com.cylevel.desktop_android.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.api.UploadRequest;
import com.cylevel.desktop_android.callback.DoneCallback;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceCollectionService {

    /**
     * Within this class the caller's listener is called directly only by createFace and by the
     * onTextResponse paths of the earlier steps, so its onBinaryResponse carries the create-face
     * outcome.
     */
    public static void replaceFace(Context context, Bitmap faceBitmap, String idUsuario, String collectionId, final ResponseListener listener) {

        // deleteFaceThen ensures the collection exists, deletes the user's stored face and then
        // runs createFace, so the collection keeps one face per user.
        deleteFaceThen(context, idUsuario, collectionId, listener, () -> createFace(context, faceBitmap, idUsuario, collectionId, listener));
    }

    /**
     * The id is added as one path segment, so "abc" yields api/mostrador/get-collections/abc, with
     * any reserved characters percent-encoded by appendPath.
     */
    private static void fetchCollections(Context context, String collectionId, final ResponseListener listener) {

        String url = Uri.parse("api/mostrador/get-collections").buildUpon()
                .appendPath(collectionId)
                .build().toString();

        ApiClient apiClient = new ApiClient(context);
        apiClient.requestWithParams(url, null, true, 1, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {
                // Only a 200 reaches the listener's onBinaryResponse, and ensureCollection then
                // reads that body to decide whether the collection exists.
                if (requestId == 200) {
                    listener.onBinaryResponse(requestId, response, content);
                } else {
                    // The request was sent without params, so the error report gets null for them.
                    apiClient.sendError(url, null, requestId, response, listener);
                }
            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });

    }

    /**
     * Reads the stored preference twice, once for the log line and once for the returned value,
     * and getCollectionId below does the same.
     */
    public static String getOldCollectionId(Context context, String TAG){
        AppLogger.log(TAG, "COLLECCION_ID_ANTIGUO: " + AppPreferences.getInstance(context).readString("ID_COLECCION_ANTIGUO"));
        return AppPreferences.getInstance(context).readString("ID_COLECCION_ANTIGUO");
    }

    public static String getCollectionId(Context context, String TAG) {
        AppLogger.log(TAG, "COLLECCION_ID: " + AppPreferences.getInstance(context).readString("ID_COLECCION"));
        return AppPreferences.getInstance(context).readString("ID_COLECCION");
    }

    /**
     * ensureCollection calls this only when the fetch returned a null or "null" body, and the
     * create result goes straight to the listener that ensureCollection was given.
     */
    private static void createCollection(Context context, String collectionId, final ResponseListener listener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("idCollection", collectionId);

        ApiClient apiClient = new ApiClient(context);
        apiClient.requestWithParams("api/mostrador/create-collection", params, true, 1, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {

                if (requestId == 200) {
                    listener.onBinaryResponse(requestId, response, content);
                } else {
                    apiClient.sendError("api/mostrador/create-collection", params, requestId, response, listener);
                }

            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });


    }

    /**
     * Success needs all three of a 200, a body that is neither null nor the text "null", and a
     * non-empty data.DeletedFaces array.
     */
    public static void deleteFace(final Context context, final String idUsuario, String collectionId, final ResponseListener listener) {

        final HashMap<String, String> params = new HashMap<>();
        params.put("idCollection", collectionId);
        params.put("idUser", idUsuario);

        ApiClient apiClient = new ApiClient(context);
        apiClient.requestWithParams("api/mostrador/delete-face", params, true, 1, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {

                if (requestId == 200 && (response != null && !response.equals("null"))) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        JSONArray array = responseObj.getJSONObject("data").getJSONArray("DeletedFaces");
                        if (array.length() > 0) {
                            listener.onBinaryResponse(requestId, response, content);
                        } else {
                            // A 200 whose body is {"data":{"DeletedFaces":[]}} means nothing was
                            // deleted and is reported as an error, not a success.
                            apiClient.sendError("api/mostrador/delete-face", params, requestId, response, listener);
                        }
                    } catch (JSONException e) {
                        // Reached when the body is not JSON or lacks the data object or its
                        // DeletedFaces array.
                        apiClient.sendException("api/mostrador/delete-face", e, requestId, response, listener);
                    }
                } else {
                    apiClient.sendError("api/mostrador/delete-face", params, requestId, response, listener);
                }

            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });


    }

    /**
     * The match is reported through the response argument: the ExternalImageId of the first
     * FaceMatches entry, or an empty string when the body is null, the text "null", or the array
     * is empty. requestId and content pass through unchanged.
     */
    public static void searchFace(final Context context, Bitmap faceBitmap, String collectionId, final ResponseListener listener) {

        searchFaceRequest(context, faceBitmap, collectionId, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {

                // searchFaceRequest calls this handler directly only for a 200, so the parsing
                // below works on successful replies.
                if (response != null && !response.equals("null")) {
                    try {

                        JSONObject responseObj = new JSONObject(response);
                        JSONArray array = responseObj.getJSONObject("data").getJSONArray("FaceMatches");

                        if (array.length() > 0) {

                            // Only the first match is used, and the server's order decides which
                            // one that is; for example FaceMatches
                            // [{"Face":{"ExternalImageId":"42"}}, ...] yields "42".
                            String externalImageId = array.getJSONObject(0)
                                    .getJSONObject("Face")
                                    .getString("ExternalImageId");

                            listener.onBinaryResponse(requestId, externalImageId, content);

                        } else {
                            listener.onBinaryResponse(requestId, "", content);
                        }

                    } catch (Exception e) {
                        // Catching Exception rather than JSONException also sends any other
                        // failure in the lookup chain to sendException.
                        new ApiClient(context).sendException("api/mostrador/search-face", e, requestId, response, listener);
                    }

                } else {
                    listener.onBinaryResponse(requestId, "", content);
                }

            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });
    }

    /**
     * A fetch whose body is null or the text "null" counts as a missing collection and triggers
     * createCollection. Otherwise the fetched body is passed on, so a successful step gives the
     * listener one binary result either way.
     */
    private static void ensureCollection(final Context context, String collectionId, final ResponseListener listener) {

        fetchCollections(context, collectionId, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {
                if (response == null || response.equals("null")) {
                    createCollection(context, collectionId, listener);
                } else {
                    listener.onBinaryResponse(requestId, response, content);
                }
            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });

    }

    /**
     * done takes no arguments, so the bodies of the collection and delete steps are dropped once
     * they succeed. Only a non-200 text response stops the chain before done.
     */
    private static void deleteFaceThen(final Context context, final String idUsuario, final String collectionId, final ResponseListener listener,
            final DoneCallback done) {

        ensureCollection(context, collectionId, new ResponseListener() {
            @Override
            public void onBinaryResponse(int requestId, String response, byte[] content) {
                // Any binary response from ensureCollection goes on to the delete; its content is
                // not inspected. A delete answered 200 that found no face to delete, as for a user
                // not enrolled yet, goes on to done as well.
                deleteFace(context, idUsuario, collectionId, new ResponseListener() {
                    @Override
                    public void onBinaryResponse(int requestId, String response, byte[] content) {
                        done.onDone();
                    }

                    @Override
                    public void onTextResponse(int requestId, String message, String response) {
                        // A text answer with requestId 200 counts as success and continues to
                        // done. Any other code ends the chain at the caller's listener.
                        if (requestId == 200) {
                            done.onDone();
                        } else {
                            listener.onTextResponse(requestId, message, response);
                        }
                    }
                });
            }

            @Override
            public void onTextResponse(int requestId, String message, String response) {
                listener.onTextResponse(requestId, message, response);
            }
        });
    }

    /**
     * Sends the bitmap as the image part along with idCollection and idUser. In this class it runs
     * only after deleteFaceThen has finished its delete step.
     */
    private static void createFace(Context context, Bitmap faceBitmap, String idUsuario, String collectionId,
            final ResponseListener listener) {

        final UploadRequest upload = new UploadRequest();
        upload.addParam("idCollection", collectionId);
        upload.addParam("idUser", idUsuario);

        final File file = FileUtils.saveBitmapToTempFile(context, faceBitmap);
        upload.setUpload("image", file);

        final ApiClient apiClient = new ApiClient(context);
        apiClient.requestWithUpload("api/mostrador/create-face", upload, true, 1,
                new ResponseListener() {
                    @Override
                    public void onBinaryResponse(int requestId, String response, byte[] content) {

                        // The temp file is removed first in both callbacks, so it is gone whether
                        // the upload succeeds, fails or returns a text answer.
                        FileUtils.deleteFile(file);
                        if (requestId == 200) {
                            listener.onBinaryResponse(requestId, response, content);
                        } else {
                            // upload.getParams() gives the error report the same idCollection and
                            // idUser that were sent.
                            apiClient.sendError("api/mostrador/create-face", upload.getParams(), requestId, response, listener);
                        }
                    }

                    @Override
                    public void onTextResponse(int requestId, String message, String response) {
                        FileUtils.deleteFile(file);
                        listener.onTextResponse(requestId, message, response);
                    }
                });
    }

    /**
     * Same upload flow as createFace, but only idCollection is sent; searchFace parses the 200
     * body.
     */
    private static void searchFaceRequest(Context context, Bitmap faceBitmap, String collectionId, final ResponseListener listener) {

        final UploadRequest upload = new UploadRequest();
        upload.addParam("idCollection", collectionId);

        final File file = FileUtils.saveBitmapToTempFile(context, faceBitmap);
        upload.setUpload("image", file);

        final ApiClient apiClient = new ApiClient(context);
        apiClient.requestWithUpload("api/mostrador/search-face", upload, true, 1,
                new ResponseListener() {
                    @Override
                    public void onBinaryResponse(int requestId, String response, byte[] content) {

                        FileUtils.deleteFile(file);
                        if (requestId == 200) {
                            listener.onBinaryResponse(requestId, response, content);
                        } else {
                            apiClient.sendError("api/mostrador/search-face", upload.getParams(), requestId, response, listener);
                        }
                    }

                    @Override
                    public void onTextResponse(int requestId, String message, String response) {
                        FileUtils.deleteFile(file);
                        listener.onTextResponse(requestId, message, response);
                    }
                });
    }

}
