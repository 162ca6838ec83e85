/*
 * Robolectric tests for the settings fragment, reached by logging in with an id after sign-in.
 * setUp signs in, calls login, runs the main looper and keeps the fragment's root view. The tests
 * then address rows of as_container by child index, so every index depends on the order checked in
 * rowsAppearInOrder. They cover how switches, number fields, the seek bar and the URL field write
 * preferences, and how save, logout, close and the keypad face deletion move between screens and
 * dialogs. They also check that the stored waiting time becomes the HTTP client's timeout. Helpers
 * simulate key input and read the latest dialog.
 */
package com.cylevel.desktop_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.Face;
import com.amazonaws.services.rekognition.model.ListFacesRequest;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.LoginActivity;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.utils.SecureStorage;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Shared by the helpers; settings is reassigned after the camera round trip because the
     * fragment's view is rebuilt.
     */
    private ModulosActivity activity;
    private View settings;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        activity = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // What the face login (camera type 3) calls with the recognised id.
        activity.login("12345678Z");
        // Commits the pending fragment transaction so findFragment can see FRAGMENT_AJUSTES and
        // its view.
        idle();
        settings = activity.findFragment("FRAGMENT_AJUSTES").getView();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void rowsAppearInOrder() {
        List<String> kinds = new ArrayList<>();
        // Each row is classified by the first id it contains, checked in this order; a row with
        // none of them counts as a header.
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            kinds.add(row.findViewById(R.id.swcFacebookSwitch) != null ? "switch"
                    : row.findViewById(R.id.etxValue) != null ? "number"
                    : row.findViewById(R.id.seekBar) != null ? "seek"
                    : row.findViewById(R.id.url) != null ? "url"
                    : row.findViewById(R.id.button) != null ? "button" : "header");
        }
        // Fourteen rows, indexes 0 to 13: headers at 0 and 4, switches at 1–3, 5–7 and 9, numbers
        // at 8 and 11, the seek bar at 10, the URL at 12 and the button at 13.
        assertEquals(List.of("header", "switch", "switch", "switch", "header", "switch", "switch", "switch",
                "number", "switch", "seek", "number", "url", "button"), kinds);
        assertEquals(activity.getString(R.string.timeout_title), title(11));
        // The URL row is prefilled with the currently stored server address.
        assertEquals(TestApp.server.url(), ((EditText) row(12).findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void switchWritesItsPreferenceAndTheMainButtonsFollow() throws Exception {
        // Takes dni_layout from the main fragment's private rootView field, so the button checked
        // is the one that fragment configures.
        Field rootView = ModulosFragment.class.getDeclaredField("rootView");
        rootView.setAccessible(true);
        View dniButton = ((View) rootView.get(activity.findFragment("FRAGMENT_MODULOS"))).findViewById(R.id.dni_layout);

        // Clicking the row itself toggles the second switch, which starts on, writing false to
        // FICHAJE_DNI; the main button dims to 0.3 and stops taking clicks, and a second click
        // restores both.
        row(2).performClick();
        assertFalse(TestApp.prefs().readBoolean("FICHAJE_DNI"));
        assertEquals(0.3f, dniButton.getAlpha(), 0.001f);
        assertFalse(dniButton.isClickable());

        row(2).performClick();
        assertTrue(TestApp.prefs().readBoolean("FICHAJE_DNI"));
        assertEquals(1f, dniButton.getAlpha(), 0.001f);
        assertTrue(dniButton.isClickable());
    }

    @Test
    public void numberRowsStoreTheTypedFloatOrTheirFallback() {
        // Row 8 holds DURACION_MENSAJES: "3.5" is stored as typed, while "." does not parse and
        // stores the fallback 2.5.
        type(8, "3.5");
        assertEquals(3.5f, TestApp.prefs().readFloat("DURACION_MENSAJES"), 0f);
        type(8, ".");
        assertEquals(2.5f, TestApp.prefs().readFloat("DURACION_MENSAJES"), 0f);
        // Row 11 holds TIEMPO_ESPERA: after storing 3, an empty field stores the fallback 10.0
        // instead of keeping the previous value.
        type(11, "3");
        type(11, "");
        assertEquals(10.0f, TestApp.prefs().readFloat("TIEMPO_ESPERA"), 0f);
    }

    @Test
    public void numberTypedOnTheSoftKeyboardIsStored() {
        EditText input = row(8).findViewById(R.id.etxValue);
        input.selectAll();
        // commitText replaces the selection as a soft keyboard would, sending no key event, so
        // this passes only if the row also stores on text changes.
        input.onCreateInputConnection(new EditorInfo()).commitText("4", 1);
        assertEquals(4f, TestApp.prefs().readFloat("DURACION_MENSAJES"), 0f);
    }

    @Test
    public void waitingTimeBecomesTheClientTimeout() throws Exception {
        // Sets a 0.5 s waiting time, which the client is expected to apply to the request below.
        type(11, "0.5");
        // Port 0 lets the system pick a free port; connections are queued in the backlog but
        // nothing ever reads or answers, so the client waits until its timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TestApp.prefs().writeString("URLCONEXION", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // A one-element array lets the anonymous listener record the code; 0 means no answer
            // yet, and either callback ends the wait.
            final int[] status = {0};
            long start = System.currentTimeMillis();
            ApiClient.getInstance(activity).requestWithParams("api/mostrador/get-contratos", null, false, 1,
                    new ResponseListener() {
                        @Override
                        public void onBinaryResponse(int code, String text, byte[] body) {
                            status[0] = code;
                        }

                        @Override
                        public void onTextResponse(int code, String key, String message) {
                            status[0] = code;
                        }
                    });
            TestApp.waitFor("the request to time out", () -> status[0] != 0);
            // Two calls (the request, then the contract check) of 0.5 s each, well under the 10 s default.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void seekBarWritesTheSoundThreshold() {
        ((SeekBar) row(10).findViewById(R.id.seekBar)).setProgress(30);
        assertEquals("70", TestApp.prefs().readString("DB_AUDIO"));
        assertEquals("70", ModulosActivity.thresholdDb);
    }

    @Test
    public void saveWithAnotherUrlReturnsUnsaved() {
        // Captured before saving, so the stored company entry can be looked up after the screen
        // closes.
        Company company = TestApp.prefs().getCurrentCompany();
        ((EditText) row(12).findViewById(R.id.url)).setText("http://127.0.0.1:1/");
        settings.findViewById(R.id.as_save).performClick();
        idle();
        // The stored address stays at the test server, the settings fragment is removed and the
        // EMPRESA_ entry for the company remains.
        assertEquals(TestApp.server.url(), TestApp.prefs().readString("URLCONEXION"));
        assertNull(activity.findFragment("FRAGMENT_AJUSTES"));
        assertFalse(TestApp.prefs().readString("EMPRESA_" + company.getCompanyId()).isEmpty());
    }

    @Test
    public void saveWithAnAcceptedUrlStoresItAndRestartsAtLogin() {
        // Only stored: LoginActivity is not started, so nothing contacts that address.
        ((EditText) row(12).findViewById(R.id.url)).setText("https://app.clockin.example/");
        settings.findViewById(R.id.as_save).performClick();
        assertEquals("https://app.clockin.example/", TestApp.prefs().readString("URLCONEXION"));
        // Accepting the URL also clears the access token, starts LoginActivity and finishes the
        // current activity.
        assertNull(ApiClient.getAccessToken());
        TestApp.startedFrom(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advancedSettingsDeletesTheFaceFromBothCollections() {
        byte[] image = {1, 2, 3};
        // The same id is put in the server-side collection Grupo_10 and in the Empresa_1
        // collection, next to another id.
        TestApp.server.addFace("Grupo_10", "12345678Z", image);
        AmazonRekognitionClient.addFace("Empresa_1", "12345678Z", image);
        AmazonRekognitionClient.addFace("Empresa_1", "23456789D", new byte[] {4});

        deleteOnKeypad("12345678Z");
        // dialogText returns null until a dialog shows, so this keeps polling until the success
        // message formatted with the id appears.
        TestApp.waitFor("the result dialog", () -> activity.getString(R.string.dni_change_dialog_message, "12345678Z")
                .equals(dialogText(R.id.id_message)));
        assertEquals("Grupo_10", TestApp.server.lastParams("api/mostrador/delete-face").get("idCollection"));
        ListFacesRequest request = new ListFacesRequest();
        request.setCollectionId("Empresa_1");
        // A new client with null credentials still lists the faces added through the static
        // addFace, and none may carry the deleted id.
        for (Face face : new AmazonRekognitionClient(null).listFaces(request).getFaces()) {
            assertFalse(face.getExternalImageId().equals("12345678Z"));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.id_ok).performClick();
        idle();
        // Confirming the result dialog returns to the settings screen.
        assertTrue(activity.findFragment("FRAGMENT_AJUSTES").isVisible());

        // Gone from both collections now: nothing matches, the error dialog shows its code.
        deleteOnKeypad("12345678Z");
        TestApp.waitFor("the error dialog", () -> activity.getString(R.string.no_se_ha_encontrado_ninguna_cara)
                .equals(dialogText(R.id.id_message)));
        assertEquals(activity.getString(R.string.error_con_el_servidor), dialogText(R.id.id_title));
        // Only the prefix of the detail code is checked.
        assertTrue(dialogText(R.id.id_detail).startsWith("14_8_"));
    }

    @Test
    public void logoutConfirmedEndsTheSession() {
        Company company = TestApp.prefs().getCurrentCompany();
        settings.findViewById(R.id.tb_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_ok).performClick();

        Intent login = TestApp.startedFrom(activity, LoginActivity.class);
        // getBooleanExtra defaults to true here, so a missing extra fails just as a true value
        // would.
        assertFalse(login.getBooleanExtra("sesionCaducada", true));
        assertTrue(activity.isFinishing());
        assertNull(TestApp.prefs().getCurrentCompany());
        // Logout clears the current company but keeps its stored EMPRESA_ entry, and removes the
        // secure session.
        assertFalse(TestApp.prefs().readString("EMPRESA_" + company.getCompanyId()).isEmpty());
        assertFalse(SecureStorage.getInstance().hasSession(RuntimeEnvironment.getApplication()));
        // Building the next LoginActivity from that intent must show the login form rather than
        // skip it.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.loginLayout).getVisibility());
    }

    @Test
    public void toolbarButtonsDoNothingWithoutPermissions() {
        // With camera permission denied, the logout button opens no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        settings.findViewById(R.id.tb_logout).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closeOpensTheEnrolmentCameraAndComingBackKeepsTheStoredValues() {
        // Entry i matches row i + 1; null skips row 4, a header, and row 8, a number field.
        String[] switches = {"FICHAJE_RECONOCIMIENTO_FACIAL", "FICHAJE_DNI", "FICHAJE_QR", null,
                "LOCK_TABLET_CONF", "RECONOCIMIENTO_AVANZADO", "MOSTRAR_CITAS", null, "DETECT_SOUND"};
        boolean[] stored = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            if (switches[i] != null) stored[i] = TestApp.prefs().readBoolean(switches[i]);
        }
        settings.findViewById(R.id.tb_close).performClick();
        idle();
        SmileCameraFragment camera = (SmileCameraFragment) activity.findFragment("FRAGMENT_CAMARA");
        // Close opens the camera with TIPO_CAMARA 4, not the face-login type 3 used in setUp.
        assertEquals(4, camera.getArguments().getInt("TIPO_CAMARA"));
        camera.closeCamera();
        idle();

        // The settings view is fetched again because returning from the camera rebuilds it.
        settings = activity.findFragment("FRAGMENT_AJUSTES").getView();
        for (int i = 0; i < switches.length; i++) {
            if (switches[i] == null) continue;
            assertEquals(switches[i], stored[i], ((Switch) row(i + 1).findViewById(R.id.swcFacebookSwitch)).isChecked());
            assertEquals(switches[i], stored[i], TestApp.prefs().readBoolean(switches[i]));
        }
        // The number row shows Float.toString of the stored value, e.g. 2.5f as "2.5".
        assertEquals(Float.toString(TestApp.prefs().readFloat("DURACION_MENSAJES")),
                ((EditText) row(8).findViewById(R.id.etxValue)).getText().toString());
    }

    private void deleteOnKeypad(String id) {
        // Row 13's button opens the keypad fragment, committed by idle before it is looked up.
        row(13).findViewById(R.id.button).performClick();
        idle();
        KeypadFragment keypad = (KeypadFragment) activity.findFragment("FRAGMENT_TECLADO");
        ((EditText) keypad.getView().findViewById(R.id.teclado_et_field)).setText(id);
        // The grid's submit key (IconListAdapter forwards its ACTION_DOWN here).
        keypad.onKeyPressed(new com.cylevel.desktop_android.model.StatusInfo(false, true));
    }

    /**
     * Returns null when no dialog exists or the latest one is dismissed, so waitFor conditions
     * comparing a string to it stay false.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types into a number row as the keyboard does: the text, then the key's up event. */
    private void type(int index, String text) {
        EditText input = row(index).findViewById(R.id.etxValue);
        input.setText(text);
        // The field already holds the text when the key-up arrives, so the row stores what setText
        // put there.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PERIOD));
    }

    private LinearLayout rows() {
        return settings.findViewById(R.id.as_container);
    }

    private View row(int index) {
        // Indexes count header rows too, matching the list in rowsAppearInOrder.
        return rows().getChildAt(index);
    }

    private String title(int index) {
        return ((TextView) row(index).findViewById(R.id.settings_title)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks due now on the paused main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
