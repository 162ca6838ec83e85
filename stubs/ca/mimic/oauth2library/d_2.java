// Stand-in for the OAuth2 client of ca.mimic:oauth2library (not served by any registry), under
// the names the app calls it by. It really POSTs the grant as a form to the token URL with OkHttp
// and reads the JSON answer into an f_2.
package ca.mimic.oauth2library;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class d_2 {

    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String tokenUrl;
    private final OkHttpClient httpClient = new OkHttpClient();

    private d_2(a_2 builder) {
        username = builder.username;
        password = builder.password;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        tokenUrl = builder.tokenUrl;
    }

    /**
     * Password grant with the builder's username and password.
     */
    public f_2 k() throws IOException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password);
        return post(form);
    }

    /**
     * Refresh-token grant.
     */
    public f_2 a(String refreshToken) throws IOException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);
        return post(form);
    }

    private f_2 post(FormBody.Builder form) throws IOException {
        form.add("client_id", clientId).add("client_secret", clientSecret);
        Request request = new Request.Builder().url(tokenUrl).post(form.build()).build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            return new f_2(response.code(), body);
        }
    }

    /**
     * Builder: a_2(username, password, clientId, clientSecret, tokenUrl).a() builds the client.
     */
    public static class a_2 {
        private final String username;
        private final String password;
        private final String clientId;
        private final String clientSecret;
        private final String tokenUrl;

        public a_2(String username, String password, String clientId, String clientSecret, String tokenUrl) {
            this.username = username;
            this.password = password;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.tokenUrl = tokenUrl;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }
}
