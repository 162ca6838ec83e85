/*
 * Persists app settings in a private SharedPreferences file named "Preferences" through a shared
 * singleton whose Context is held in a static field. Each typed read supplies a per-key default
 * when the key was never written, and every write stages one value on an editor and applies it
 * asynchronously. Company settings are snapshotted as one JSON string under "EMPRESA_" plus the
 * company id and later copied back into the individual keys. The current company is stored
 * separately as Gson JSON.
 */
package com.cylevel.desktop_android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.gson.Gson;
import com.cylevel.desktop_android.HrlogApp;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.model.Company;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences extends PreferenceActivity {

    /**
     * Static fields, so the single instance and its Context are shared process-wide; the Context
     * is replaced only on the first getInstance call or by a direct constructor call.
     */
    private static AppPreferences instance = null;
    private static Context context = null;

    public AppPreferences(Context _context) {
        context = _context;
    }

    public static AppPreferences getInstance(Context ctx) {
        if (null == instance) {
            instance = new AppPreferences(ctx);
            context = ctx;
        }
        return instance;
    }

    /**
     * Falls back to the application context when no Context was given; returns null only if that
     * is also unavailable, after logging.
     */
    private SharedPreferences preferences(){
        if(context == null) {
            context = HrlogApp.getAppContext();
        }
        if(context != null){
            return context.getSharedPreferences("Preferences", context.MODE_PRIVATE);
        } else {
            AppLogger.log("Preferencias", "ERROR: Context null");
            return null;
        }
    }

    public int readInt(String pKey) {
        return preferences().getInt(pKey, 0);
    }

    /**
     * Only "URLCONEXION" gets a non-empty default, the API client's default URL; any other missing
     * key yields "".
     */
    public String readString(String pKey) {
        String defValue = "";
        if(pKey.equals("URLCONEXION")){
            defValue = ApiClient.defaultUrl;
        }
        return preferences().getString(pKey, defValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void saveCurrentCompany(Company company) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putString("EMPRESA_ACTUAL", new Gson().toJson(company));
        editor.apply();
    }

    public void writeFloat(String pKey, float pValue) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putFloat(pKey, pValue);
        editor.apply();
    }

    /**
     * Unwritten keys default to 0, except "DURACION_MENSAJES" (2.5) and "TIEMPO_ESPERA" (10.0).
     */
    public float readFloat(String pKey) {
        float defValue = 0;
        switch (pKey){
            case "DURACION_MENSAJES":
                defValue = 2.5f;
                break;
            case "TIEMPO_ESPERA":
                defValue = 10.0f;
        }
        return preferences().getFloat(pKey, defValue);
    }

    public void writeBoolean(String pKey, boolean pValue) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putBoolean(pKey, pValue);
        editor.apply();
    }

    /**
     * Reads go through the typed readers, so unwritten keys are snapshotted with their defaults;
     * for company id 7 the JSON is stored under "EMPRESA_7".
     */
    public void saveCompanySettings(Company company) {
        try {
            JSONObject settings = new JSONObject();
            settings.put("FICHAJE_RECONOCIMIENTO_FACIAL", readBoolean("FICHAJE_RECONOCIMIENTO_FACIAL"));
            settings.put("FICHAJE_DNI", readBoolean("FICHAJE_DNI"));
            settings.put("FICHAJE_QR", readBoolean("FICHAJE_QR"));
            settings.put("RECONOCIMIENTO_AVANZADO", readBoolean("RECONOCIMIENTO_AVANZADO"));
            settings.put("MOSTRAR_CITAS", readBoolean("MOSTRAR_CITAS"));
            settings.put("MOSTRAR_FILTROS", readBoolean("MOSTRAR_FILTROS"));
            settings.put("MOSTRAR_ALTA_CONF", readBoolean("MOSTRAR_ALTA_CONF"));
            settings.put("LOCK_TABLET_CONF", readBoolean("LOCK_TABLET_CONF"));
            settings.put("BRIGHT_CONF", readInt("BRIGHT_CONF"));
            settings.put("DB_AUDIO", readString("DB_AUDIO"));
            settings.put("DETECT_SOUND", readBoolean("DETECT_SOUND"));
            settings.put("DURACION_MENSAJES", readFloat("DURACION_MENSAJES"));
            settings.put("TIEMPO_ESPERA", readFloat("TIEMPO_ESPERA"));

            SharedPreferences.Editor editor = preferences().edit();
            editor.putString("EMPRESA_" + company.getCompanyId(), settings.toString());
            editor.apply();
        } catch (JSONException e) {
            // A JSONException only logs its stack trace, so nothing is written for this company.
            e.printStackTrace();
        }
    }

    /**
     * Only the three FICHAJE_ keys and "MOSTRAR_CITAS" default to true; all others default to
     * false.
     */
    public boolean readBoolean(String pKey) {
        boolean defValue = false;
        if( pKey.equals("FICHAJE_RECONOCIMIENTO_FACIAL") ||
            pKey.equals("FICHAJE_DNI") ||
            pKey.equals("FICHAJE_QR") ||
            pKey.equals("MOSTRAR_CITAS")){
            defValue = true;
        }
        return preferences().getBoolean(pKey, defValue);
    }

    public void writeString(String pKey, String pValue) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putString(pKey, pValue);
        editor.apply();
    }

    /**
     * With no stored company the JSON is null, which Gson turns into a null result.
     */
    public Company getCurrentCompany() {
        String json = preferences().getString("EMPRESA_ACTUAL", null);
        return new Gson().fromJson(json, Company.class);
    }

    /**
     * All puts share one editor that is applied once at the end, so the restored keys become
     * visible together.
     */
    public void restoreCompanySettings(Company company) {
        String json = preferences().getString("EMPRESA_" + company.getCompanyId(), null);
        SharedPreferences.Editor editor = preferences().edit();
        if (json != null) {
            try {
                // getBoolean, getInt and getDouble throw when a key is missing or has the wrong
                // type; puts staged before that point stay on the editor when control moves to
                // clearCompanySettings.
                JSONObject jsonObject = new JSONObject(json);
                editor.putBoolean("FICHAJE_RECONOCIMIENTO_FACIAL", jsonObject.getBoolean("FICHAJE_RECONOCIMIENTO_FACIAL"));
                editor.putBoolean("FICHAJE_DNI", jsonObject.getBoolean("FICHAJE_DNI"));
                editor.putBoolean("FICHAJE_QR", jsonObject.getBoolean("FICHAJE_QR"));
                editor.putBoolean("RECONOCIMIENTO_AVANZADO", jsonObject.getBoolean("RECONOCIMIENTO_AVANZADO"));
                editor.putBoolean("MOSTRAR_CITAS", jsonObject.getBoolean("MOSTRAR_CITAS"));
                editor.putBoolean("MOSTRAR_FILTROS", jsonObject.getBoolean("MOSTRAR_FILTROS"));
                editor.putBoolean("MOSTRAR_ALTA_CONF", jsonObject.getBoolean("MOSTRAR_ALTA_CONF"));
                editor.putBoolean("LOCK_TABLET_CONF", jsonObject.getBoolean("LOCK_TABLET_CONF"));
                editor.putInt("BRIGHT_CONF", jsonObject.getInt("BRIGHT_CONF"));
                editor.putString("DB_AUDIO", jsonObject.getString("DB_AUDIO"));
                editor.putBoolean("DETECT_SOUND", jsonObject.getBoolean("DETECT_SOUND"));
                editor.putFloat("DURACION_MENSAJES", (float) jsonObject.getDouble("DURACION_MENSAJES"));
                editor.putFloat("TIEMPO_ESPERA", (float) jsonObject.getDouble("TIEMPO_ESPERA"));
                editor.putString("DB_AUDIO", jsonObject.getString("DB_AUDIO"));
            } catch (JSONException e) {
                clearCompanySettings(company, editor);
            }
        } else {
            clearCompanySettings(company, editor);
        }
        editor.apply();
    }

    /**
     * Works on the caller's editor, so its removals and the "BORRAR_" flag take effect only when
     * the caller applies that editor.
     */
    public void clearCompanySettings(Company company, SharedPreferences.Editor editor) {
        // When "BORRAR_" is already true the live setting keys are removed, so later reads fall
        // back to their defaults.
        if (readBoolean("BORRAR_")) {
            editor.remove("FICHAJE_RECONOCIMIENTO_FACIAL");
            editor.remove("FICHAJE_DNI");
            editor.remove("FICHAJE_QR");
            editor.remove("RECONOCIMIENTO_AVANZADO");
            editor.remove("MOSTRAR_CITAS");
            editor.remove("MOSTRAR_FILTROS");
            editor.remove("MOSTRAR_ALTA_CONF");
            editor.remove("LOCK_TABLET_CONF");
            editor.remove("BRIGHT_CONF");
            editor.remove("DB_AUDIO");
            editor.remove("DETECT_SOUND");
            editor.remove("DURACION_MENSAJES");
            editor.remove("TIEMPO_ESPERA");
            editor.remove("DB_AUDIO");
        } else {
            // Otherwise the flag is staged and the current live settings are saved under this
            // company's key via a separate editor.
            editor.putBoolean("BORRAR_", true);
            saveCompanySettings(company);
        }
    }
}
