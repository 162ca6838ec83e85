/*
 * Runs the three camera clock-in modes end to end on the fake camera source, the fake Rekognition
 * client and the local backend. Each test signs in, then opens a camera from the main screen or
 * lets loud sound open it. It feeds frames through CameraSource on the test thread and moves the
 * main looper's fake clock with idle, so the fragment's posted work and timers run. Results come
 * from dialog texts, the backend's request counts and parameters, and the fragment's recognised
 * flag. Preferences written before signing in choose which detectors and filters the camera uses.
 */
package com.cylevel.desktop_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Clock in by QR (camera type 2), by face (type 1) and by the automatic camera (type 5, sound watch). */
@RunWith(RobolectricTestRunner.class)
public class CameraClockInTest {

    private static final String FICHAJE = "api/mostrador/create-fichaje-user";
    private static final String SEARCH = "api/mostrador/search-face";
    private static final String CREATE_FACE = "api/mostrador/create-face";
    /** Eyes (4, 10), nose base (6), mouth left, right and bottom (5, 11, 0) of the face at (200, 120). */
    private static final List<Landmark> LANDMARKS = Arrays.asList(new Landmark(new PointF(280, 200), 4),
            new Landmark(new PointF(360, 200), 10), new Landmark(new PointF(320, 250), 6),
            new Landmark(new PointF(285, 300), 5), new Landmark(new PointF(355, 300), 11),
            new Landmark(new PointF(320, 320), 0));

