/*
 * Relays the answer to the face replacement started by DniCheckRunnable back onto the UI thread. A
 * binary response posts DniCheckSuccessRunnable and a text response posts DniCheckErrorRunnable.
 * Both reach the fragment through runnable.listener.fragment and both dismiss the stored dialog.
 */
package com.cylevel.desktop_android.fragments;

import android.app.AlertDialog;

import com.cylevel.desktop_android.callback.ResponseListener;

class DniCheckDialogListener implements ResponseListener {
    final com.cylevel.desktop_android.fragments.DniCheckRunnable runnable;
    final AlertDialog dialog;

    DniCheckDialogListener(com.cylevel.desktop_android.fragments.DniCheckRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onBinaryResponse(int status, String key, byte[] bytes) {
        // getActivity() is null once the fragment is detached, which leaves no UI thread handle,
        // so the response is dropped.
        if (runnable.listener.fragment.getActivity() == null) {
            return;
        }
        runnable.listener.fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.DniCheckSuccessRunnable(this));
    }

    @Override
    public void onTextResponse(final int status, final String key, final String description) {
        if (runnable.listener.fragment.getActivity() == null) {
            return;
        }
        runnable.listener.fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.DniCheckErrorRunnable(this, status, key, description));
    }
}
