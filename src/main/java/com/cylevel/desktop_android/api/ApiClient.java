/*
 * Sends authenticated HTTP calls to a configurable server and reports each outcome through a
 * ResponseListener, keeping the OAuth2 client, access and refresh tokens, base URL and context in
 * static fields shared by every instance and thread. requestToken and executeRequest each run
 * their work on a new thread, so listeners are called off the main thread. executeRequest builds a
 * multipart, form or body-less request with the access token as a Bearer header, and after a 401
 * or an invalid or expired token challenge it renews the token and repeats the call once. Failures
 * go through deliverResult, deliverException or deliverWithCause, which report the error, build a
 * key and, when ui is set, first run fetchContracts, which logs out if the user no longer has
 * access to the current company. getInstance must be called first, because it sets the context
 * that logout, the preference reads and the credential reads use.
 */
package com.cylevel.desktop_android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.mimic.oauth2library.OAuth2Client;
import ca.mimic.oauth2library.OAuthResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.LoginActivity;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.callback.DoneCallback;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.utils.ApiErrorHandler;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.ErrorReporter;
import com.cylevel.desktop_android.utils.FileUtils;
import com.cylevel.desktop_android.utils.SecureStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class ApiClient {

    private static final String OAUTH2_LOG = "MyOauth2";
    /**
     * Static and shared by every instance; the constructor and getInstance overwrite it, and
     * logout does nothing while it is still null.
     */
    private static Context context;

    /**
     * Created lazily by the first getInstance call and reused by every later one.
     */
    private static ApiClient instance;

    /**
     * Paths are appended to it with no separator, so it must end with a slash, e.g. defaultUrl +
     * "oauth/v2/token".
     */
    public static String defaultUrl = "https://app.staffportal.example/";
    /**
     * Static, so setBaseUrl or a getInstance call changes the server for all pending and later
     * requests.
     */
    public static String baseUrl;
    /**
     * Sent, together with clientSecret, each time an OAuth2Client is built in this class.
     */
    public static String clientId = "YOUR_CLIENT_ID";
    public static String clientSecret = "YOUR_CLIENT_SECRET";
    /**
     * Built on demand by TokenFetchTask, executeRequest or renewToken and set to null by
     * clearSession, so the next request rebuilds it from the credentials in SecureStorage.
     */
    public static OAuth2Client oauthClient;
    /**
     * Put in the Authorization header of every request that executeRequest builds; replaced after
     * each successful token request or renewal.
     */
    public static String accessToken;
    /**
     * When non-null, renewToken uses it to refresh; when null, renewToken asks for a new token
     * with the stored username and password.
     */
    public static String refreshToken;

    public static void setAccessToken(String accessTokenIn) {
        accessToken = accessTokenIn;
    }

    public static OAuth2Client getOauthClient() {
        return oauthClient;
    }

    public static void setOauthClient(OAuth2Client client) {
        oauthClient = client;
    }

    public static void setRefreshToken(String refreshTokenIn) {
        refreshToken = refreshTokenIn;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Order matters: caches and tokens are cleared first, the current company's settings are saved
     * before the current company is set to null, and stored credentials are blanked and then wiped
     * before LoginActivity starts with the sesionCaducada extra. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    public static void logout(boolean sessionExpired) {
        try {
            if (context == null) {
                return;
            }
            AppUtils.getInstance().clearCache(context);
            getInstance(context).clearSession();
            Company currentCompany = AppPreferences.getInstance(context).getCurrentCompany();
            AppPreferences.getInstance(context).saveCompanySettings(currentCompany);
            AppPreferences.getInstance(context).saveCurrentCompany(null);
            SecureStorage.getInstance().saveValue(context, "USUARIO", "");
            SecureStorage.getInstance().saveValue(context, "PASSWORD", "");
            SecureStorage.getInstance().clearAll(context);
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("sesionCaducada", sessionExpired);
            context.startActivity(intent);
            // Closes the open modules screen so that only the login screen remains.
            if (ModulosActivity.instance != null) {
                ModulosActivity.instance.finish();
            }
        } catch (Exception e) {
            AppLogger.log(OAUTH2_LOG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the static context through this, so every new instance replaces the context used by
     * all instances; baseUrl is set only if nothing has set it yet.
     */
    public ApiClient(Context context) {
        this.context = context;
        if (baseUrl == null) {
            baseUrl = defaultUrl;
        }
    }

    /**
     * Dropping oauthClient makes the next request rebuild it from SecureStorage instead of reusing
     * the old user's credentials.
     */
    public void clearSession() {
        oauthClient = null;
        accessToken = null;
        refreshToken = null;
    }

    /**
     * The first call creates the instance and stores the context; every call then re-reads
     * URLCONEXION. A non-default value replaces baseUrl, and an empty value resets it to
     * defaultUrl and writes defaultUrl back. Example: a stored "" differs from defaultUrl, so
     * baseUrl becomes "", and the empty check then restores defaultUrl and saves it.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
            ApiClient.context = context;
            baseUrl = defaultUrl;
        }
        String urlPref = AppPreferences.getInstance(context).readString("URLCONEXION");
        if (!urlPref.equals(defaultUrl)) {
            baseUrl = urlPref;
        }
        if (baseUrl == null || urlPref.equals("")) {
            baseUrl = defaultUrl;
            AppPreferences.getInstance(context).writeString("URLCONEXION", defaultUrl);
        }
        return instance;
    }

    /**
     * Changes the URL for all users of the static field; a later getInstance call replaces it
     * again if URLCONEXION holds a different non-default value.
     */
    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Returns at once; the listener is called later from the new thread.
     */
    public void requestToken(final String username, final String password, final ResponseListener response) {
        new Thread(new TokenFetchTask(this, username, password, response)).start();
    };

    /**
     * Runs the first login: it gets a token and then loads the contracts, and reports either
     * result to the caller's listener.
     */
    class TokenFetchTask implements Runnable {
        private final String username;
        private final String password;
        private final ResponseListener response;

        TokenFetchTask(ApiClient apiClient, String username, String password, ResponseListener response) {
            this.username = username;
            this.password = password;
            this.response = response;
        }

        @Override
        public void run() {

            // An existing client is reused, so the username and password passed in are ignored
            // when a client is already built.
            if (oauthClient == null) {
                oauthClient = new OAuth2Client.Builder(
                                username, password,
                                clientId, clientSecret, baseUrl + "oauth/v2/token")
                                .build();
            }

            try {
                OAuthResponse result = oauthClient.requestAccessToken();
                // On success both tokens are stored before the contracts call, because
                // executeRequest reads accessToken when it builds its header.
                if (result.getCode() == 200) {
                    accessToken = result.getAccessToken();
                    refreshToken = result.getRefreshToken();
                    Log.e("respuesta", result.toString());
                    // Called with retry and ui false, so a 401 here is not renewed and no contract
                    // check runs; type 1 makes a successful body arrive as text in the key
                    // argument of onBinaryResponse.
                    executeRequest("api/mostrador/get-contratos", null, null, false, false, 1,
                                    new ResponseListener() {
                                        @Override
                                        public void onTextResponse(int statusCode, String key, String responseString) {
                                            // The error is reported again with sendError, which
                                            // builds a new key, so the key from the inner call is
                                            // discarded.
                                            sendError("api/mostrador/get-contratos", null,
                                                        statusCode, responseString, response);
                                        }

                                        @Override
                                        public void onBinaryResponse(int statusCode, String key, byte[] body) {
                                            // A successful contracts response goes straight to the
                                            // caller; with type 1, key holds the body text and
                                            // body is null.
                                            response.onBinaryResponse(statusCode, key, body);
                                        }
                                    });
                } else {
                    // The message is null, and the listener gets the token answer's code as the status.
                    sendError("api/mostrador/get-contratos", null,
                                result.getCode(), null, response);
                }
            } catch (Exception e) {
                // Any exception, including a missing code, ends as status 3 with the exception
                // message.
                deliverException(false, "api/mostrador/get-contratos", e,
                                    3, e.getMessage(), response);
            }
        }
    }

    /**
     * Passes ui as true, so an error first runs the contract check; null params send a request
     * with no body, and non-null params send a form POST.
     */
    public void requestWithParams(
            final String path,
            final HashMap<String, String> params,
            final Boolean retryUnauthorizedRequest,
            final int type,
            final ResponseListener response) {
        executeRequest(path, params, null, retryUnauthorizedRequest, true, type, response);
    }

    /**
     * Also passes ui as true; the multipart body replaces any form params.
     */
    public void requestWithUpload(
            final String path,
            final UploadRequest uploadRequest,
            final Boolean retryUnauthorizedRequest,
            final int type,
            final ResponseListener response) {
        executeRequest(path, null, uploadRequest, retryUnauthorizedRequest, true, type, response);
    }

    /**
     * Each call starts its own thread. Status codes other than HTTP codes are: 1 for a null
     * response, 2 for an exception while building or handling the call, 3 for a null OAuth2
     * client, 4 for a failed network call, and 5 for an empty success body; -1 marks a binary
     * success.
     */
    final void executeRequest(
            final String path,
            final HashMap<String, String> params,
            final UploadRequest uploadRequest,
            final Boolean retryUnauthorizedRequest,
            final Boolean ui,
            final int type,
            final ResponseListener response
    ) {
        new Thread(new Runnable() {
            public void run() {

                // Rebuilds the client from the credentials saved at login, so a call made after
                // clearSession still works.
                if (oauthClient == null) {
                    String username = SecureStorage.getInstance().getValue(context, "USUARIO");
                    String password = SecureStorage.getInstance().getValue(context, "PASSWORD");
                    oauthClient = new OAuth2Client.Builder(
                                    username, password,
                                    clientId, clientSecret, baseUrl + "oauth/v2/token")
                                    .build();
                }

                AppLogger.log(OAUTH2_LOG, "___________________________");
                AppLogger.log(OAUTH2_LOG, "URL: " + path);

                String url = baseUrl + path;

                if (oauthClient != null) {
                    try {

                        // TIEMPO_ESPERA is read in seconds and turned into milliseconds, e.g. 15.5
                        // gives 15500 ms, used for the connect, read and write timeouts alike; in
                        // OkHttp a value of 0 means no timeout.
                        long maxTimeout = (long)(AppPreferences.getInstance(context).readFloat("TIEMPO_ESPERA") * 1000f);
                        OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(maxTimeout, TimeUnit.MILLISECONDS)
                                        .readTimeout(maxTimeout, TimeUnit.MILLISECONDS)
                                        .writeTimeout(maxTimeout, TimeUnit.MILLISECONDS)
                                        .build();

                        Request request;

                        // Precedence is upload, then no params, then form params, so any params
                        // map is ignored when an UploadRequest is given.
                        if (uploadRequest != null) {

                            MultipartBody.Builder builder =
                                            new MultipartBody.Builder()
                                                .setType(MultipartBody.FORM);

                            // The file part is optional; its media type is picked from the file
                            // name's extension by FileUtils.
                            if (uploadRequest.getFile() != null) {
                                MediaType mediaType = FileUtils.getMediaType(uploadRequest.getFile().getName());
                                builder.addFormDataPart(uploadRequest.getFieldName(),
                                        uploadRequest.getFile().getName(),
                                        RequestBody.create(mediaType, uploadRequest.getFile()));
                            }

                            // The text fields are added after the file part, in the map's
                            // iteration order.
                            if (uploadRequest.getParams() != null && uploadRequest.getParams().size() > 0) {
                                for (Map.Entry<String, String> entry : uploadRequest.getParams().entrySet()) {
                                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                                }
                            }

                            RequestBody requestBody = builder.build();
                            request = new Request.Builder()
                                    .url(url)
                                    .post(requestBody)
                                    .addHeader("Authorization", "Bearer " + accessToken)
                                    .addHeader("Content-Type", "multipart/form-data")
                                    .build();

                        } else if (params == null) {
                            // Without a body, Request.Builder sends a GET.
                            request = new Request.Builder()
                                        .url(url)
                                        .addHeader("Authorization", "Bearer " + accessToken)
                                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                        .build();
                        } else {
                            FormBody.Builder builder = new FormBody.Builder();
                            for (HashMap.Entry<String, String> entry : params.entrySet()) {
                                builder.add(entry.getKey(), entry.getValue());
                                // Every form key and value is written to the log.
                                AppLogger.log(OAUTH2_LOG, "key: " + entry.getKey() + ", value: " + entry.getValue());
                            }
                            RequestBody formBody = builder.build();
                            request = new Request.Builder()
                                        .url(url)
                                        .post(formBody)
                                        .addHeader("Authorization", "Bearer " + accessToken)
                                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                        .build();
                        }

                        AppLogger.log(OAUTH2_LOG, "___________________________");

                        Response httpResponse = null;
                        try {
                            // Runs synchronously on this worker thread, which is already off the
                            // main thread.
                            httpResponse = client.newCall(request).execute();
                        } catch (IOException e) {
                            // A network failure is reported as status 4 with a fixed message, and
                            // the method returns so that nothing below runs.
                            deliverException(ui, path,
                                            e, 4, "Error al realizar la llamada", response);
                            return;
                        }

                        if (httpResponse != null) {
                            boolean tokenExpired = false;
                            // The challenge header is scanned only when a retry is allowed. A
                            // value must contain "token" plus "invalid" or "expired", e.g. Bearer
                            // error="invalid_token" matches.
                            if (retryUnauthorizedRequest && httpResponse.headers() != null) {
                                for (String valor : httpResponse.headers().values("WWW-Authenticate")) {
                                    if ((valor.contains("invalid") || valor.contains("expired"))
                                            && valor.contains("token")) {
                                        tokenExpired = true;
                                        break;
                                    }
                                }
                            }

                            // Only 2xx counts as success; every other code goes to renewal or to
                            // handleResponseError.
                            if ((httpResponse.code() >= 200 && httpResponse.code() < 300)) {
                                if (httpResponse.body() != null) {
                                    // type 1 delivers the body as text, type 2 as raw bytes
                                    if (type == 1) {
                                        // Text results use onBinaryResponse too: the status is the
                                        // HTTP code, the body text is in key and the data is null.
                                        // A type other than 1 or 2 gets no callback on success.
                                        response.onBinaryResponse(httpResponse.code(), httpResponse.body().string(), null);
                                    } else if (type == 2) {
                                        // Binary results use -1 as the status and a null key.
                                        response.onBinaryResponse(-1, null, httpResponse.body().bytes());
                                    }
                                } else {
                                    deliverResult(ui, path, params, 5, "responses.body() is null", response);
                                }
                            } else if ((tokenExpired || httpResponse.code() == 401) && retryUnauthorizedRequest) {

                                // renewToken runs synchronously here; on success the original call
                                // is repeated with retry and ui false, so at most one renewal
                                // happens per request and errors from the repeat skip the contract
                                // check.
                                renewToken(
                                        httpResponse,
                                        () ->
                                                executeRequest(path, params, uploadRequest, false, false, type, response),
                                        response
                                );

                            } else {
                                // This default text is used only when the error body is missing or
                                // cannot be read.
                                String message = context.getString(R.string.error_400);
                                handleResponseError(message, ui, path, params, httpResponse, response);
                            }
                        } else {
                            // Passes ui as false, so this path never runs the contract check.
                            deliverResult(false, path, params, 1, "Response is null", response);
                        }
                    } catch (Exception e) {
                        // Catches anything thrown while building the request or handling the
                        // response, including exceptions thrown by the listener itself.
                        deliverException(ui, path, e, 2, e.getMessage(), response);
                    }
                } else {
                    deliverResult(ui, path, params, 3, "oauthclient es null", response);
                }
            }
        }).start();
    }

    /**
     * Uses the refresh token when one is stored and otherwise asks for a new token with username
     * and password. A 200 answer stores both new tokens and runs callback, another code goes to
     * reportAuthError, and an exception is reported with the original response's status and body.
     */
    private void renewToken(
            Response httpResponse,
            DoneCallback callback,
            ResponseListener response
    ) {
        if (oauthClient == null) {
            String username = SecureStorage.getInstance().getValue(context, "USUARIO");
            String password = SecureStorage.getInstance().getValue(context, "PASSWORD");
            oauthClient = new OAuth2Client.Builder(username, password,
                      clientId, clientSecret, baseUrl + "oauth/v2/token")
                      .build();
        }

        // Read before the token call; bodyOr consumes the original response body, e.g. a 401
        // response gives status 401 and its body text as error.
        int status = statusOr(httpResponse, 3);
        String error = bodyOr(httpResponse, context.getString(R.string.error_token_renewal));

        try {
            OAuthResponse token;
            if (refreshToken != null) {
                token = oauthClient.refreshAccessToken(refreshToken);
            } else {
                token = oauthClient.requestAccessToken();
            }

            if (token.getCode() == 200) {
                accessToken = token.getAccessToken();
                refreshToken = token.getRefreshToken();
                try {
                    callback.onDone();
                } catch (NullPointerException e) {
                    deliverWithCause(false, "oauth/v2/token",
                                     null, status, error,
                                     3, e.getMessage(), response);
                }
            } else {
                // A refused renewal carries the token endpoint's code and body as the cause.
                reportAuthError(httpResponse, token, response);
            }
        } catch (Exception ex) {
            deliverWithCause(false, "oauth/v2/token",
                             null, status, error,
                             3, ex.getMessage(), response);
        }
    }

    /**
     * The listener receives the original response's status, or 3 when it is null, and its body, or
     * the error_401 text. The cause sent to the reporter is the token answer's code and body, e.g.
     * code 400 with the server's error JSON, and falls back to code 3 with error_401 when no token
     * answer exists.
     */
    private void reportAuthError(
            Response httpResponse,
            OAuthResponse tokenResult,
            ResponseListener response
    ) {
        String message = context.getString(R.string.error_401);
        int status = statusOr(httpResponse, 3);
        String error = bodyOr(httpResponse, message);
        int code = 3;
        if (tokenResult != null) {
            code = tokenResult.getCode();
            message = tokenResult.getBody();
        }
        deliverWithCause(false, "oauth/v2/token",
                         null, status, error,
                         code, message, response);
    }

    /**
     * Example: a null response with fallback 3 returns 3.
     */
    private int statusOr(Response httpResponse, int fallback) {
        if (httpResponse != null) {
            return httpResponse.code();
        }
        return fallback;
    }

    /**
     * Reading the body consumes it, so a second read of the same response cannot return the same
     * text; an IOException gives the fallback.
     */
    private String bodyOr(Response httpResponse, String fallback) {
        if (httpResponse != null && httpResponse.body() != null) {
            try {
                return httpResponse.body().string();
            } catch (IOException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * The listener receives the HTTP code with the server's body text when it can be read, and
     * defaultMessage otherwise.
     */
    private void handleResponseError(
            String defaultMessage,
            boolean ui,
            String path,
            HashMap<String, String> params,
            Response httpResponse,
            ResponseListener response
    ) {
        if (httpResponse.body() != null) {
            try {
                deliverResult(ui, path, params, httpResponse.code(), httpResponse.body().string(), response);
            } catch (NullPointerException | IOException ex) {
                deliverResult(ui, path, params, httpResponse.code(), defaultMessage, response);
            }
        } else {
            deliverResult(ui, path, params, httpResponse.code(), defaultMessage, response);
        }
    }

    // When ui is set, the contracts are checked first and the result is delivered afterwards
    private void deliverResult(boolean ui, String path, HashMap<String, String> params,
                               int status, String error, ResponseListener response) {
        // Every error is sent to ErrorReporter first; the key returned to the listener is built
        // from the path, the status and the reporter's result.
        String key = ApiErrorHandler.buildKey(path, status,
                        ErrorReporter.reportHttpError(path, status, params, error, null, null));
        if (ui) {
            fetchContracts(() -> response.onTextResponse(status, key, error));
        } else {
            response.onTextResponse(status, key, error);
        }
    }

    /**
     * Same flow as deliverResult, but the exception itself is reported instead of the HTTP
     * details.
     */
    private void deliverException(boolean ui, String path, Exception ex,
                                  int status, String message, ResponseListener response) {
        String key = ApiErrorHandler.buildKey(path, status,
                        ErrorReporter.reportException(ex));
        if (ui) {
            fetchContracts(() -> response.onTextResponse(status, key, message));
        } else {
            response.onTextResponse(status, key, message);
        }
    }

    private void deliverWithCause(boolean ui, String path, HashMap<String, String> params,
                                  int status, String error, int code, String cause,
                                  ResponseListener response) {
        // The extra code and cause go only to the reporter; the listener sees just status, key and
        // error.
        String key = ApiErrorHandler.buildKey(path, status,
                        ErrorReporter.reportHttpError(path, status, params, error, code, cause));
        if (ui) {
            fetchContracts(() -> response.onTextResponse(status, key, error));
        } else {
            response.onTextResponse(status, key, error);
        }
    }

    /**
     * Public entry point that never runs the contract check.
     */
    public void sendError(String path, HashMap<String, String> params,
                          int status, String message, ResponseListener response) {
        deliverResult(false, path, params, status, message, response);
    }

    /**
     * Public entry point for exceptions; it too skips the contract check.
     */
    public void sendException(String path, Exception ex, int status, String message,
                              ResponseListener response) {
        deliverException(false, path, ex, status, message, response);
    }

    // Logs out when the user no longer has access to the current company
    private void fetchContracts(final DoneCallback callback) {
        // Sent with ui false, so an error here cannot start another contract check, and with retry
        // true, so an expired token is renewed once before the answer comes back.
        executeRequest("api/mostrador/get-contratos", null, null,
                true, false, 1, new ResponseListener() {
                    @Override
                    public void onTextResponse(int status, String key, String message) {
                        // Example: 403 logs out, while 401 (left after a failed renewal), 500 or
                        // an internal status such as 4 lets the callback run.
                        if (status >= 400 && status < 500 && status != 401) {
                            logout(true);
                        } else {
                            callback.onDone();
                        }
                    }

                    @Override
                    public void onBinaryResponse(int status, String key, byte[] data) {
                        try {
                            // key holds the body text because the request uses type 1. A body that
                            // is not a JSON array throws, and the callback runs as if access were
                            // fine.
                            JSONArray jsonArray = new JSONArray(key);
                            AppLogger.log(OAUTH2_LOG, jsonArray.toString());
                            Gson gson = new Gson();
                            List<Contract> contracts =
                                        gson.fromJson(jsonArray.toString(),
                                            new TypeToken<List<Contract>>() {}.getType());

                            // Access is kept only when hasDelegation finds a match; otherwise the
                            // session ends with the session-expired flag set.
                            if (hasDelegation(contracts)) {
                                if (callback != null) {
                                    callback.onDone();
                                }
                            } else {
                                logout(true);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (callback != null) {
                                callback.onDone();
                            }
                        }
                    }
                });
    }

    /**
     * Looks at the first contract whose company id equals the current company's id and returns
     * true if that contract is responsible or has at least one delegation. No match or an empty
     * list returns false. Example: a contract with empresa_id 7, responsable_empresa false and no
     * delegations, while company 7 is current, returns false.
     */
    private boolean hasDelegation(List<Contract> contracts) {
        boolean found = false, hasDelegation = false;
        for (int i = 0; i < contracts.size() && !found; i++) {
            if (contracts.get(i).getCompanyId() == AppPreferences.getInstance(context).getCurrentCompany().getCompanyId()) {
                hasDelegation = contracts.get(i).isResponsible() || !contracts.get(i).getDelegations().isEmpty();
                found = true;
            }
        }
        return hasDelegation;
    }
}
