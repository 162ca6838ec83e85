/*
 * Receives the answer to the check-dni request and moves the next step onto the UI thread. A
 * binary response counts as success and starts DniCheckRunnable, which reuses the dni and bitmap
 * kept here. A text response shows the warning through DniCheckFailureRunnable. Responses that
 * arrive after the fragment is detached are ignored.
 */
package com.cylevel.desktop_android.fragments;

import android.graphics.Bitmap;

import com.cylevel.desktop_android.callback.ResponseListener;

class DniCheckListener implements ResponseListener {
    final com.cylevel.desktop_android.fragments.SmileCameraFragment fragment;
    final String dni;
    /**
     * The rotated, mirrored capture from SmileCameraFragment, later sent together with dni to the
     * face collection.
     */
    final Bitmap bitmap;

    DniCheckListener(com.cylevel.desktop_android.fragments.SmileCameraFragment fragment, String dni, Bitmap bitmap) {
        this.fragment = fragment;
        this.dni = dni;
        this.bitmap = bitmap;
    }

    @Override
    public void onBinaryResponse(int status, String body, byte[] data) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.DniCheckRunnable(this));
    }

    @Override
    public void onTextResponse(int status, final String key, final String text) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.DniCheckFailureRunnable(this, text, key));
    }
}