    private BackendServer server;
    private ModulosActivity main;
    /**
     * Frame bitmap carried by every presented face. Tests paint it one solid colour, and the JPEG
     * made from it is what the fake search compares.
     */
    private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        // The audio source is static, so it is removed to keep later tests from inheriting a sound
        // level.
        ShadowAudioRecord.clearSource();
        TestApp.stop();
    }

    /**
     * Advances the paused main looper's clock by ms, running every task and timer that falls due
     * in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SmileCameraFragment camera() {
        return (SmileCameraFragment) main.findFragment("FRAGMENT_CAMARA");
    }

    private void showFace(boolean smiling) {
        // The face box starts at (200, 120) and is 240 by 240, so the landmarks, between x 280 and
        // 360 and y 200 and 320, fall inside it. smiling picks 0.95 or 0.1 for the smile value.
        assertTrue(CameraSource.presentFace(new Face(1, new PointF(200, 120), 240, 240, smiling ? 0.95f : 0.1f,
                0.9f, 0.9f, LANDMARKS), picture));
    }

    private static void loseFace() {
        // Four empty frames, so the detector sees the face leave before the next run of frames.
        for (int i = 0; i < 4; i++) assertTrue(CameraSource.presentNothing());
    }


    /** Text of the view textId in the dialog that shows the view viewId. */
    private String dialogText(int viewId, int textId) {
        return ((TextView) TestApp.waitForDialog(viewId).findViewById(textId)).getText().toString();
    }

    /** The image the app has just written for its upload (it is deleted once the request answers). */
    private byte[] uploadedImage() throws Exception {
        // Exactly one cached face file must exist, so this must be called while the upload is
        // still unanswered.
        File[] files = main.getCacheDir().listFiles((dir, name) -> name.startsWith("face"));
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    /** The same picture as the app hands to the cloud search: JPEG at quality 100. */
    private static byte[] jpeg(byte[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.decodeByteArray(image, 0, image.length).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Circles the overlay draws in the eye filter's colour. */
    private int eyeCircles() {
        View overlay = main.findViewById(R.id.faceOverlay);
        // The bitmap only gives the overlay a canvas of its own size. The shadow canvas records
        // each circle with its paint, and those circles are what gets counted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int eye = main.getResources().getColor(R.color.colorEye), count = 0;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            if (drawn.getDrawnCircle(i).paint.getColor() == eye) count++;
        }
        return count;
    }

    private void soundLevel(short level) {
        // Every read fills the whole requested range with level and reports it all read, so the
        // app hears a constant loudness.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void qrCodeClocksTheWorkerInOnceAndClosesTheCamera() throws InterruptedException {
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        main.findViewById(R.id.qr_layout).performClick();
        TestApp.startCamera(main);
        showFace(false);
        idle(1000);
        // The QR camera ignores the face: after a second of fake time nothing is recognised.
        assertFalse(camera().isRecognized());

        // Two frames from the detector thread, both before the main thread runs what they post.
        Thread detector = new Thread(() -> {
            CameraSource.presentBarcode("1001");
            CameraSource.presentBarcode("1001");
        });
        detector.start();
        // join makes both posts wait in the main queue until the dialog lookup runs them. The
        // single fichaje request below shows the second code was dropped.
        detector.join();
        assertEquals("Entrada", dialogText(R.id.id_status, R.id.id_status));
        TestApp.waitForMainScreen(main);
        assertEquals(1, server.requestCount(FICHAJE));
        assertEquals("1001", server.lastParams(FICHAJE).get("data"));
        // Closing the camera must leave the system stream unmuted.
        assertFalse(((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void faceOnlyInTheOldCollectionIsCopiedThenClocksInFromTheCurrentOne() throws Exception {
        TestApp.prefs().writeBoolean("MOSTRAR_FILTROS", true);
        picture.eraseColor(Color.rgb(190, 140, 110));
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        main.findViewById(R.id.reconocimiento_layout).performClick();
        TestApp.startCamera(main);
        synchronized (server) { // the backend answers the search only after the old collection holds the face
            showFace(false);
            idle(10);
            // Ten milliseconds let the overlay draw the face, and the two eye landmarks give two
            // circles.
            assertEquals(2, eyeCircles());
            idle(800);
            // Puts the app's own upload into the old collection under 1001, re-encoded the way the
            // search sends it. This happens while the lock still holds back the backend's answer.
            AmazonRekognitionClient.addFace("Empresa_1", "1001", jpeg(uploadedImage()));
        }
        assertEquals("Entrada", dialogText(R.id.id_status, R.id.id_status));
        TestApp.waitForMainScreen(main);
        assertEquals("1001", server.lastParams(FICHAJE).get("data"));
        // The first clock-in creates the current collection once and copies the face into Grupo_10
        // under the same worker.
        assertEquals(1, server.requestCount("api/mostrador/create-collection"));
        assertEquals("Grupo_10", server.lastParams(CREATE_FACE).get("idCollection"));
        assertEquals("1001", server.lastParams(CREATE_FACE).get("idUser"));

        main.findViewById(R.id.reconocimiento_layout).performClick();
        TestApp.startCamera(main);
        showFace(false);
        idle(800);
        TestApp.waitFor(FICHAJE, () -> server.requestCount(FICHAJE) == 2);
        // The second camera finds the face in the current collection directly, so no further copy
        // is uploaded.
        assertEquals(1, server.requestCount(CREATE_FACE));
        TestApp.waitForMainScreen(main);
    }

    @Test
    public void faceFoundNowhereShowsTheCloningErrorAndClosesTheCamera() {
        // A colour stored in neither collection, so nothing matches and the cloning error shows.
        picture.eraseColor(Color.rgb(90, 60, 40));
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        main.findViewById(R.id.reconocimiento_layout).performClick();
        TestApp.startCamera(main);
        showFace(false);
        idle(800);
        assertEquals(main.getString(R.string.err_no_face_picture_found_for_cloning), dialogText(R.id.id_warning, R.id.id_message));
        TestApp.waitForMainScreen(main);
        assertEquals(0, server.requestCount(FICHAJE));
    }

    @Test
    public void advancedRecognitionTakesThePictureOnlyAfterEnoughSmilingAndOtherFrames() {
        // Advanced recognition wants a run of smiling frames after non-smiling ones before it
        // takes the picture.
        TestApp.prefs().writeBoolean("RECONOCIMIENTO_AVANZADO", true);
        picture.eraseColor(Color.rgb(180, 120, 100));
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        main.findViewById(R.id.reconocimiento_layout).performClick();
        TestApp.startCamera(main);
        // Twenty smiling frames with no non-smiling frames before them take no picture.
        for (int i = 0; i < 20; i++) showFace(true);
        idle(800);
        loseFace();
        for (int i = 0; i < 6; i++) showFace(false);
        // Fifteen smiling frames after six others are still too few.
        for (int i = 0; i < 15; i++) showFace(true);
        idle(800);
        loseFace();
        for (int i = 0; i < 6; i++) showFace(false);
        // Sixteen smiling frames after six others, but the last frame does not smile: the
        // assertion below expects no picture.
        for (int i = 0; i < 16; i++) showFace(true);
        showFace(false);
        idle(800);
        assertFalse(camera().isRecognized());

        loseFace();
        for (int i = 0; i < 6; i++) showFace(false);
        // The same run without the closing non-smiling frame takes the picture, and the search
        // request goes out once.
        for (int i = 0; i < 16; i++) showFace(true);
        idle(800);
        TestApp.waitFor(SEARCH, () -> server.requestCount(SEARCH) == 1);
        TestApp.waitForMainScreen(main);
    }

    @Test
    public void loudSoundOpensTheAutomaticCameraWithTheQrDetectorOnly() {
        TestApp.prefs().writeBoolean("DETECT_SOUND", true);
        // Only sound and QR are on, so the camera the sound opens runs the barcode detector alone.
        TestApp.prefs().writeBoolean("FICHAJE_RECONOCIMIENTO_FACIAL", false);
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // A constant level of 20000 counts as loud, and 150 ms let the watch read it and open the
        // camera.
        soundLevel((short) 20000);
        idle(150);
        TestApp.startCamera(main);
        showFace(false);
        idle(1000);
        assertFalse(camera().isRecognized());

        assertTrue(CameraSource.presentBarcode("12345678Z"));
        assertEquals("Entrada", dialogText(R.id.id_status, R.id.id_status));
        TestApp.waitForMainScreen(main);
        assertEquals("12345678Z", server.lastParams(FICHAJE).get("data"));
    }

    @Test
    public void cameraTimerClosesTheCameraWithNoFaceAndTheSoundWatchResumes() {
        TestApp.prefs().writeBoolean("DETECT_SOUND", true);
        // QR clocking is off, so the barcode presented below sends nothing and the camera waits
        // for its timer.
        TestApp.prefs().writeBoolean("FICHAJE_QR", false);
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        soundLevel((short) 20000);
        idle(150);
        // Kept to show that the camera opened by the sound is the one still open 29 s later, and
        // that a new one appears once the watch resumes.
        SmileCameraFragment first = camera();
        TestApp.startCamera(main);
        assertTrue(CameraSource.presentBarcode("1001"));
        soundLevel((short) 100);
        idle(29000);
        assertSame(first, camera());
        // Two more seconds, 31 in all, let the camera's timer close it.
        idle(2000);
        TestApp.waitForMainScreen(main);
        assertEquals(0, server.requestCount(FICHAJE));

        // Loud again, so the resumed watch opens a fresh camera fragment.
        soundLevel((short) 20000);
        idle(150);
        assertNotSame(first, camera());
        assertNotNull(camera());
    }
}
