package com.cylevel.desktop_android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Read-only contract record filled by Gson. ApiClient.hasDelegation uses companyId to find the
 * current company's contract, then uses responsible and delegations to decide whether the session
 * stays open.
 */
public class Contract {

    @SerializedName("contrato_id")
    private int contractId;

    @SerializedName("empresa_id")
    private int companyId;

    @SerializedName("empresa_name")
    private String companyName;

    @SerializedName("grupo_empresa")
    private int companyGroup;

    /**
     * Stays null when the JSON omits the key, because Gson leaves missing fields unset.
     */
    @SerializedName("responsable_delegaciones")
    private ArrayList<Delegation> delegations;

    /**
     * False unless the JSON sets it to true.
     */
    @SerializedName("responsable_empresa")
    private boolean responsible = false;

    public int getContractId() {
        return contractId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getCompanyGroup() {
        return companyGroup;
    }

    public ArrayList<Delegation> getDelegations() {
        return delegations;
    }

    public boolean isResponsible() {
        return responsible;
    }
}
