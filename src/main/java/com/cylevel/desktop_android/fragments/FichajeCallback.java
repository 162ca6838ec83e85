/*
 * Listener for every create-fichaje request sent by SmileCameraFragment.createFichaje. It keeps
 * the request url and the pk sent as data so that FichajeResponseRunnable can choose the follow-up
 * step for that endpoint, and it hands text responses to FichajeErrorRunnable. Both paths switch
 * to the UI thread and are skipped once the fragment is detached.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.callback.ResponseListener;

class FichajeCallback implements ResponseListener {
    final com.cylevel.desktop_android.fragments.SmileCameraFragment fragment;
    final String url;
    final String pk;

    FichajeCallback(com.cylevel.desktop_android.fragments.SmileCameraFragment fragment, String url, String pk) {
        this.fragment = fragment;
        this.url = url;
        this.pk = pk;
    }

    @Override
    public void onTextResponse(final int status, final String key, final String text) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.FichajeErrorRunnable(this, status, key, text));
    }

    @Override
    public void onBinaryResponse(int status, final String body, final byte[] data) {
        if (fragment.getActivity() == null) {
            return;
        }
        // The body string, not the byte array, carries the JSON that FichajeResponseRunnable
        // parses.
        fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.FichajeResponseRunnable(this, body, status));
    }
}
