/*
 * Sends the pause chosen from the list shown after create-fichaje-contrato answered 201. Here the
 * pk is the contract key that showContractPicker sent, so the same contract goes to
 * create-fichaje-contrato-pausa with the option value as pausa_id.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.model.KeyValue;

class FichajeContratoPausaCallback implements PairConsumer {
    final com.cylevel.desktop_android.fragments.FichajeResponseRunnable runnable;

    FichajeContratoPausaCallback(com.cylevel.desktop_android.fragments.FichajeResponseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void accept(KeyValue keyValue) {
        runnable.callback.fragment.createFichaje(runnable.callback.pk, keyValue.getValue(), "api/mostrador/create-fichaje-contrato-pausa");
    }
}
