/*
 * Collects the parts of one multipart POST: an optional file with its form field name, plus text
 * fields, which ApiClient.requestWithUpload sends after the file part.
 */
package com.cylevel.desktop_android.api;

import java.io.File;
import java.util.HashMap;

public class UploadRequest {

    private File file;
    private String fieldName;
    private final HashMap<String, String> params;

    public UploadRequest() {
        params = new HashMap<>();
    }

    public File getFile() {
        return file;
    }

    public String getFieldName() {
        return fieldName;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Calling it again replaces the earlier file and field name, so one request carries at most
     * one file.
     */
    public void setUpload(String fieldName, File file) {
        this.fieldName = fieldName;
        this.file = file;
    }

    /**
     * Returns the live map, and a repeated key overwrites the earlier value.
     */
    public HashMap<String, String> addParam(String key, String value) {
        this.params.put(key, value);
        return this.params;
    }
}
