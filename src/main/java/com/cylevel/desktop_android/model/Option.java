/*
 * Selectable choice filled by Gson, with a string id and a display name read from nombre.
 */
package com.cylevel.desktop_android.model;

import com.google.gson.annotations.SerializedName;

public class Option {

    @SerializedName("id")
    private String id;

    @SerializedName("nombre")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
