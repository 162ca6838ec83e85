/*
 * Closes the camera once the info dialog opened by DniCheckSuccessRunnable reports that it is
 * done. It reaches the fragment back through the chain of runnables and listeners that carried the
 * DNI flow.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.callback.DoneCallback;

class DniCheckSuccessCallback implements DoneCallback {
    final com.cylevel.desktop_android.fragments.DniCheckSuccessRunnable successRunnable;

    DniCheckSuccessCallback(com.cylevel.desktop_android.fragments.DniCheckSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void onDone() {
        successRunnable.dialogListener.runnable.listener.fragment.closeCamera();
    }
}
