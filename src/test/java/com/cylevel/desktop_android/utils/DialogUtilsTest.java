/*
 * Tests DialogUtils under Robolectric with real text layout: the status and info dialogs must show
 * every word whole and within the view at a tablet and a small screen size, the list dialog must
 * answer once per pick or Done, and a second loading-dialog call must reuse the dialog already
 * open. Each test drives the dialogs through ShadowDialog.getLatestDialog and drains the main
 * looper after each show or click so posted work has run before anything is read.
 */
package com.cylevel.desktop_android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Layout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.model.Option;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogUtilsTest {

    @Test
    public void statusAndInfoDialogsShowTheirWholeTextsOnTabletAndSmallScreens() {
        // A 1280x800 dp screen and a 320x470 dp one, both at mdpi; the qualifiers are set before
        // the activity is built so the new activity and its dialogs take that size.
        for (String screen : new String[] {"w1280dp-h800dp-mdpi", "w320dp-h470dp-mdpi"}) {
            RuntimeEnvironment.setQualifiers(screen);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Written to the activity's preferences before any dialog opens, so showStatusDialog
            // already sees it set.
            AppPreferences.getInstance(activity).writeBoolean("MOSTRAR_CITAS", true);

            DialogUtils.getInstance().showStatusDialog(activity, 1, "Iker Etxeberria Gil", "Entrada");
            Dialog status = ShadowDialog.getLatestDialog();
            // The looper is drained before the layouts are read so measure and layout passes
            // posted to it have run and getLayout is not stale.
            shadowOf(Looper.getMainLooper()).idle();
            assertWhole(status.findViewById(R.id.id_user), screen);
            assertWhole(status.findViewById(R.id.id_status), screen);
            assertWhole(status.findViewById(R.id.id_message), screen);
            status.dismiss();
            shadowOf(Looper.getMainLooper()).idle();

            // The empty lambda is the callback; it is not invoked in this test, only the message
            // text and its layout are checked.
            DialogUtils.getInstance().showInfoDialog(activity, "12345678Z", () -> { });
            shadowOf(Looper.getMainLooper()).idle();
            TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.id_message);
            // The message must be the text_message format with the DNI filled in, nothing more or
            // less.
            assertEquals(activity.getString(R.string.text_message, "12345678Z"), info.getText().toString());
            assertWhole(info, screen);
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPickOrDoneIsTheListDialogsOnlyAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        // Collects each answer's key; a pick should answer with the row Option's key and Done with
        // -1, so a default Option picked then Done gives [0, -1].
        PairConsumer answer = item -> answers.add(item.getKey());
        DialogUtils.getInstance().showListDialog(activity, new ArrayList<>(List.of(new Option())), answer);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems);
        // Clicks the first row's button, which answers the first dialog with that row's Option.
        rows.getChildAt(0).findViewById(R.id.an_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogUtils.getInstance().showListDialog(activity, new ArrayList<>(List.of(new Option())), answer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        // Seven seconds of looper time lets any delayed task posted after Done run; the list must
        // still be exactly 0 then -1, so no dialog added a second answer later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(List.of(0, -1), answers);
    }

    @Test
    public void reloadShowsTheOkOfTheOpenLoadingDialogAndItClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog loading = DialogUtils.getInstance().showLoadingDialog(activity, "Cargando", null, false, null);
        // A second call with the fourth argument true must open no new dialog: the latest dialog
        // is still the first one, and that dialog's id_ok button then closes it.
        DialogUtils.getInstance().showLoadingDialog(activity, "Cargando", null, true, null);
        assertSame(loading, ShadowDialog.getLatestDialog());
        loading.findViewById(R.id.id_ok).performClick();
        assertFalse(loading.isShowing());
    }

    /** Each word of the text stands whole on a line, and every line fits the view. */
    private static void assertWhole(TextView view, String screen) {
        String text = view.getText().toString();
        Layout layout = view.getLayout();
        // Width left for text is the view width less total left and right padding, which also
        // covers compound drawables; a 300 px view with 16 px on each side leaves 268.
        int room = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        for (int line = 0; line < layout.getLineCount(); line++) {
            String shown = text.substring(layout.getLineStart(line), layout.getLineEnd(line));
            assertTrue(screen + ": " + shown, layout.getLineWidth(line) <= room);
            // Every line after the first must start right after a space, so no word was split;
            // breaking "Etxeberria" into "Etxe" and "berria" would leave 'e' before the second
            // line's start and fail here.
            assertTrue(screen + ": " + shown, line == 0 || text.charAt(layout.getLineStart(line) - 1) == ' ');
        }
        // The laid-out text must fit the view's height too, so no line is clipped at the bottom.
        assertTrue(screen + ": " + text, layout.getHeight() <= view.getHeight());
    }
}
