/*
 * Wraps the SecurePreferences library behind one lazily created instance to store and read string
 * values, including the saved user and password. Every call catches library exceptions and logs
 * them. Failures therefore show up as false, an empty string or a skipped write rather than as
 * exceptions.
 */
package com.cylevel.desktop_android.utils;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class SecureStorage {

    private static SecureStorage instance;

    public static SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }
    public boolean hasSession(Context context) {
        try {
            // A session needs both keys present and non-empty. The contains checks run first, and
            // && stops at the first check that fails.
            if (SecurePreferences.contains(context, "PASSWORD") && SecurePreferences.contains(context, "USUARIO") && !getValue(context, "PASSWORD").isEmpty() && !getValue(context, "USUARIO").isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            AppLogger.log("KeystoreUtils", "ERROR haySesion: " + e);
        }
        return false;
    }

    public void saveValue(Context context, String key, String value) {
        try {
            SecurePreferences.setValue(context, key, value);
        } catch (Exception e) {
            AppLogger.log("KeystoreUtils", "ERROR setDato: " + e);
        }
    }

    public String getValue(Context context, String key) {
        try {
            // A missing key returns the empty-string default.
            return SecurePreferences.getStringValue(context, key, "");
        } catch (Exception e) {
            AppLogger.log("KeystoreUtils", "ERROR getDato: " + e);
        }
        return "";
    }

    public void clearAll(Context context) {
        try {
            // After a successful clear, the user and password are gone, so hasSession returns
            // false.
            SecurePreferences.clearAllValues(context);
        } catch (Exception e) {
            AppLogger.log("KeystoreUtils", "ERROR clearAllValues: " + e);
        }
    }
}
