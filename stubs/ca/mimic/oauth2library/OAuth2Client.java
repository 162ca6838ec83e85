// Stand-in for the OAuth2 client of ca.mimic:oauth2library (not served by any registry). It really
// POSTs the grant as a form to the token URL with OkHttp and reads the JSON answer into an
// OAuthResponse.
package ca.mimic.oauth2library;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Both grants build their own form and hand it to post, which adds client_id and client_secret,
 * runs the request synchronously on the calling thread and closes the response. Non-2xx answers
 * don't throw; their status code and body, empty when there is none, go into the OAuthResponse.
 */
public class OAuth2Client {

    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String tokenUrl;
    private final OkHttpClient httpClient = new OkHttpClient();

    private OAuth2Client(Builder builder) {
        username = builder.username;
        password = builder.password;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        tokenUrl = builder.tokenUrl;
    }

    /**
     * Password grant with the builder's username and password.
     */
    public OAuthResponse requestAccessToken() throws IOException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password);
        return post(form);
    }

    /**
     * Refresh-token grant.
     */
    public OAuthResponse refreshAccessToken(String refreshToken) throws IOException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);
        return post(form);
    }

    private OAuthResponse post(FormBody.Builder form) throws IOException {
        form.add("client_id", clientId).add("client_secret", clientSecret);
        Request request = new Request.Builder().url(tokenUrl).post(form.build()).build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            return new OAuthResponse(response.code(), body);
        }
    }

    public static class Builder {
        private final String username;
        private final String password;
        private final String clientId;
        private final String clientSecret;
        private final String tokenUrl;

        public Builder(String username, String password, String clientId, String clientSecret, String tokenUrl) {
            this.username = username;
            this.password = password;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.tokenUrl = tokenUrl;
        }

        public OAuth2Client build() {
            return new OAuth2Client(this);
        }
    }
}
