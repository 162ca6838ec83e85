/*
 * Ends a successful DNI face replacement on the UI thread. It dismisses the processing dialog and
 * shows an info dialog with the dni, passing DniCheckSuccessCallback so that the camera closes
 * only when that dialog is done.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.utils.DialogUtils;

class DniCheckSuccessRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.DniCheckDialogListener dialogListener;

    DniCheckSuccessRunnable(com.cylevel.desktop_android.fragments.DniCheckDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void run() {
        DialogUtils.getInstance().dismissDialog(dialogListener.dialog);
        DialogUtils.getInstance().showInfoDialog(dialogListener.runnable.listener.fragment.getActivity(), dialogListener.runnable.listener.dni, new com.cylevel.desktop_android.fragments.DniCheckSuccessCallback(this));
    }
}
