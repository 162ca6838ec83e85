/*
 * Runs when the entered dni is not 9 characters long. It closes the timed processing dialog, shows
 * a warning with the dni_face_no_DNI_msg text and no error key, and closes the camera without
 * contacting the face collection.
 */
package com.cylevel.desktop_android.fragments;

import android.app.AlertDialog;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.utils.DialogUtils;

class DniCheckNoNumberRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.DniCheckRunnable runnable;
    final AlertDialog dialog;

    DniCheckNoNumberRunnable(com.cylevel.desktop_android.fragments.DniCheckRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        DialogUtils.getInstance().dismissDialog(dialog);
        DialogUtils.getInstance().showCustomConfirmDialog(runnable.listener.fragment.getActivity(), runnable.listener.fragment.getString(R.string.warn_dialog_title), runnable.listener.fragment.getString(R.string.dni_face_no_DNI_msg), null, "", runnable.listener.fragment.getString(R.string.action_back), null);
        runnable.listener.fragment.closeCamera();
    }
}
