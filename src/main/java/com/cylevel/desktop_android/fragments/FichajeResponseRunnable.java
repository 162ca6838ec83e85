/*
 * Interprets a binary response to a create-fichaje request on the UI thread. Status 200 ends the
 * flow with a status dialog. Other statuses are matched against the request url kept in
 * FichajeCallback to open either the contract picker or a pause list. A choice from either sends a
 * further createFichaje request, whose answer comes back through a new FichajeCallback. Any parse
 * error or missing field ends in a generic toast and closes the camera.
 */
package com.cylevel.desktop_android.fragments;

import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.model.Option;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FichajeResponseRunnable implements Runnable {
    final com.cylevel.desktop_android.fragments.FichajeCallback callback;
    final String body;
    final int status;

    FichajeResponseRunnable(com.cylevel.desktop_android.fragments.FichajeCallback callback, String body, int status) {
        this.callback = callback;
        this.body = body;
        this.status = status;
    }

    @Override
    public void run() {
        try {
            AppLogger.log("CamaraSmileFragment", body);
            // 200 is final for every url. The body must be an object with fichaje_estado_id,
            // contrato_fullname and fichaje_estado_name, or getInt and getString throw into the
            // catch below.
            if (status == 200) {
                JSONObject jsonResponse = new JSONObject(body);
                int estadoFichaje = jsonResponse.getInt("fichaje_estado_id");
                String nombreContrato = jsonResponse.getString("contrato_fullname");
                String nombreEstado = jsonResponse.getString("fichaje_estado_name");

                DialogUtils.getInstance().showStatusDialog(callback.fragment.getActivity(), estadoFichaje, nombreContrato, nombreEstado);

                callback.fragment.closeCamera();
            }
            else{ //Choose from list
                // A url and status pair not matched here, such as a 201 from
                // create-fichaje-contrato-pausa, does nothing, so the progress dialog stays up and
                // the camera stays open.
                if(callback.url.equalsIgnoreCase("api/mostrador/create-fichaje-user")) {
                    if(status == 201){//Choose contract
                        callback.fragment.showProgress(false);
                        JSONArray jsonArray = new JSONArray(body);
                        // The array is turned back into text so that Gson can map each element to
                        // a Contract through the TypeToken list type.
                        ArrayList<Contract> contracts = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Contract>>() {}.getType());
                        // An empty array only hides the progress dialog; no picker opens and the
                        // camera is not closed.
                        if(contracts != null && contracts.size() > 0){
                            callback.fragment.showContractPicker(contracts);
                        }
                    } else if (status == 202){
                        //Longpause
                        JSONObject jsonResponse = new JSONObject(body);
                        // Unlike the 201 array, the 202 body is an object: contrato_id names the
                        // contract and pausas holds the options.
                        int contractId = jsonResponse.getInt("contrato_id");
                        JSONArray jsonArray = jsonResponse.getJSONArray("pausas");
                        ArrayList<Option> options = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Option>>() {}.getType());
                        // Progress is hidden only when there are options, so an empty pausas array
                        // leaves the loading dialog showing.
                        if(options != null && options.size() > 0){
                            callback.fragment.showProgress(false);
                            DialogUtils.getInstance().showListDialog(callback.fragment.getActivity(), options, new com.cylevel.desktop_android.fragments.FichajePausaCallback(this, contractId));
                        }
                    }
                } else if(callback.url.equalsIgnoreCase("api/mostrador/create-fichaje-contrato")){
                    // For this url, 201 is a plain array of pause options for the contract already
                    // chosen; FichajeContratoPausaCallback reuses this request's pk as that
                    // contract.
                    if (status == 201) {//Choose longpause
                        JSONArray jsonArray = new JSONArray(body);
                        ArrayList<Option> options = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Option>>() {}.getType());
                        if(options != null && options.size() > 0){
                            callback.fragment.showProgress(false);
                            DialogUtils.getInstance().showListDialog(callback.fragment.getActivity(), options, new com.cylevel.desktop_android.fragments.FichajeContratoPausaCallback(this));
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
            // Reached by a JSON error, a missing key or a Gson mapping error in any branch above,
            // including the 200 path.
            Toast.makeText(callback.fragment.getActivity(), callback.fragment.getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
            callback.fragment.closeCamera();
        }
    }
}
