// Stand-in for the token answer of ca.mimic:oauth2library (not served by any registry): the HTTP
// code, the raw body and the tokens read from the token endpoint's JSON body.
package ca.mimic.oauth2library;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthResponse {

    private final Integer code;
    private final String body;
    private String accessToken;
    private String refreshToken;

    OAuthResponse(int code, String body) {
        this.code = code;
        this.body = body;
        try {
            JSONObject json = new JSONObject(body);
            accessToken = json.optString("access_token", null);
            refreshToken = json.optString("refresh_token", null);
        } catch (JSONException e) {
            // Not JSON (an HTML error page, an empty body): no tokens.
        }
    }

    public Integer getCode() {
        return code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "OAuthResponse{code=" + code + ", body=" + body + "}";
    }
}
