/*
 * Delegation record filled by Gson; only its presence in a list is checked.
 */
package com.cylevel.desktop_android.model;

import com.google.gson.annotations.SerializedName;

public class Delegation {

    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }
}
