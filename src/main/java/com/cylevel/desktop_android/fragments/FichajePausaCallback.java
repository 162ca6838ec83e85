/*
 * Sends the pause chosen from the list offered after create-fichaje-user answered 202. contractId
 * comes from that response's contrato_id, not from the pk. The new create-fichaje-contrato-pausa
 * request therefore names the contract returned by the server, with the option value as pausa_id.
 */
package com.cylevel.desktop_android.fragments;

import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.model.KeyValue;

class FichajePausaCallback implements PairConsumer {
    final com.cylevel.desktop_android.fragments.FichajeResponseRunnable runnable;
    final int contractId;

    FichajePausaCallback(com.cylevel.desktop_android.fragments.FichajeResponseRunnable runnable, int contractId) {
        this.runnable = runnable;
        this.contractId = contractId;
    }

    @Override
    public void accept(KeyValue keyValue) {
        runnable.callback.fragment.createFichaje(String.valueOf(contractId), keyValue.getValue(), "api/mostrador/create-fichaje-contrato-pausa");
    }
}
