package com.cylevel.desktop_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Integer key and string value, filled by Gson from clave and valor or built directly; there are
 * no setters.
 */
public class KeyValue {

    @SerializedName("clave")
    private int key;

    @SerializedName("valor")
    private String value;

    public KeyValue(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
