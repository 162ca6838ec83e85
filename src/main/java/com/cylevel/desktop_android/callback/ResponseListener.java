/*
 * ApiClient reports errors through onTextResponse and successes through onBinaryResponse.
 */
package com.cylevel.desktop_android.callback;

public interface ResponseListener {
    void onTextResponse(int status, String key, String message);

    void onBinaryResponse(int status, String key, byte[] data);
}
