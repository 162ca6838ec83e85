/*
 * No-argument callback that ApiClient runs to continue after an asynchronous step.
 */
package com.cylevel.desktop_android.callback;

public interface DoneCallback {
    void onDone();
}
