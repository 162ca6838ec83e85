/*
 * Checks, under Robolectric, the error dialog that ApiErrorHandler.showError opens and the key
 * that ApiErrorHandler.buildKey builds. Each test runs between TestApp.start and TestApp.stop
 * against a freshly set-up AppCompatActivity. The show helper raises one dialog and drains the
 * main looper before returning ShadowDialog's latest dialog, so the first test can read its title,
 * message and detail views, dismiss it and go on to the next code.
 */
package com.cylevel.desktop_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;

import io.sentry.protocol.SentryId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorHandlerTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * Sets DialogUtils' busy flag to false before every call, so each showError in the loops
     * starts from the same flag whatever the previous call left. The looper is then idled so any
     * work showError posted to the main thread has run before the latest dialog is taken.
     */
    private Dialog show(int code, String key) {
        DialogUtils.getInstance().setBusy(false);
        ApiErrorHandler.showError(activity, code, key, "texto del servidor");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A missing view or one that is not a TextView fails the test here with a NullPointerException
     * or ClassCastException rather than an assertion message.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void codesGetTheirPinnedMessagesOthersKeepTheCallersText() {
        // Each pair is a code and the string resource its message must show; 204 and 302 share
        // error_200, and the codes 1 to 5 each have their own resource.
        int[][] expected = {{1, R.string.error_no_response}, {2, R.string.error_unexpected},
                {3, R.string.error_no_token_client}, {4, R.string.error_call_failed},
                {5, R.string.error_empty_body}, {204, R.string.error_200}, {302, R.string.error_200},
                {400, R.string.error_400}, {401, R.string.error_401}, {402, R.string.error_402},
                {403, R.string.error_403}, {500, R.string.error_500}};
        for (int[] pair : expected) {
            Dialog dialog = show(pair[0], "k" + pair[0]);
            assertEquals("code " + pair[0], activity.getString(pair[1]), text(dialog, R.id.id_message));
            assertEquals(activity.getString(R.string.error_title), text(dialog, R.id.id_title));
            // The detail view must show the key passed in, unchanged; for code 400 that is "k400".
            assertEquals("k" + pair[0], text(dialog, R.id.id_detail));
            dialog.dismiss();
        }
        // Codes outside the table, 0 and 503 among them, must show the server text given as
        // showError's last argument instead of a resource.
        for (int code : new int[]{0, 404, 422, 503}) {
            Dialog dialog = show(code, "k");
            assertEquals("texto del servidor", text(dialog, R.id.id_message));
            dialog.dismiss();
        }
    }

    @Test
    public void errorKeyHoldsEndpointStatusAndTheTrackedEventId() {
        String key = ApiErrorHandler.buildKey("api/mostrador/create-fichaje-user", 422, "Trabajador no encontrado");
        String[] parts = key.split("_");
        assertEquals("4", parts[0]);
        assertEquals("422", parts[1]);
        // The third part must parse as a SentryId whose string form rebuilds the whole key, so the
        // key is endpoint number, status and event id joined by underscores.
        assertEquals(key, "4_422_" + new SentryId(parts[2]));
        // A second call for the same endpoint and status with another message must give another
        // key, so the id part is not fixed per endpoint and status.
        assertNotEquals(key, ApiErrorHandler.buildKey("api/mostrador/create-fichaje-user", 422, "otra vez"));
        assertTrue(ApiErrorHandler.buildKey("desconocido", 500, "x").startsWith("0_500_"));
        // With a null SentryId the key has no id part: only the endpoint number and the status,
        // here "9_404".
        assertEquals("9_404", ApiErrorHandler.buildKey("api/mostrador/search-face", 404, (SentryId) null));
    }
}
