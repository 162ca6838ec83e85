/*
 * Shows a text error from a create-fichaje request on the UI thread through ApiErrorHandler, then
 * closes the camera. Any exception from either call is logged and swallowed; if the error display
 * is what threw, closeCamera does not run.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.utils.ApiErrorHandler;
import com.cylevel.desktop_android.utils.AppLogger;

class FichajeErrorRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.FichajeCallback callback;
    final int status;
    final String key;
    final String text;

    FichajeErrorRunnable(com.cylevel.desktop_android.fragments.FichajeCallback callback, int status, String key, String text) {
        this.callback = callback;
        this.status = status;
        this.key = key;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            ApiErrorHandler.showError(callback.fragment.getActivity(), status, key, text);
            callback.fragment.closeCamera();
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }
}
