/*
 * Drives ApiClient against the local test backend that TestApp starts before each test and stops
 * after it. The tests check token renewal, connection failure and the logout that a failed request
 * can trigger. Requests answer off the test thread, so each test records the listener's callback
 * in an Answer and polls until a status arrives. The backend's per-path request counters and last
 * parameters then show what was sent. The renewal tests call signIn first, because the counts they
 * assert start from its one token request and one contract request.
 */
package com.cylevel.desktop_android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.LoginActivity;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.utils.SecureStorage;

import backend.BackendServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String CONTRACTS = "api/mostrador/get-contratos";
    private static final String FICHAJE = "api/mostrador/create-fichaje-user";

    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Keeps what ApiClient delivered to a listener. */
    private static class Answer implements ResponseListener {
        /**
         * Null until a callback arrives, and await polls for that. Both callbacks write status
         * last, so a thread that sees it non-null also sees the text written before it.
         */
        volatile Integer status;
        volatile String text;
        /**
         * Counts only onTextResponse calls, so a test can prove a failure was reported exactly
         * once.
         */
        volatile int texts;

        @Override
        public void onTextResponse(int status, String key, String message) {
            texts++;
            text = message;
            this.status = status;
        }

        @Override
        public void onBinaryResponse(int status, String key, byte[] data) {
            // A binary answer keeps its key in text, not its bytes.
            text = key;
            this.status = status;
        }

        Answer await() {
            TestApp.waitFor("the answer", () -> status != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * Waits until the backend has served get-contratos once, so afterwards the token path and the
     * contract path have one request each.
     */
    private void signIn() {
        ApiClient.getInstance(app).requestToken("mostrador@empresa.example", "mostrador1", new Answer());
        TestApp.waitFor("the sign-in", () -> server.requestCount(CONTRACTS) == 1);
    }

    @Test
    public void expiredTokenIsRenewedWithTheRefreshGrantAndTheRequestRepeated() {
        signIn();
        String oldToken = ApiClient.getAccessToken();
        server.expireTokens();
        Answer answer = new Answer();
        ApiClient.getInstance(app).requestWithParams(CONTRACTS, null, true, 1, answer);
        assertEquals(200, (int) answer.await().status);
        assertTrue(answer.text.contains("Cylevel Servicios"));
        assertEquals("refresh_token", server.lastParams("oauth/v2/token").get("grant_type"));
        // The two token requests are the sign-in and the renewal. The three contract requests are
        // the sign-in's, the one refused with the expired token and the repeat.
        assertEquals(2, server.requestCount("oauth/v2/token"));
        assertEquals(3, server.requestCount(CONTRACTS));
        assertNotEquals(oldToken, ApiClient.getAccessToken());
    }

    @Test
    public void aSecond401AfterRenewalIsReportedWithoutAnotherRenewal() {
        signIn();
        // A lifetime of 0 makes the renewed token expire at once, so the repeat is refused too and
        // its 401 reaches the listener after a single renewal.
        server.setTokenLifetime(0);
        server.expireTokens();
        Answer answer = new Answer();
        ApiClient.getInstance(app).requestWithParams(CONTRACTS, null, true, 1, answer);
        assertEquals(401, (int) answer.await().status);
        assertEquals(2, server.requestCount("oauth/v2/token"));
        assertEquals(3, server.requestCount(CONTRACTS));
    }

    @Test
    public void aCallThatCannotConnectIsAnsweredOnceWithStatus4() throws Exception {
        // With the backend stopped, the request has nothing to connect to.
        TestApp.stop();
        Answer answer = new Answer();
        ApiClient.getInstance(app).requestWithParams(CONTRACTS, null, true, 1, answer);
        assertEquals(4, (int) answer.await().status);
        // Gives any second callback time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, answer.texts);
    }

    /** A failing screen request runs the contract check; it must log out to the expired notice. */
    private void assertLoggedOutAfterAFailedRequest(ModulosActivity main) {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", "99999999R");
        Answer answer = new Answer();
        ApiClient.getInstance(app).requestWithParams(FICHAJE, params, true, 1, answer);
        Intent login = TestApp.startedFrom(main, LoginActivity.class);
        assertTrue(login.getBooleanExtra("sesionCaducada", false));
        TestApp.waitFor("the main screen to finish", main::isFinishing); // logout finishes it after starting the login
        // The fichaje listener is never called; only the logout happens.
        assertNull(answer.status);
        // The logout also clears the saved company and the stored session.
        assertNull(TestApp.prefs().getCurrentCompany());
        assertFalse(SecureStorage.getInstance().hasSession(app));
    }

    @Test
    public void contractListWithoutTheCurrentCompanyLogsOut() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        Company withdrawn = new Company();
        withdrawn.setCompanyId(2);
        // Company 2 becomes the current one, and the contract list the check fetches does not
        // include it.
        TestApp.prefs().saveCurrentCompany(withdrawn);
        assertLoggedOutAfterAFailedRequest(main);
        assertEquals(1, server.requestCount(FICHAJE));
    }

    @Test
    public void clientErrorFromTheContractListLogsOut() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // The API moved away from this address: every path, get-contratos included, answers 404.
        TestApp.prefs().writeString("URLCONEXION", server.url() + "v1/");
        assertLoggedOutAfterAFailedRequest(main);
        // The contract check also went to the moved base address and got its 404.
        assertEquals(1, server.requestCount("v1/" + CONTRACTS));
    }
}
