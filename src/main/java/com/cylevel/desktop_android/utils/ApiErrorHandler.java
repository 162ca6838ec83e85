/*
 * Turns backend call failures into a user-facing error dialog and builds short error keys for
 * reporting. showError picks a localized message from the numeric code and shows it with the
 * caller's error code in a confirm dialog. buildKey reports the failure through ErrorReporter,
 * then joins an endpoint number, the status code and the report id with underscores.
 */
package com.cylevel.desktop_android.utils;

import android.app.Activity;

import com.cylevel.desktop_android.R;

/**
 * Maneja la salida de errores en las la respuesta de las llamadas al backend
 */
public class ApiErrorHandler {

    /**
     * Muestra un error
     */
    public static void showError(Activity activity, int code, String errorCode, String errorMessage) {
        String title = activity.getString(R.string.error_title);
        // Any 2xx or 3xx code is treated as 200, so 302 shows the error_200 text. Codes 1 to 5 are
        // not HTTP statuses; they select client-side messages.
        if (code >= 200 && code < 400)
            code = 200;
        switch (code) {
            case 1:
                errorMessage = activity.getString(R.string.error_no_response);
                break;
            case 2:
                errorMessage = activity.getString(R.string.error_unexpected);
                break;
            case 3:
                errorMessage = activity.getString(R.string.error_no_token_client);
                break;
            case 4:
                errorMessage = activity.getString(R.string.error_call_failed);
                break;
            case 5:
                errorMessage = activity.getString(R.string.error_empty_body);
                break;
            case 200:
                errorMessage = activity.getString(R.string.error_200);
                break;
            case 400:
                errorMessage = activity.getString(R.string.error_400);
                break;
            case 401:
                errorMessage = activity.getString(R.string.error_401);
                break;
            case 402:
                errorMessage = activity.getString(R.string.error_402);
                break;
            case 403:
                errorMessage = activity.getString(R.string.error_403);
                break;
            case 500:
                errorMessage = activity.getString(R.string.error_500);
                break;
            // Unlisted codes, such as 404 or 502, keep the errorMessage passed in by the caller.
            default:
                break;
        }
        // The dialog gets the error title, the chosen message and the caller's errorCode
        // unchanged, along with the accept label and a null final argument.
        DialogUtils.getInstance().showCustomConfirmDialog(activity,
                title,
                errorMessage,
                errorCode,
                "",
                activity.getString(R.string.accept),
                null
        );
    }

    /**
     * Reporta el error y devuelve el código de error a mostrar
     */
    public static String buildKey(String endpoint, int code, String message) {
        // Reporting happens before the key is built, so every call to this overload sends a
        // report. The reporter's result becomes the third part of the key.
        return buildKey(endpoint, code, ErrorReporter.reportErrorWithMethod(endpoint, code, message));
    }

    /**
     * Compone el código de error a partir del endpoint, el código y el identificador del reporte
     */
    public static String buildKey(String endpoint, int code, io.sentry.protocol.SentryId eventId) {
        int endpointCode = endpointCode(endpoint);
        // Without a report id the key has two parts: check-dni with code 401 gives 3_401. With an
        // id it becomes 3_401_ followed by the id.
        if (eventId != null) {
            return String.format("%1$s_%2$s_%3$s", endpointCode, code, eventId);
        }
        return String.format("%1$s_%2$s", endpointCode, code);
    }

    private static int endpointCode(String endpoint) {
        // Switching on a null endpoint throws NullPointerException, and any unknown endpoint maps
        // to 0.
        switch (endpoint) {
            case "oauth/v2/token":
                return 1;
            case "api/mostrador/get-contratos":
                return 2;
            case "api/mostrador/check-dni":
                return 3;
            case "api/mostrador/create-fichaje-user":
                return 4;
            case "api/mostrador/create-fichaje-contrato":
                return 5;
            case "api/mostrador/create-fichaje-contrato-pausa":
                return 6;
            case "api/mostrador/get-collections":
                return 7;
            case "api/mostrador/create-face":
                return 8;
            case "api/mostrador/search-face":
                return 9;
            case "api/mostrador/delete-face":
                return 10;
            case "api/mostrador/create-collection":
                return 11;
            // Codes 12 to 15 match plain operation names rather than the api/mostrador paths
            // above, so callers must pass these exact strings.
            case "searchFacesByImage":
                return 12;
            case "indexFaces":
                return 13;
            case "deleteFaces":
                return 14;
            case "Eliminar (listFaces o deleteFaces)":
                return 15;
            default:
                return 0;
        }
    }
}
