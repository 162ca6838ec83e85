/*
 * Tests face enrolment and face login on the camera fragment against the local backend and the
 * fake camera source. Every test starts signed in, with the frame bitmap in one skin colour.
 * enrolmentPrompt drives the enrolment view up to the DNI prompt. enrol finishes one enrolment and
 * returns to the main screen, so a test can enrol and then show the same face to another control.
 * Assertions read the backend's counters and parameters and the dialogs' texts.
 */
package com.cylevel.desktop_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.Face;

import backend.BackendServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Enrolment (camera type 4 from the main screen's enrolment view) and face login (type 3). */
@RunWith(RobolectricTestRunner.class)
public class CameraEnrolmentTest {

    private static final String CREATE_FACE = "api/mostrador/create-face";
    private static final String FICHAJE = "api/mostrador/create-fichaje-user";

    private BackendServer server;
    private ModulosActivity main;
    private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // Painted before signing in, so every frame in a test carries this picture unless the test
        // repaints it.
        picture.eraseColor(Color.rgb(200, 150, 120));
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    private void showFace() {
        assertTrue(CameraSource.presentFace(new Face(1, new PointF(200, 150), 240, 240, 0.1f, 0.9f, 0.9f,
                Collections.emptyList()), picture));
    }

    /** Enrolment view, accept, the face for the 3-second counter, the picture: returns the DNI prompt. */
    private Dialog enrolmentPrompt() {
        main.findViewById(R.id.alta_conf_view).performClick();
        TestApp.waitForDialog(R.id.id_ok).findViewById(R.id.id_ok).performClick();
        TestApp.startCamera(main);
        showFace();
        // The counter shows 3 when the face appears, and three seconds of fake time run it down
        // and take the picture.
        assertEquals("3", ((TextView) main.findViewById(R.id.hint_counter)).getText().toString());
        idle(3000);
        return TestApp.waitForDialog(R.id.id_edittext);
    }

    private void answer(Dialog prompt, String typed, int button) {
        ((EditText) prompt.findViewById(R.id.id_edittext)).setText(typed);
        prompt.findViewById(button).performClick();
    }


    /** Enrols the face under 12345678Z (the prompt completes the letter) and confirms. */
    private void enrol() {
        // Reads the current count first, so enrol also works for a second enrolment in the same
        // test.
        int uploads = server.requestCount(CREATE_FACE) + 1;
        answer(enrolmentPrompt(), "12345678", R.id.id_ok);
        TestApp.waitFor(CREATE_FACE, () -> server.requestCount(CREATE_FACE) == uploads);
        // Waits until the latest dialog is no longer a warning, then expects the confirmation
        // naming the DNI with its letter completed.
        TestApp.waitFor("confirmation", () -> ShadowDialog.getLatestDialog().findViewById(R.id.id_warning) == null);
        Dialog done = TestApp.waitForDialog(R.id.id_message);
        assertEquals(main.getString(R.string.text_message, "12345678Z"), ((TextView) done.findViewById(R.id.id_message)).getText().toString());
        done.findViewById(R.id.id_ok).performClick();
        TestApp.waitForMainScreen(main);
    }

    /** The camera opened by a click recognises the presented face. */
    private void showFaceTo(int control) {
        main.findViewById(control).performClick();
        TestApp.startCamera(main);
        showFace();
        // One second of fake time for the detector to match the face and act on it.
        idle(1000);
    }

    @Test
    public void enrolledFaceIsCreatedUnderTheDniAndThenClocksIn() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.alta_conf_view).getVisibility());
        enrol();
        // Enrolment checks the DNI, looks up Grupo_10, creates it and uploads the face there under
        // the completed DNI.
        assertEquals("12345678Z", server.lastParams("api/mostrador/check-dni").get("data"));
        assertEquals(1, server.requestCount("api/mostrador/get-collections/Grupo_10"));
        assertEquals("Grupo_10", server.lastParams("api/mostrador/create-collection").get("idCollection"));
        assertEquals("Grupo_10", server.lastParams(CREATE_FACE).get("idCollection"));
        assertEquals("12345678Z", server.lastParams(CREATE_FACE).get("idUser"));

        showFaceTo(R.id.reconocimiento_layout);
        TestApp.waitFor(FICHAJE, () -> server.requestCount(FICHAJE) == 1);
        assertEquals("12345678Z", server.lastParams(FICHAJE).get("data"));
    }

    /** Native graphics, so pictures of other colours upload other JPEGs, which the search tells apart. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void enrollingAgainReplacesTheStoredFace() {
        // The second enrolment stores the darker picture under the same DNI. Showing the first
        // colour again then matches nobody, which proves the first face was replaced.
        enrol();
        picture.eraseColor(Color.rgb(90, 60, 40));
        enrol();
        picture.eraseColor(Color.rgb(200, 150, 120));
        showFaceTo(R.id.reconocimiento_layout);
        Dialog warning = TestApp.waitForDialog(R.id.id_warning);
        assertEquals(main.getString(R.string.err_no_face_picture_found_for_cloning), ((TextView) warning.findViewById(R.id.id_message)).getText().toString());
        assertEquals(0, server.requestCount(FICHAJE));
    }

    @Test
    public void leavingWhileTheFaceUploadsCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on any thread during the test are collected instead of ending the run,
        // and finally puts the previous handler back.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            answer(enrolmentPrompt(), "12345678", R.id.id_ok);
            TestApp.waitFor("check-dni", () -> server.requestCount("api/mostrador/check-dni") == 1);
            synchronized (server) { // the upload is answered only once the camera has closed
                TestApp.waitFor("processing", () -> main.getString(R.string.msg_dni_cloning).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_message)).getText().toString()));
                // Closes the camera while the upload is held, so its answer arrives after the
                // fragment has gone.
                main.findViewById(R.id.clock_header_close).performClick();
                TestApp.waitForMainScreen(main);
            }
            TestApp.waitFor(CREATE_FACE, () -> server.requestCount(CREATE_FACE) == 1);
            // Time for the late answer's callbacks to run and fail, if they would.
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void recognisedFaceAtTheSettingsControlOpensTheSettings() {
        enrol();
        showFaceTo(R.id.modulos_settings);
        // The camera opened from the settings control reacts to a recognised face by opening the
        // settings.
        TestApp.waitFor("settings", () -> main.findFragment("FRAGMENT_AJUSTES") != null);
        // The camera fragment is removed, and settings is the only back-stack entry.
        assertNull(main.findFragment("FRAGMENT_CAMARA"));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void dniThatIsNotNineCharactersIsRefusedWithoutUpload() {
        // The trailing space makes ten characters.
        answer(enrolmentPrompt(), "12345678Z ", R.id.id_ok);
        Dialog warning = TestApp.waitForDialog(R.id.id_warning);
        assertEquals(main.getString(R.string.dni_face_no_DNI_msg), ((TextView) warning.findViewById(R.id.id_message)).getText().toString());
        TestApp.waitForMainScreen(main);
        // The DNI check still goes out once; only the upload is skipped.
        assertEquals(1, server.requestCount("api/mostrador/check-dni"));
        assertEquals(0, server.requestCount(CREATE_FACE));
    }

    @Test
    public void refusedDniShowsTheServerText() {
        // A DNI the backend refuses, so its message text becomes the warning.
        answer(enrolmentPrompt(), "11111111H", R.id.id_ok);
        Dialog warning = TestApp.waitForDialog(R.id.id_warning);
        assertEquals("El DNI 11111111H no pertenece a ningún trabajador", ((TextView) warning.findViewById(R.id.id_message)).getText().toString());
        TestApp.waitForMainScreen(main);
        assertEquals(0, server.requestCount(CREATE_FACE));
    }

    @Test
    public void cancelledPromptClosesTheCamera() {
        // Cancelling returns to the main screen without checking the DNI.
        answer(enrolmentPrompt(), "", R.id.id_cancel);
        TestApp.waitForMainScreen(main);
        assertEquals(0, server.requestCount("api/mostrador/check-dni"));
    }
}
