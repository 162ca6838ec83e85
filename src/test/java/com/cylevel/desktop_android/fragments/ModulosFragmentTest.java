/*
 * Robolectric tests that sign in through TestApp and check the main screen of ModulosActivity: the
 * greeting, the clock and date, the server status text and the bar colour, the quote and module
 * buttons driven by stored preferences, the sound threshold fallback, and the layout on small and
 * large screen qualifiers. Each test runs between TestApp.start() and TestApp.stop(). Anything the
 * screen reads at creation, such as TestApp.statusAnswer or a written preference, is therefore set
 * before signIn. The clock and status fill in after sign-in, so the checks poll through
 * TestApp.waitFor instead of asserting at once.
 */
package com.cylevel.desktop_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.utils.MessageConstants;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ModulosFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * Casts the view to TextView, so a wrong id or a non-text view throws instead of returning an
     * empty string.
     */
    private static String text(ModulosActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the string resource first, so the comparison follows whatever wording the status
     * strings hold, then polls connection_status until it matches.
     */
    private static void waitForStatus(ModulosActivity main, int status) {
        String expected = main.getString(status);
        TestApp.waitFor("status " + expected, () -> expected.equals(text(main, R.id.connection_status)));
    }

    /**
     * The cast requires dni_layout's background to be a GradientDrawable; getDefaultColor takes
     * the colour for the default state of its ColorStateList.
     */
    private static int barColor(ModulosActivity main) {
        return ((GradientDrawable) main.findViewById(R.id.dni_layout).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void mainScreenShowsGreetingClockDateAndServerOk() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // HOUR_OF_DAY above 14 means 15:00 or later expects the cheerful list; at 14:59 the hour
        // is 14 and the morning list is used.
        String[] greetings = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 14
                ? MessageConstants.greetingsCheerful : MessageConstants.greetingsMorning;
        assertTrue(Arrays.asList(greetings).contains(text(main, R.id.greeting_message)));
        // Beyond belonging to the right list, the shown text must equal the greeting the app
        // recorded in MessageConstants.selectedGreeting.
        assertEquals(MessageConstants.selectedGreeting, text(main, R.id.greeting_message));

        // The date field is filled later than sign-in, so the test waits for it before reading the
        // hour, which must be two digits each side, e.g. "09:05".
        TestApp.waitFor("clock", () -> !text(main, R.id.clock_date).isEmpty());
        assertTrue(text(main, R.id.clock_hour), text(main, R.id.clock_hour).matches("\\d\\d:\\d\\d"));
        String[] days = {"Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};
        String date = text(main, R.id.clock_date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes days:
        // Wednesday is 4, giving days[3], and the date must start "Miércoles, ".
        assertTrue(date, date.startsWith(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] + ", "));
        assertTrue(date, date.endsWith(" " + Calendar.getInstance().get(Calendar.YEAR)));

        waitForStatus(main, R.string.status_ok);
        assertEquals(0xFF5FB8F0, barColor(main));
    }

    /**
     * Counts live threads named with the "Timer-" prefix that java.util.Timer gives its threads by
     * default, used as a before and after count.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void comingBackFromAnotherScreenKeepsOneClockAndOneStatusTimer() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // The baseline is taken after sign-in, so it already includes the main screen's own
        // timers.
        long timers = timerThreads();
        main.findViewById(R.id.dni_layout).performClick();
        // Runs the pending main-looper work so the fragment opened by the click is committed
        // before going back.
        shadowOf(Looper.getMainLooper()).idle();
        main.showPreviousFragment();
        TestApp.waitForMainScreen(main);
        // Passes only when the count drops back to the baseline, meaning the first screen's timers
        // ended and returning added no extra ones.
        TestApp.waitFor("the old screen's timers to end", () -> timerThreads() == timers);
    }

    @Test
    public void statusImageThatCannotBeFetchedShowsProblem() {
        // Set before signIn so the very first status image fetch answers HTTP 404.
        TestApp.statusAnswer = 404;
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        waitForStatus(main, R.string.status_problem);
        assertEquals(0xFF5FB8F0, barColor(main));
    }

    @Test
    public void noNetworkShowsLostWithNorecordingBars() {
        ModulosActivity signedIn = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        waitForStatus(signedIn, R.string.status_ok);
        // Network info is cleared only after the first activity reached status_ok; the second
        // activity, built from the same signed-in intent, sees no network from creation.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ModulosActivity main = Robolectric.buildActivity(ModulosActivity.class, signedIn.getIntent()).setup().get();
        waitForStatus(main, R.string.status_lost);
        assertEquals(0xFFBDBDBD, barColor(main));
    }

    @Test
    public void quoteAndButtonsFollowTheSettings() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        TextView quote = main.findViewById(R.id.citas_text);
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertTrue(Arrays.asList(MessageConstants.motivationalQuotes).contains(quote.getText().toString()));
        // With default settings all four module views start clickable at full opacity.
        for (int id : new int[]{R.id.reconocimiento_layout, R.id.dni_layout, R.id.qr_layout, R.id.alta_conf_view}) {
            assertTrue(main.findViewById(id).isClickable());
            assertEquals(1f, main.findViewById(id).getAlpha(), 0f);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.alta_conf_view).getVisibility());

        // These writes go to the same preferences the fragment reads, and configureButtons
        // re-applies them without recreating the activity.
        TestApp.prefs().writeBoolean("MOSTRAR_CITAS", false);
        TestApp.prefs().writeBoolean("FICHAJE_RECONOCIMIENTO_FACIAL", false);
        TestApp.prefs().writeBoolean("FICHAJE_QR", false);
        TestApp.prefs().writeBoolean("MOSTRAR_ALTA_CONF", true);
        ((ModulosFragment) main.findFragment("FRAGMENT_MODULOS")).configureButtons();
        assertEquals(View.GONE, quote.getVisibility());
        // Disabled modules become non-clickable at alpha 0.3, while dni_layout keeps its default
        // because FICHAJE_DNI is not written here.
        for (int id : new int[]{R.id.reconocimiento_layout, R.id.qr_layout, R.id.alta_conf_view}) {
            assertFalse(main.findViewById(id).isClickable());
            assertEquals(0.3f, main.findViewById(id).getAlpha(), 0.001f);
        }
        assertTrue(main.findViewById(R.id.dni_layout).isClickable());
        // The test pins alta_conf_view as INVISIBLE for this exact combination of settings.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.alta_conf_view).getVisibility());
    }

    @Test
    public void emptySoundThresholdFallsBackOnTheMainScreenAndInTheSettings() {
        // An empty value as it is read back from storage (not the "" literal).
        TestApp.prefs().writeString("DB_AUDIO", new String(""));
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // The main screen falls back to "50" for the empty value.
        assertEquals("50", ModulosActivity.thresholdDb);
        // Logging in with this id opens the settings fragment, which stores its own fallback "60"
        // into DB_AUDIO.
        main.login("12345678Z");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findFragment("FRAGMENT_AJUSTES"));
        assertEquals("60", TestApp.prefs().readString("DB_AUDIO"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void smallLandscapeHidesDescriptionsAndNarrowsTheBlocks() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // Runs looper tasks due within 100 ms, so layout changes posted with a short delay are
        // applied before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, main.findViewById(R.id.btn_desc_1).getVisibility());
        LinearLayout.LayoutParams blocks = (LinearLayout.LayoutParams) main.findViewById(R.id.center_buttons).getLayoutParams();
        // ViewGroup.LayoutParams does not override equals, so the following assertEquals checks
        // that bottom_log_panel shares the very params object whose margins are equal and
        // positive.
        assertTrue(blocks.leftMargin > 0 && blocks.leftMargin == blocks.rightMargin);
        assertEquals(blocks, main.findViewById(R.id.bottom_log_panel).getLayoutParams());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeScreenEnlargesAndKeepsDescriptions() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        TextView desc = main.findViewById(R.id.btn_desc_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At mdpi density the pixel size equals the sp size at the default font scale, so 26 and
        // 22 are the enlarged sizes themselves.
        assertEquals(26f, desc.getTextSize(), 0f);
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals(22f, ((TextView) main.findViewById(R.id.citas_text)).getTextSize(), 0f);
    }
}
