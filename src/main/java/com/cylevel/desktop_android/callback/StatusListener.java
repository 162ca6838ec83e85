/*
 * Reports readiness or a text message, with two separate methods.
 */
package com.cylevel.desktop_android.callback;

public interface StatusListener {
    void onReady();
    void onMessage(String message);
}
