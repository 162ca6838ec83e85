/*
 * Shows a warning dialog on the UI thread when the check-dni request from
 * SmileCameraFragment.checkDni returns a text response, then closes the camera. The dialog uses
 * that response's text and key as its message and key, offers only a back action and has no
 * callback.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.DialogUtils;

class DniCheckFailureRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.DniCheckListener listener;
    final String text;
    final String key;

    DniCheckFailureRunnable(com.cylevel.desktop_android.fragments.DniCheckListener listener, String text, String key) {
        this.listener = listener;
        this.text = text;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            DialogUtils.getInstance().showCustomConfirmDialog(listener.fragment.getActivity(), listener.fragment.getString(R.string.warn_dialog_title), text, key, "", listener.fragment.getString(R.string.action_back), null);
            // Both calls share one try block, so if showing the dialog throws, closeCamera is
            // skipped and the exception is only logged.
            listener.fragment.closeCamera();
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }
}
