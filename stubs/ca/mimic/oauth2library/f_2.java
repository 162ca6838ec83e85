// Stand-in for the token answer of ca.mimic:oauth2library (not served by any registry), under the
// names the app calls: c() the HTTP code, a() the access token, d() the refresh token, b() the
// error text. Read from the token endpoint's JSON body.
package ca.mimic.oauth2library;

import org.json.JSONException;
import org.json.JSONObject;

public class f_2 {

    private final Integer code;
    private final String body;
    private String accessToken;
    private String refreshToken;
    private String error;

    f_2(int code, String body) {
        this.code = code;
        this.body = body;
        try {
            JSONObject json = new JSONObject(body);
            accessToken = json.optString("access_token", null);
            refreshToken = json.optString("refresh_token", null);
            // OAuth2 errors carry "error" and, optionally, a readable "error_description".
            error = json.optString("error_description", json.optString("error", null));
        } catch (JSONException e) {
            // Not JSON (an HTML error page, an empty body): the body itself is the error text.
            error = body;
        }
        if (error == null && (code < 200 || code > 299)) {
            error = body;
        }
    }

    public Integer c() {
        return code;
    }

    public String a() {
        return accessToken;
    }

    public String d() {
        return refreshToken;
    }

    public String b() {
        return error;
    }

    @Override
    public String toString() {
        return "OAuthResponse{code=" + code + ", body=" + body + "}";
    }
}
