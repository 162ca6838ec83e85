package com.cylevel.desktop_android.callback;

/**
 * No-argument callback that signals a failure, with no details.
 */
public interface ErrorCallback {
    void onError();
}
