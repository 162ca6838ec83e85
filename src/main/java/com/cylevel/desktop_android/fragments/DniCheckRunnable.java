/*
 * Second step of the DNI flow, run on the UI thread after check-dni answered with a binary
 * response. It opens a processing dialog and checks the length of the dni. It then either stops
 * with DniCheckNoNumberRunnable or asks FaceCollectionService to replace the face stored under
 * that dni with the captured bitmap, and DniCheckDialogListener handles the answer.
 */
package com.cylevel.desktop_android.fragments;

import android.app.AlertDialog;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.services.FaceCollectionService;
import com.cylevel.desktop_android.utils.DialogUtils;

class DniCheckRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.DniCheckListener listener;

    DniCheckRunnable(com.cylevel.desktop_android.fragments.DniCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The dialog closes by itself after 20000 ms; it is also handed on so that every outcome
        // can dismiss it earlier.
        final AlertDialog progressDialog = DialogUtils.getInstance().showTimedMessage(listener.fragment.getActivity(), listener.fragment.getString(R.string.title_processing), listener.fragment.getString(R.string.msg_dni_cloning), null, 20000 /*Millis*/);

        // Only the character count is checked: a 9-character value goes on to replaceFace, while
        // an 8- or 10-character value stops here.
        if (listener.dni.length() != 9) { // Not a 9-character DNI
            // This already runs on the UI thread, so runOnUiThread executes the runnable at once,
            // and the return keeps replaceFace from also running.
            listener.fragment.getActivity().runOnUiThread(new com.cylevel.desktop_android.fragments.DniCheckNoNumberRunnable(this, progressDialog));
            return;
        }

        FaceCollectionService.replaceFace(listener.fragment.getActivity(), listener.bitmap, listener.dni, FaceCollectionService.getCollectionId(listener.fragment.getActivity(), "CamaraSmileFragment"), new com.cylevel.desktop_android.fragments.DniCheckDialogListener(this, progressDialog));

    }
}
