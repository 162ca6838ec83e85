/*
 * Builds one settings row per call: it inflates a layout, fills title and subtitle from a MenuItem
 * and wires the widgets back to the item's callback or handler. Values go out as strings through
 * onValue, toggles through onToggle, and button taps through the handler's onRefresh. Any
 * exception while building is logged and the method returns null, so callers must expect a null
 * view. getInstance creates one shared instance on first use.
 */
package com.cylevel.desktop_android.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.model.MenuItem;

import java.util.Locale;

/**
 * Creates the views for the settings menu items.
 */
public class SettingsViewFactory {

    private static SettingsViewFactory instance;

    public static SettingsViewFactory getInstance() {

        if (instance == null) {
            instance = new SettingsViewFactory();
        }
        return instance;
    }

    /**
     * The seek bar holds 100 minus the reported value. With scale 40, width 10 and height 90,
     * progress is set to 100 - (40 - 10) = 70 and max to 90 - 10 = 80, and the callback receives
     * "30".
     */
    public View buildSeekBarView(final Activity activity, final MenuItem item) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);

            itemView = inflater.inflate(R.layout.settings_item_seekbar, null);

            TextView titleField = itemView.findViewById(R.id.settings_title);
            TextView subtitleField = itemView.findViewById(R.id.settings_subtitle);
            final TextView value = itemView.findViewById(R.id.value);
            final SeekBar seekBar = itemView.findViewById(R.id.seekBar);
            TextView minLabel = itemView.findViewById(R.id.min);
            TextView maxLabel = itemView.findViewById(R.id.max);


            titleField.setText(item.getTitle());
            subtitleField.setText(item.getSubtitle());
            // This text shows only until the posted runnable replaces it with the raw progress.
            value.setText(String.valueOf((100.0f - item.getScale())));
            seekBar.setProgress(100 - (int)(item.scale - item.width));

            // setProgress ran while the default maximum was still in force, and setMax lowers the
            // progress if the new maximum is below it. For example, height 50 and width 10 give a
            // max of 40, so a progress of 70 becomes 40.
            seekBar.setMax((int)(item.height - item.width));


            final int progress = seekBar.getProgress();
            // Posting delays the first report and the label placement until the view is attached
            // and laid out, when the thumb bounds used by updateSeekLabel are known. The progress
            // captured above is used, not a later one.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    item.getCallback().onValue(Integer.toString(100 - progress));
                    updateSeekLabel(seekBar, value, progress);
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seek, int progress,
                                              boolean fromUser) {

                    // Reads the bar itself, which holds the same value as the progress argument.
                    // Every change, whether by the user or by code, is reported as 100 minus the
                    // progress.
                    int newProgress = seekBar.getProgress();
                    item.getCallback().onValue(Integer.toString(100 - newProgress));
                    updateSeekLabel(seekBar, value, newProgress);
                }

                public void onStartTrackingTouch(SeekBar seek) { }

                public void onStopTrackingTouch(SeekBar seek) { }

            });


        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }

    /**
     * For ids other than 1 the row still builds, but a click does nothing and no onToggle is sent
     * from this row.
     */
    public View buildSwitchView(final Activity activity, final MenuItem item) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout innerContent = null;

            itemView = inflater.inflate(R.layout.settings_item_tag, null);

            innerContent = itemView.findViewById(R.id.llSettingsItemInnerContent);
            TextView titleField = itemView.findViewById(R.id.settings_title);
            TextView subtitleField = itemView.findViewById(R.id.settings_subtitle);
            final Switch toggle = itemView.findViewById(R.id.swcFacebookSwitch);

            int id = item.getId();
            boolean activated = item.isEnabled();

            titleField.setText(item.getTitle());
            subtitleField.setText(item.getSubtitle());

            // Only the item with id 1 shows the switch
            if (id != 1) toggle.setVisibility(View.GONE);
            else {
                if (activated) {
                    // The initial state is set before the change listener is attached, so building
                    // the view does not fire onToggle.
                    toggle.setChecked(true);
                }
            }

            innerContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getId() == 1) {
                        // Changing the switch from code fires onCheckedChanged, so a tap on the
                        // row reaches onToggle the same way as a tap on the switch.
                        toggle.setChecked(!toggle.isChecked());
                    }
                }
            });

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.getCallback().onToggle(isChecked);
                }
            });

        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }

    public View buildEditTextView(final Activity activity, final MenuItem item) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout innerContent = null;

            itemView = inflater.inflate(R.layout.settings_item_editable, null);

            innerContent = itemView.findViewById(R.id.llSettingsItemInnerContent);
            TextView titleField = itemView.findViewById(R.id.settings_title);
            TextView subtitleField = itemView.findViewById(R.id.settings_subtitle);
            final EditText input = itemView.findViewById(R.id.etxValue);

            titleField.setText(item.getTitle());
            subtitleField.setText(item.getSubtitle());
            // The field starts as Float.toString of the scale, so 12.5f shows "12.5". The text is
            // set before any listener exists, so it is not reported.
            input.setText(String.format(Locale.getDefault(), Float.toString(item.getScale())));

            input.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                    // onKey fires for key down and key up before the EditText handles the key, so
                    // this can report the text as it was before the key took effect. Returning
                    // false lets the EditText still process the key.
                    item.getCallback().onValue(input.getText().toString());

                    return false;
                }
            });

            // A soft keyboard commits text without key events, so each change of the text is
            // reported too.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reports the full new text after each change, so one typed key can be
                    // reported by both listeners.
                    item.getCallback().onValue(s.toString());
                }
            });

        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }


    /**
     * Shows the item's URL in an editable field, but no listener is attached, so edits are not
     * passed back to the item.
     */
    public View buildTextFieldView(Activity activity, MenuItem item) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);

            itemView = inflater.inflate(R.layout.settings_item_url, null);

            TextView titleField = itemView.findViewById(R.id.settings_title);
            TextView subtitleField = itemView.findViewById(R.id.settings_subtitle);
            EditText url = itemView.findViewById(R.id.url);

            titleField.setText(item.getTitle());
            subtitleField.setText(item.getSubtitle());
            url.setText(item.getUrl());

        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }

    public View buildHeaderView(Activity activity, String title) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);

            itemView = inflater.inflate(R.layout.settings_item_header, null);

            TextView titleField = itemView.findViewById(R.id.settings_title);

            titleField.setText(title);

        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }

    /**
     * The button repeats the item's title, which the title label also shows, and each tap calls
     * the item handler's onRefresh.
     */
    public View buildButtonView(Activity activity, final MenuItem item) {

        View itemView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);

            itemView = inflater.inflate(R.layout.settings_item_button, null);

            TextView titleField = itemView.findViewById(R.id.settings_title);
            TextView subtitleField = itemView.findViewById(R.id.settings_subtitle);
            Button button = itemView.findViewById(R.id.button);

            titleField.setText(item.getTitle());
            subtitleField.setText(item.getSubtitle());
            button.setBackgroundColor(activity.getResources().getColor(R.color.DeepPurple));
            button.setText(item.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.getHandler().onRefresh();
                }
            });

        } catch (Exception e) {
            AppLogger.log("AjustesUtils", "ERROR: " + e);
            e.printStackTrace();
            return null;
        }
        return itemView;
    }

    /**
     * Shows the progress value on a label placed over the <code>SeekBar</code> thumb.
     *
     * @param progressSeek The seekBar component.
     * @param label      The label where the progress will be shown.
     * @param progressValue The progress value.
     */
    public void updateSeekLabel(SeekBar progressSeek, TextView label, int progressValue) {

        label.setText(String.format("%s", progressValue));
        // The seek bar's layout params must be LinearLayout.LayoutParams, or this cast throws and
        // the label is not placed.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressSeek.getLayoutParams();
        int  MULTIPLIER = 9;
        int correccion = 32;
        // The label's x is the thumb's left edge plus the bar's left margin plus 32 + 9 times (2
        // minus the digit count). That gives 41 for 5, 32 for 75 and 23 for 100, so shorter
        // numbers shift right.
        int missingDigits = 2 - String.valueOf(progressValue).length();
        correccion = correccion + MULTIPLIER * missingDigits;
        float progressxPosition = progressSeek.getThumb().getBounds().left + correccion + params.leftMargin;

        label.setX(progressxPosition);
    }
}
