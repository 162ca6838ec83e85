/*
 * Handles a failed face replacement on the UI thread. It dismisses the processing dialog, shows
 * the server error through ApiErrorHandler with the status, key and description of the text
 * response, and then closes the camera.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.utils.ApiErrorHandler;
import com.cylevel.desktop_android.utils.DialogUtils;

class DniCheckErrorRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.DniCheckDialogListener dialogListener;
    final int status;
    final String key;
    final String description;

    DniCheckErrorRunnable(com.cylevel.desktop_android.fragments.DniCheckDialogListener dialogListener, int status, final String key, final String description) {
        this.dialogListener = dialogListener;
        this.status = status;
        this.key = key;
        this.description = description;
    }

    @Override
    public void run() {
        // Dismissed first so the processing dialog does not stay on screen next to the error.
        DialogUtils.getInstance().dismissDialog(dialogListener.dialog);
        ApiErrorHandler.showError(dialogListener.runnable.listener.fragment.getActivity(), status, key, description);
        dialogListener.runnable.listener.fragment.closeCamera();
    }
}
