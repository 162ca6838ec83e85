/*
 * Tests keypad clocking. The DNI button opens the keypad fragment, digits are typed by touching
 * grid cells, and submit sends the completed DNI to the fichaje endpoint. The backend's answer
 * then sets the path: a direct in or out status, a contract list whose timer picks the first
 * contract, or a pause list whose choice goes to the pause endpoint. Helpers find keys by adapter
 * position, pick list rows by their text, and wait until the keypad fragment has gone. The fake
 * clock moves only when a test idles the main looper, so timers fire only then.
 */
package com.cylevel.desktop_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.ModulosActivity;

import backend.BackendServer;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clock in by keypad (DNI): the main screen's DNI button, the key grid and the fichaje answers. */
@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {

    private static final String USER = "api/mostrador/create-fichaje-user";
    private static final String CONTRACT = "api/mostrador/create-fichaje-contrato";
    private static final String PAUSE = "api/mostrador/create-fichaje-contrato-pausa";
    /** Grid position of each digit (rows 7 8 9, 4 5 6, 1 2 3, keyboard 0 submit). */
    private static final int[] POSITION = {10, 6, 7, 8, 3, 4, 5, 0, 1, 2};
    /**
     * Cells 9 and 11 of the twelve: the key with the trash icon and submit.
     */
    private static final int KEYBOARD = 9, SUBMIT = 11;

    private BackendServer server;
    private ModulosActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // Switched on before signing in, so the DNI option is active when the main screen opens.
        TestApp.prefs().writeBoolean("FICHAJE_DNI", true);
        main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** Presses the main screen's DNI button and returns the keypad it opens. */
    private KeypadFragment openKeypad() {
        main.findViewById(R.id.dni_layout).performClick();
        // 100 ms of fake time let the fragment appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        KeypadFragment keypad = (KeypadFragment) main.findFragment("FRAGMENT_TECLADO");
        assertNotNull(keypad);
        return keypad;
    }

    private View key(int position) {
        RecyclerView grid = main.findViewById(R.id.gvTeclado);
        // Only cells laid out on screen have a view. At the default size all twelve are laid out,
        // as the grid test shows.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private void press(int position) {
        // The keys react to a touch down, so one ACTION_DOWN at (1, 1) inside the cell is enough
        // and no click is sent.
        key(position).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void type(String digits) {
        // c - '0' turns a character into its digit, and POSITION gives the digit's cell: typing
        // "17" presses cell 6, then cell 0.
        for (char c : digits.toCharArray()) press(POSITION[c - '0']);
    }

    private String field() {
        return ((EditText) main.findViewById(R.id.teclado_et_field)).getText().toString();
    }

    /** Types the 8 digits (the letter completes itself), submits and waits for the request's answer. */
    private void clockIn(String digits, String path, int count) {
        openKeypad();
        type(digits);
        press(SUBMIT);
        // count is the total the path must reach, including earlier clock-ins in the same test.
        TestApp.waitFor(path, () -> server.requestCount(path) == count);
    }


    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the row of the list dialog (contracts or pauses) showing the given text. */
    private void pick(String label) {
        RecyclerView rows = TestApp.waitForDialog(R.id.rvItems).findViewById(R.id.rvItems);
        // Only the rows currently laid out are searched, and a label that matches none of them
        // fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.an_button);
            if (row.getText().toString().startsWith(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static boolean loadingShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.id_progress) != null) return true;
        }
        return false;
    }

    private void waitForMainScreen() {
        // The keypad fragment closes after each answer's dialog, so its absence marks the return
        // to the main screen.
        TestApp.waitFor("main screen", () -> main.findFragment("FRAGMENT_TECLADO") == null);
    }

    @Test
    public void gridShowsTheKeysAndTheDniLetterRevealsSubmit() {
        openKeypad();
        RecyclerView grid = main.findViewById(R.id.gvTeclado);
        assertEquals(12, grid.getAdapter().getItemCount());
        for (int i = 0; i < 12; i++) assertNotNull(((ImageView) key(i).findViewById(R.id.ai_icon)).getDrawable());
        assertEquals(R.drawable.keypad_trash, shadowOf(((ImageView) key(KEYBOARD).findViewById(R.id.ai_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.keypad_pending, shadowOf(((ImageView) key(SUBMIT).findViewById(R.id.ai_icon)).getDrawable()).getCreatedFromResId());
        // The submit overlay stays hidden until the DNI is complete.
        assertEquals(View.GONE, key(SUBMIT).findViewById(R.id.lay).getVisibility());

        type("1234567");
        assertEquals("1234567", field());
        type("8");
        // The eighth digit makes the field add its letter, here Z.
        assertEquals("12345678Z", field());
        assertEquals(View.VISIBLE, key(SUBMIT).findViewById(R.id.lay).getVisibility());
        // One second later the overlay is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, key(SUBMIT).findViewById(R.id.lay).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h100dp")
    public void gridWithNoRoomForTheKeysStopsNarrowing() {
        openKeypad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On a screen only 100dp high, the grid's left margin is still 0 after a second.
        assertEquals(0, ((FrameLayout.LayoutParams) main.findViewById(R.id.gvTeclado).getLayoutParams()).leftMargin);
    }

    @Test
    public void reboundKeysKeepTheirIconSize() {
        openKeypad();
        int width = key(0).findViewById(R.id.ai_icon).getWidth();
        ((RecyclerView) main.findViewById(R.id.gvTeclado)).getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Rebinding every key must keep the icon width measured before.
        assertEquals(width, key(0).findViewById(R.id.ai_icon).getWidth());
    }

    @Test
    public void backspaceIconRemovesTheLastCharacterWithoutAddingTheLetterBack() {
        openKeypad();
        type("12345678");
        EditText field = main.findViewById(R.id.teclado_et_field);
        // One pixel inside the field's right edge, where the backspace icon is touched. These
        // touches are ACTION_UP, unlike the keys' touches.
        float x = field.getRight() - 1;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        // The first touch removes only the auto-added letter.
        assertEquals("12345678", field());
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        // The second touch removes a digit, and seven digits get no letter back.
        assertEquals("1234567", field());
        type("0");
        // An eighth digit completes the letter again, making nine characters.
        assertEquals("12345670", field().substring(0, 8));
        assertEquals(9, field().length());
    }

    @Test
    public void submitWithAnEmptyFieldAsksForTheIdAndSendsNothing() {
        openKeypad();
        press(SUBMIT);
        assertEquals(main.getString(R.string.introduce_el_identificador_del_trabajador), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount(USER));
    }

    @Test
    public void oneContractClocksInThenOutWithTheLastLocation() {
        clockIn("12345678", USER, 1);
        Map<String, String> params = server.lastParams(USER);
        assertEquals("12345678Z", params.get("data"));
        // No location has arrived yet, so both coordinates are sent as 0.
        assertEquals("0", params.get("latitud"));
        assertEquals("0", params.get("longitud"));
        Dialog status = TestApp.waitForDialog(R.id.id_status);
        assertEquals("Ana García López", text(status, R.id.id_user));
        assertEquals("Entrada", text(status, R.id.id_status));
        // An in status uses the welcome colour, and the out status below uses the goodbye colour.
        assertEquals(main.getColor(R.color.welcome_logo_color), ((TextView) status.findViewById(R.id.id_status)).getCurrentTextColor());
        waitForMainScreen();
        // Three seconds of fake time pass before the same worker clocks in again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        // The fix goes straight to the activity, and the next fichaje carries its coordinates as
        // text.
        main.onLocationUpdated(fix);
        clockIn("12345678", USER, 2);
        assertEquals("40.4168", server.lastParams(USER).get("latitud"));
        assertEquals("-3.7038", server.lastParams(USER).get("longitud"));
        status = TestApp.waitForDialog(R.id.id_status);
        assertEquals("Salida", text(status, R.id.id_status));
        assertEquals(main.getColor(R.color.goodbye_logo_color), ((TextView) status.findViewById(R.id.id_status)).getCurrentTextColor());
        waitForMainScreen();
    }

    @Test
    public void severalContractsPickTheFirstAfterSixSecondsThenAPauseOfThePickedContract() {
        clockIn("34567890", USER, 1);
        TestApp.waitForDialog(R.id.rvItems);
        // Several contracts bring up the selection list with no loading dialog over it.
        assertEquals(main.getString(R.string.text_select_contract), text(ShadowDialog.getLatestDialog(), R.id.tvMessage));
        assertFalse(loadingShows());
        // Six seconds with no choice, so the list's timer sends the first contract, 503.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestApp.waitFor(CONTRACT, () -> server.requestCount(CONTRACT) == 1);
        assertEquals("503", server.lastParams(CONTRACT).get("data"));
        assertEquals("Entrada", text(TestApp.waitForDialog(R.id.id_status), R.id.id_status));
        waitForMainScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Contract 503 is in now: picking it again answers 201 with its pauses.
        clockIn("34567890", USER, 2);
        // Comida is pause 11, and it is sent together with contract 503.
        pick("Cylevel Servicios");
        TestApp.waitFor(CONTRACT, () -> server.requestCount(CONTRACT) == 2);
        pick("Comida");
        TestApp.waitFor(PAUSE, () -> server.requestCount(PAUSE) == 1);
        assertEquals("503", server.lastParams(PAUSE).get("data"));
        assertEquals("11", server.lastParams(PAUSE).get("pausa_id"));
        assertEquals("Pausa: Comida", text(TestApp.waitForDialog(R.id.id_status), R.id.id_status));
        waitForMainScreen();
    }

    @Test
    public void contractPickedBeforeTheTimerIsTheOnlyOneSent() {
        clockIn("34567890", USER, 1);
        // Picked before six seconds pass, so contract 504 is sent at once.
        pick("Cylevel Logística");
        TestApp.waitFor(CONTRACT, () -> server.requestCount(CONTRACT) == 1);
        waitForMainScreen();
        // Seven seconds give the first list's timer time to send again. The contract count of 2
        // asserted at the end, one per clock-in, rules that out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        // Contract 504 is in now: picking it answers its pauses and the keypad stays open.
        clockIn("34567890", USER, 2);
        pick("Cylevel Logística");
        // btnDone marks the pause list dialog.
        TestApp.waitForDialog(R.id.btnDone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The pause list's own timer sends no pause; the contract picker's sends nothing more.
        TestApp.waitFor(PAUSE, () -> server.requestCount(PAUSE) == 1);
        waitForMainScreen();
        assertEquals(2, server.requestCount(CONTRACT));
        assertEquals("504", server.lastParams(CONTRACT).get("data"));
    }

    @Test
    public void answer202ShowsThePausesAndSendsTheContractId() {
        clockIn("23456789", USER, 1);
        // This worker's first clock-in gets a plain status.
        TestApp.waitForDialog(R.id.id_status);
        waitForMainScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        clockIn("23456789", USER, 2);
        // The second clock-in answers with pauses, and picking Café sends pause 12 with contract
        // 502.
        pick("Café");
        TestApp.waitFor(PAUSE, () -> server.requestCount(PAUSE) == 1);
        assertEquals("502", server.lastParams(PAUSE).get("data"));
        assertEquals("12", server.lastParams(PAUSE).get("pausa_id"));
        assertEquals("Pausa: Café", text(TestApp.waitForDialog(R.id.id_status), R.id.id_status));
        waitForMainScreen();
    }

    @Test
    public void unknownWorkerShowsTheServerMessageAndTheErrorKey() {
        clockIn("11111111", USER, 1);
        Dialog error = TestApp.waitForDialog(R.id.id_detail);
        assertEquals("No existe ningún trabajador con el identificador 11111111H", text(error, R.id.id_message));
        assertTrue(text(error, R.id.id_detail).startsWith("4_404_"));
        waitForMainScreen();
    }
}
