// Stand-in for de.adorsys.android:securestoragelibrary's SecurePreferences (not served by any
// registry, and the device keystore it encrypts with is missing here). It keeps the values in a
// private SharedPreferences file of the app, written at once, so a stored session survives a
// restart of the app.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {

    private static final String FILE = "SecurePreferences";

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return store(context).contains(key);
    }

    public static void setValue(Context context, String key, String value) {
        // The value goes in exactly as given, with none of the encryption the library applies
        // before storing.
        store(context).edit().putString(key, value).commit();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return store(context).getString(key, defValue);
    }

    public static void clearAllValues(Context context) {
        store(context).edit().clear().commit();
    }
}
