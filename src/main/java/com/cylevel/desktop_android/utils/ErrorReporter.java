/*
 * Sends exceptions, HTTP failures, method errors and plain messages to Sentry at error level, with
 * context attached as string extras. Every public method checks isEnabled first.
 */
package com.cylevel.desktop_android.utils;

import android.content.Context;

import com.cylevel.desktop_android.AppFlags;
import com.cylevel.desktop_android.api.ApiClient;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryId;

import java.util.HashMap;

/**
 * Forwards errors to Sentry only when AppFlags.DEBUG is false. In debug builds every
 * report method returns null and sends nothing.
 */
public class ErrorReporter {

    public static void initialize(Context context) {
        if (isEnabled()) {
            SentryAndroid.init(context);
        }
    }

    /**
     * The stack trace is printed even when reporting is disabled.
     */
    public static SentryId reportException(Exception ex) {
        ex.printStackTrace();
        if (isEnabled()) {
            return Sentry.captureException(ex);
        }
        return null;
    }

    public static SentryId reportHttpError(String endpoint, int retCode, HashMap<String, String> params,
                                    String message, Integer oAuthCode, String oAuthResponse) {
        if (isEnabled()) {
                Message sentryMessage = new Message();
                sentryMessage.setMessage(message);

                // Params is added only when non-empty and the OAuth fields only when non-null; the
                // URL joins the API client's base URL with the endpoint.
                HashMap<String, Object> extras = new HashMap<String, Object>();
                if (params != null && !params.isEmpty()) {
                    extras.put("Params", params.toString());
                }
                extras.put("URL", ApiClient.baseUrl + endpoint);
                extras.put("code", Integer.toString(retCode));
                if (oAuthCode != null) {
                    extras.put("codeOAuth", Integer.toString(oAuthCode));
                }
                if (oAuthResponse != null) {
                    extras.put("messageOAuth", oAuthResponse);
                }

                SentryEvent event = new SentryEvent();
                event.setLevel(SentryLevel.ERROR);
                event.setMessage(sentryMessage);
                event.setExtras(extras);

                return Sentry.captureEvent(event);
        }
        return null;
    }

    public static SentryId reportErrorWithMethod( String method, int code, String message) {
        if (isEnabled()) {
            Message sentryMessage = new Message();
            sentryMessage.setMessage(message);
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("method", method);
            extras.put("code", Integer.toString(code));

            SentryEvent event = new SentryEvent();
            event.setLevel(SentryLevel.ERROR);
            event.setMessage(sentryMessage);
            event.setExtras(extras);

            return Sentry.captureEvent(event);
        }
        return null;
    }

    /**
     * Sends a fixed text prefix, the endpoint and the error on a new line as one message; no id is
     * returned.
     */
    public static void reportMessage(String endPoint, String msgError) {
        if (isEnabled()) {
            Sentry.captureMessage("AWS USWest2 "+endPoint+":\n" + msgError);
        }
    }

    private static boolean isEnabled() {
        return !AppFlags.DEBUG;
    }
}
