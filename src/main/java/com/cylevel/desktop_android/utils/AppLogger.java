package com.cylevel.desktop_android.utils;

import android.util.Log;

import com.cylevel.desktop_android.AppFlags;

/**
 * Gestiona el log de la app controlado por los flags
 */
public class AppLogger {

    /**
     * Escribe un mensaje en el logcat de android studio
     *
     * @param tag     titulo a mostrar
     * @param message mensaje a mostrar
     */
    public static void log(String tag, String message) {
        // Null messages are dropped, and nothing is written unless AppFlags.LOGGING is set.
        if (message == null)
            return;
        try {
            if (AppFlags.LOGGING) {
                // Any message containing "error", in any case, goes to the error level.
                if (message.toLowerCase().contains("error"))
                    Log.e(tag, "hrlog error - " + message);
                else
                    Log.d(tag, "hrlog - " + message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
