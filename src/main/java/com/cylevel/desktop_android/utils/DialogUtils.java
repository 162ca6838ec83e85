/*
 * Builds and shows the app's modal dialogs over a given Activity and reports the user's answer
 * through callbacks. Many methods share one busy flag. They return without showing anything while
 * it is set, set it before building the dialog, and clear it from the dialog's dismiss listener or
 * their catch block, so guarded dialogs do not stack. Answers come back as KeyValue pairs,
 * DoneCallback signals or StatusListener calls. Several dialogs close themselves through a
 * CountDownTimer or a delayed Handler post. The option list, contract list and loading dialogs are
 * kept in fields so that their timers, row clicks and later calls reach the same dialog.
 */
package com.cylevel.desktop_android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.adapters.ButtonListAdapter;
import com.cylevel.desktop_android.adapters.ItemButtonAdapter;
import com.cylevel.desktop_android.callback.DoneCallback;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.callback.StatusListener;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.model.KeyValue;
import com.cylevel.desktop_android.model.Option;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Dialog state lives on the instance, not in statics. Callers that go through getInstance share
 * one busy flag and one set of list and loading dialogs, while an object made with the public
 * constructor has its own.
 */
public class DialogUtils
{
    /**
     * The open option-list dialog, kept in a field so the row click, the Done button and the timer
     * can all dismiss the same dialog. Each showListDialog call that gets past the busy check
     * replaces it.
     */
    private AlertDialog listDialog;
    /**
     * Countdown for the option list. Done and a row pick cancel it, so its onFinish does not send
     * a second, no-choice result after the user has answered.
     */
    private CountDownTimer listTimer;
    /**
     * The open contract-list dialog, shared by its row click and its timer in the same way as
     * listDialog.
     */
    private AlertDialog itemListDialog;
    /**
     * Countdown that picks the first contract. A row tap cancels it, so only one result reaches
     * the caller.
     */
    private CountDownTimer itemListTimer;
    /**
     * Last dialog built by showLoadingDialog. A later call with reload set reuses it while it is
     * still showing instead of opening another.
     */
    private AlertDialog progressDialog;
    /**
     * Guard for the guarded dialogs: while true they return at once. It is cleared by dismiss
     * listeners, by catch blocks, by dismissDialog, by setBusy and by the accept dialog's buttons.
     */
    private boolean busy;
    private static DialogUtils instance;

    /**
     * Creates the shared instance on the first call and hands back the same object on every later
     * call.
     */
    public static DialogUtils getInstance()
    {
        if (instance == null)
            instance = new DialogUtils();

        return instance;
    }

    public DialogUtils()
    {
        super();
        // Starts free so the first guarded dialog can open.
        busy = false;
    }

    public boolean getBusy()
    {
        return busy;
    }

    /**
     * Lets callers mark the guard by hand. Setting it true makes every guarded dialog refuse to
     * open until something clears it.
     */
    public void setBusy(boolean value)
    {
        busy = value;
    }

    // Mostrar icono de confirmación
    public void showIconDialog(Activity activity, String text, String button, String icon, DoneCallback callback)
    {
        // Shows a confirmation with an icon-font glyph named by icon and an OK label taken from
        // button. Only OK runs the callback, while Close and Cancel just dismiss. Recording is
        // paused while the dialog is open.
        try
        {
            // Another guarded dialog is open: return silently, without pausing recording and
            // without calling back.
            if (busy)
                return;

            // Set before anything is built, so a second call made while this one is still open is
            // refused.
            busy = true;

            // Parar grabación
            ModulosActivity.instance.stopRecording();

            LayoutInflater inflater = LayoutInflater.from(activity);

            // Inflated with no parent view because the AlertDialog hosts it through setView.
            View dialogLayout = inflater.inflate(R.layout.dialog_icon, null);

            TextView tvMessage = dialogLayout.findViewById(R.id.id_title);
            ImageView imgIcon = dialogLayout.findViewById(R.id.id_image);
            ImageView imgClose = dialogLayout.findViewById(R.id.id_close_image);
            MaterialButton btnOK = dialogLayout.findViewById(R.id.id_ok);
            MaterialButton btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            AlertDialog dialog = builder.create();

            tvMessage.setText(text);

            // Both glyphs take the same colour resource. The close cross is drawn at 40 dp and the
            // main icon at 80 dp.
            IconicsDrawable imgCross = new IconicsDrawable(activity, "faw_times");
            imgCross.size(IconicsSize.dp(40));
            imgCross.color(IconicsColor.colorInt(activity.getResources().getColor(R.color.goodbye_logo_color)));
            imgClose.setImageDrawable(imgCross);

            imgCross = new IconicsDrawable(activity, icon);
            imgCross.size(IconicsSize.dp(80));
            imgCross.color(IconicsColor.colorInt(activity.getResources().getColor(R.color.goodbye_logo_color)));
            imgIcon.setImageDrawable(imgCross);

            // Clic en Cerrar
            imgClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            });

            // Clic en Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            });

            // Clic en Ok
            btnOK.setText(button);
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // Only the OK path reports to the caller. Close, Cancel, back and an outside
                    // tap end the dialog silently.
                    callback.onDone();
                }
            });

            // Al cerrar se vuelve a iniciar la grabación
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Every way out ends here, including back and outside taps since the dialog is
                    // cancelable. That way busy is cleared and the recording paused above is
                    // resumed whichever path closed it.
                    busy = false;
                    ModulosActivity.instance.startRecording();
                }
            });

            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
        catch (Exception e)
        {
            // Frees the guard so that a failed build does not block every later guarded dialog.
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    // Dialogo para introducir el dni
    public void showTextPromptDialog(Activity activity, PairConsumer callback)
    {
        // Asks for an identity number and reports it through callback. OK sends KeyValue(0, typed
        // text) and Cancel sends null. It neither checks nor sets busy, and it ignores back and
        // outside taps, so one of the two buttons must close it.
        try
        {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_prompt, null);
            EditText etInput = dialogLayout.findViewById(R.id.id_edittext);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            etInput.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    // Do nothing
                }

                public void beforeTextChanged(CharSequence ss, int start, int count, int after)
                {
                    // Do nothing
                }

                public void onTextChanged(CharSequence ss, int start, int before, int count)
                {
                    // Reacts only when characters were added: more new characters than replaced
                    // ones. Deleting never triggers the check. For example, typing one digit gives
                    // before 0 and count 1.
                    if (before < count)
                    {
                        try
                        {
                            // Si el texto verificado es valido se informa en el campo y se cambia el foco
                            String dniLetter = AppUtils.getInstance().computeDniLetter(ss.toString());

                            // A non-null result replaces the field text, the focus moves to the
                            // next focusable view below if there is one, and the keyboard is
                            // hidden. A null result leaves the text as typed.
                            if (dniLetter != null)
                            {
                                etInput.setText(dniLetter);

                                if (etInput.focusSearch(View.FOCUS_DOWN) != null)
                                    etInput.focusSearch(View.FOCUS_DOWN).requestFocus();

                                AnimationHelper.getInstance().hideKeyboard(activity);
                            }
                        }
                        catch (Exception e)
                        {
                            // Errors from the check are only logged, so a bad entry never closes
                            // the prompt.
                            AppLogger.log("DialogUtils", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);

            AlertDialog dialog = builder.create();

            // Clic en el botón Ok
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // Key 0 marks a confirmed entry. The value is the field text at click time,
                    // which may be empty.
                    callback.accept(new KeyValue(0, etInput.getText().toString()));
                }
            });

            // Clic en el botón Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // null tells the caller the prompt was cancelled rather than confirmed with
                    // empty text.
                    callback.accept(null);
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            // Only logged, so the callback is never called when the prompt fails to open.
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }
    }

    // Dialogo para elegir opción
    public void showListDialog(Activity activity, ArrayList<Option> resultArray, PairConsumer callback)
    {
        // Shows the options from resultArray as buttons and reports one result through callback.
        // That is the picked row's KeyValue from ItemButtonAdapter, or KeyValue(-1, "-1") when
        // Done is pressed or about six seconds pass. Back and outside taps are ignored, so one of
        // these three paths closes it.
        try
        {
            if (busy)
                return;

            busy = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_list, null);

            // Recuperar los elementos gráficos del layout
            MaterialButton btnDone = dialogLayout.findViewById(R.id.btnDone);
            TextView tvMessage = dialogLayout.findViewById(R.id.tvMessage);
            RecyclerView rvItems = dialogLayout.findViewById(R.id.rvItems);

            // Puts a 40 dp exit glyph right of the label, 30 px from it. The label starts at 5
            // seconds to match what the first tick shows.
            btnDone.setCompoundDrawablePadding(30);
            IconicsDrawable imgDoneIcon = new IconicsDrawable(activity, "faw_sign_out_alt");
            imgDoneIcon.size(IconicsSize.dp(40));
            imgDoneIcon.color(IconicsColor.colorInt(activity.getResources().getColor(R.color.material_blue_600)));
            btnDone.setCompoundDrawablesWithIntrinsicBounds(null, null, imgDoneIcon, null);
            btnDone.setText(activity.getString(R.string.text_done, "5"));
            btnDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // -1 / "-1" is the no-choice value, sent both here and when the timer runs
                    // out. Done stops the timer, so it is sent once.
                    listTimer.cancel();
                    callback.accept(new KeyValue(-1, "-1"));

                    if (listDialog != null && listDialog.isShowing())
                        listDialog.dismiss();
                }
            });

            ItemButtonAdapter adapter = new ItemButtonAdapter(activity, resultArray, new PairConsumer()
            {
                @Override
                public void accept(KeyValue item)
                {
                    // A picked row stops the timer, so no no-choice value follows it.
                    listTimer.cancel();
                    // The adapter's item is passed through unchanged, so its key and value are
                    // whatever the adapter builds for that option.
                    callback.accept(item);

                    if (listDialog != null && listDialog.isShowing())
                        listDialog.dismiss();
                }
            });

            // A vertical linear layout stacks one button per option.
            rvItems.setLayoutManager(new LinearLayoutManager(activity));
            rvItems.setAdapter(adapter);

            tvMessage.setText(activity.getString(R.string.text_select_profile));

            // Mostrar el diálogo
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);
            // Stored in the field, replacing any earlier list dialog, so the Done, row and timer
            // listeners find this dialog when they run later.
            listDialog = builder.create();

            if (listDialog.getWindow() != null)
                listDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            listDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clears the guard however the list closes: row pick, Done or timeout.
                    busy = false;
                }
            });

            listDialog.show();

            // Timer que cierra el dialogo automáticamente pasados unos segundos
            listTimer = new CountDownTimer(6000, 1000)
            {
                public void onTick(long millisUntilFinished)
                {
                    btnDone.setText(activity.getString(R.string.text_done, String.valueOf(millisUntilFinished / 1000)));
                }

                public void onFinish()
                {
                    try
                    {
                        // A selection or Done stops this timer, so it ends only when nothing was
                        // chosen.
                        callback.accept(new KeyValue(-1, "-1"));

                        if (listDialog != null && listDialog.isShowing())
                            listDialog.dismiss();

                        // Runs after the dismiss call and acts on whatever dialog the field holds
                        // at that moment.
                        listDialog.setCancelable(true);
                    }
                    catch (Exception e)
                    {
                        // Errors from the caller's callback or from dismissal are logged here, so
                        // they do not escape the timer callback.
                        AppLogger.log("DialogUtils", e.getMessage());
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            // Clears the guard if building failed. The timer may not exist yet at that point, so
            // nothing else needs stopping.
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }
    }

    // Dialogo para mostrar información
    public void showInfoDialog(Activity activity, String text, DoneCallback callback)
    {
        // Shows text inside the text_message string template on a titleless plain Dialog with one
        // OK button, then runs the callback. Back and outside taps are ignored, and the Dialog is
        // not returned, so OK is the user's only way to close it.
        try
        {
            if (busy)
                return;

            busy = true;

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_message);

            TextView textView = dialog.findViewById(R.id.id_message);
            Button btnOK = dialog.findViewById(R.id.id_ok);

            // The text is passed as a format argument, so the template decides the wording around
            // it.
            textView.setText(activity.getString(R.string.text_message, text));

            // Clic en el botón Ok
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.onDone();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // The only place this dialog clears busy, since OK is its sole close path.
                    busy = false;
                }
            });

            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    // Mostrar mensaje bienvenida/despedida
    public void showStatusDialog(final Activity activity, final int status, final String user, final String message)
    {
        // Shows a card for user with message and icon, optionally adds a random quote, and closes
        // it after the time stored in preferences. status picks colour, glyph and quote list: 1
        // and 2 choose between two lists each by hour, while 3 and any other value show no quote.
        try
        {
            if (busy)
                return;

            busy = true;

            // Recuperar los tiempos de mostrar los mensajes
            final int time = (int) (AppPreferences.getInstance(activity).readFloat("DURACION_MENSAJES") * 1000);

            // Crear el dialog
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_message_quote);

            // Recuperar los elementos gráficos del layout
            TextView tvUser = dialog.findViewById(R.id.id_user);
            TextView tvMessage = dialog.findViewById(R.id.id_status);
            TextView tvQuotes = dialog.findViewById(R.id.id_message);
            ImageView imgIcon = dialog.findViewById(R.id.id_image);
            IconicsDrawable imgDrawable;
            int selectedColor = activity.getResources().getColor(R.color.welcome_logo_color);
            // Stays null for status 3 and the default case, which hides the quote view below.
            String[] quotes = null;

            imgDrawable = new IconicsDrawable(activity, "faw_sign_in_alt");
            imgDrawable.size(IconicsSize.dp(50));
            imgDrawable.color(IconicsColor.colorInt(selectedColor));

            tvUser.setText(user);

            // Mostrar mensaje según el tipo de acción
            switch (status)
            {
                case 1:
                    selectedColor = activity.getResources().getColor(R.color.welcome_logo_color);

                    quotes = MessageConstants.greetingsMorning;

                    // HOUR_OF_DAY above 14 means 15:00 to 23:59 switch to greetingsCheerful. Hours
                    // 0 to 14 keep greetingsMorning.
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 14)
                        quotes = MessageConstants.greetingsCheerful;

                    imgDrawable = new IconicsDrawable(activity, "faw_sign_in_alt");
                    imgDrawable.size(IconicsSize.dp(50));
                    imgDrawable.color(IconicsColor.colorInt(selectedColor));
                    tvMessage.setTextColor(selectedColor);
                    break;

                case 2:
                    selectedColor = activity.getResources().getColor(R.color.goodbye_logo_color);

                    quotes = MessageConstants.greetingsFriendly;

                    // Same hour split for status 2: greetingsEncouraging from 15:00,
                    // greetingsFriendly before.
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 14)
                        quotes = MessageConstants.greetingsEncouraging;

                    imgDrawable = new IconicsDrawable(activity, "faw_sign_out_alt");
                    imgDrawable.size(IconicsSize.dp(50));
                    imgDrawable.color(IconicsColor.colorInt(selectedColor));
                    tvMessage.setTextColor(selectedColor);
                    break;

                // Status 3 uses the welcome colour with the exit glyph and leaves quotes null.
                case 3:
                    selectedColor = activity.getResources().getColor(R.color.welcome_logo_color);

                    imgDrawable = new IconicsDrawable(activity, "faw_sign_out_alt");
                    imgDrawable.size(IconicsSize.dp(50));
                    imgDrawable.color(IconicsColor.colorInt(selectedColor));
                    tvMessage.setTextColor(selectedColor);
                    break;

                // Any other status, including 0 or negative values, gets the finish colour and a
                // pause glyph.
                default:
                    selectedColor = activity.getResources().getColor(R.color.finish_logo_color);

                    imgDrawable = new IconicsDrawable(activity, "faw_pause");
                    imgDrawable.size(IconicsSize.dp(50));
                    imgDrawable.color(IconicsColor.colorInt(selectedColor));
                    tvMessage.setTextColor(selectedColor);
                    break;
            }

            // Rellenar campos
            tvMessage.setText(message);

            // A quote appears only if the status chose a list and MOSTRAR_CITAS is on.
            // nextInt(length) yields 0 to length-1, so any entry can come up. Otherwise the view
            // is set GONE and takes no space.
            if (quotes != null && AppPreferences.getInstance(activity).readBoolean("MOSTRAR_CITAS"))
                tvQuotes.setText(quotes[new Random().nextInt(quotes.length)]);
            else
                tvQuotes.setVisibility(View.GONE);

            imgIcon.setImageDrawable(imgDrawable);

            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    busy = false;
                }
            });

            dialog.show();

            // Esperar unos segundos antes de cerrarlo
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }, time);
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    // Dialogo para mostrar un mensaje, se cierra automáticamente
    public AlertDialog showTimedMessage(Activity activity, String title, String message, String detail, final int duration)
    {
        // Stays null when busy refuses the call or building fails before create, and that null is
        // what the caller receives.
        AlertDialog dialog = null;

        // Shows title, message and optional detail with both buttons hidden. The dialog closes
        // after duration ms, or sooner by back or an outside tap since it is cancelable. It is
        // returned so the caller can close it earlier, for example with dismissDialog.
        try
        {
            if (busy)
                return null;

            busy = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_confirm_dialog, null);
            TextView tvTitle = dialogLayout.findViewById(R.id.id_title);
            TextView tvMessage = dialogLayout.findViewById(R.id.id_message);
            TextView tvDetailDescription = dialogLayout.findViewById(R.id.id_warning);
            TextView tvDetail = dialogLayout.findViewById(R.id.id_detail);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            tvTitle.setText(title);
            tvMessage.setText(message);

            // Mostrar información extra
            if (detail != null)
            {
                tvDetailDescription.setVisibility(View.VISIBLE);
                tvDetail.setVisibility(View.VISIBLE);
                tvDetail.setText(detail);
            }

            // With no buttons, the delayed post, back and an outside tap are the only ways to
            // close it.
            btnOK.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(dialogLayout);

            dialog = builder.create();

            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    busy = false;
                }
            });

            dialog.show();

            // Esperar unos segundos antes de cerrarlo
            final AlertDialog alertDialog = dialog;

            // duration is in milliseconds, as Handler.postDelayed expects. For example, 3000
            // closes the dialog about three seconds after show.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                }
            }, duration);
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }

        return dialog;
    }

    // Dialogo para mostrar aceptar
    public void showConfirmDialog(Activity activity, DoneCallback callback)
    {
        // Shows the fixed OK/Cancel layout. OK closes it and runs the callback, while Cancel only
        // closes it. Back and outside taps are ignored, so one button must be pressed.
        try
        {
            if (busy)
                return;

            busy = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_ok_or_cancel, null);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);
            AlertDialog dialog = builder.create();

            // Clic en el botón Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            });

            // Clic en el botón Aceptar
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.onDone();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    busy = false;
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    // Dialogo para mostrar la opción de confirmar
    public void showCustomConfirmDialog(Activity activity, String title, String message, String detail, String buttonOK, String buttonCancel, DoneCallback callback)
    {
        // Shows a confirm dialog whose texts are all optional. A null title or message hides that
        // view, and a null detail leaves the detail views as the layout sets them. OK closes the
        // dialog and runs callback when one is given. Cancel, back, an outside tap or the
        // five-minute timer only close it.
        try
        {
            if (busy)
                return;

            busy = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_confirm_dialog, null);
            TextView tvTitle = dialogLayout.findViewById(R.id.id_title);
            TextView tvMessage = dialogLayout.findViewById(R.id.id_message);
            TextView tvDetailDescription = dialogLayout.findViewById(R.id.id_warning);
            TextView tvDetail = dialogLayout.findViewById(R.id.id_detail);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            tvTitle.setVisibility(View.GONE);

            if (title != null)
            {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }

            tvMessage.setVisibility(View.GONE);

            if (message != null)
            {
                tvMessage.setText(message);
                tvMessage.setVisibility(View.VISIBLE);
            }

            // Mostrar información extra
            if (detail != null)
            {
                tvDetailDescription.setVisibility(View.VISIBLE);
                tvDetail.setVisibility(View.VISIBLE);
                tvDetail.setText(detail);
            }

            // Button labels follow one rule: null keeps the default OK or Cancel string, an empty
            // string hides the button, and anything else becomes the label. For example, buttonOK
            // "Send" with buttonCancel "" leaves a single Send button.
            btnOK.setText(activity.getString(R.string.text_ok));

            if (buttonOK != null)
            {
                if (buttonOK.equals(""))
                    btnOK.setVisibility(View.GONE);
                else
                    btnOK.setText(buttonOK);
            }

            btnCancel.setText(activity.getString(R.string.text_cancel));

            if (buttonCancel != null)
            {
                if (buttonCancel.equals(""))
                    btnCancel.setVisibility(View.GONE);
                else
                    btnCancel.setText(buttonCancel);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            final AlertDialog dialog = builder.create();

            // Clic en el botón Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            });

            // Clic en el botón Aceptar
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // callback may be null here, unlike in the other confirm dialogs, for callers
                    // that only want to show a message.
                    if (callback != null)
                        callback.onDone();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    busy = false;
                }
            });

            // Esperar unos minutos antes de cerrarlo
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }, 5 * 60 * 1000);

            dialog.show();
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    // Dialogo para preguntar si aceptar/cancelar
    public void showAcceptDialog(final Activity activity, PairConsumer callback)
    {
        // Asks to accept or cancel. OK sends KeyValue(0, "Aceptar") and Cancel sends null. It
        // neither checks nor sets busy and has no dismiss listener. Each button instead clears
        // busy after calling back. Back and outside taps are ignored.
        try
        {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_accept, null);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);

            final AlertDialog dialog = builder.create();

            // Clic en el botón Ok
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.accept(new KeyValue(0, "Aceptar"));

                    busy = false;
                }
            });

            // Clic en el botón Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.accept(null);

                    busy = false;
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }
    }

    // Dialogo para introducir un texto
    public void showInputDialog(Activity activity, StatusListener callback)
    {
        // Asks for free text in the dialog_prompt_check layout. OK passes the typed text, possibly
        // empty, to onMessage. Cancel calls onReady with no value. It ignores back and outside
        // taps and does not touch busy.
        try
        {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_prompt_check, null);
            EditText etInput = dialogLayout.findViewById(R.id.id_edittext);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);
            Button btnCancel = dialogLayout.findViewById(R.id.id_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);

            final AlertDialog dialog = builder.create();

            // Clic en el botón Ok
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.onMessage(etInput.getText().toString());
                }
            });

            // Clic en el botón Cancelar
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnimationHelper.getInstance().hideKeyboard(activity);

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    callback.onReady();
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }
    }

    // Dialogo para elegir opción
    public void showItemListDialog(Activity activity, ArrayList<Contract> resultArray, PairConsumer callback)
    {
        // Lists the contracts in resultArray as buttons. A tap reports that row's KeyValue from
        // ButtonListAdapter, and with no tap within about six seconds the first contract is
        // chosen. Done is hidden, so there is no no-choice result. The timer reads element 0 on
        // every tick, so the list must hold at least one contract.
        try
        {
            if (busy)
                return;

            busy = true;

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_list, null);

            // Recuperar los elementos gráficos del layout
            Button btnDone = dialogLayout.findViewById(R.id.btnDone);
            TextView tvMessage = dialogLayout.findViewById(R.id.tvMessage);
            RecyclerView rvItems = dialogLayout.findViewById(R.id.rvItems);

            // Hidden because this list always ends in a contract choice, by tap or by timeout.
            btnDone.setVisibility(View.GONE);

            final ButtonListAdapter adapter = new ButtonListAdapter(activity, resultArray, new PairConsumer()
            {
                @Override
                public void accept(KeyValue item)
                {
                    // A picked row stops the timer, so it does not pick the first contract too.
                    itemListTimer.cancel();
                    callback.accept(item);

                    if (itemListDialog != null && itemListDialog.isShowing())
                        itemListDialog.dismiss();
                }
            });

            rvItems.setLayoutManager(new LinearLayoutManager(activity));
            rvItems.setAdapter(adapter);

            tvMessage.setText(activity.getString(R.string.text_select_contract));

            // Mostrar el diálogo
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogLayout);
            // Stored in the field, replacing any earlier contract dialog, so the row listener and
            // the timer dismiss this one.
            itemListDialog = builder.create();

            if (itemListDialog.getWindow() != null)
                itemListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            itemListDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clears the guard whether a row tap or the timeout closed the list.
                    busy = false;
                }
            });

            itemListDialog.show();

            // Timer que selecciona el primer elemento pasados unos segundos
            itemListTimer = new CountDownTimer(6000, 1000)
            {
                // Each second, the first row's button shows that contract's company name and the
                // whole seconds left, so the user sees what the timeout will pick. The row view
                // comes from the layout manager, so row 0 must be laid out.
                public void onTick(long millisUntilFinished)
                {
                    Button buttonView = rvItems.getLayoutManager().findViewByPosition(0).findViewById(R.id.an_button);
                    buttonView.setText(activity.getString(R.string.text_select_contract_confirm, resultArray.get(0).getCompanyName(), String.valueOf(millisUntilFinished / 1000)));
                }

                public void onFinish()
                {
                    try
                    {
                        // Timeout result: key and value are both the first contract's id, the
                        // value as text. For example, id 42 gives KeyValue(42, "42").
                        callback.accept(new KeyValue(resultArray.get(0).getContractId(), String.valueOf(resultArray.get(0).getContractId())));

                        if (itemListDialog != null && itemListDialog.isShowing())
                            itemListDialog.dismiss();

                        itemListDialog.setCancelable(true);
                    }
                    catch (Exception e)
                    {
                        // A failure while picking the default is logged, and the caller gets no
                        // result.
                        AppLogger.log("DialogUtils", e.getMessage());
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }
    }

    // Dialogo para avisar que se está procesando lo solicitado, que puede cerrarse y llama a una función al pulsar Aceptar
    public AlertDialog showLoadingDialog(Activity activity, String title, String message, boolean reload, DoneCallback callback)
    {
        // Shows a title, message, spinner and OK button. The dialog is returned so the caller can
        // close it or call again with reload to swap the spinner for OK. It does not check busy,
        // but its dismissal clears it.
        try
        {
            // With reload set, an already-open loading dialog has its spinner swapped for the OK
            // button and is returned; no new dialog is stacked on it.
            if (progressDialog != null && progressDialog.isShowing() && reload)
            {
                ProgressBar pbLoading = progressDialog.findViewById(R.id.id_progress);
                Button btnOK = progressDialog.findViewById(R.id.id_ok);
                pbLoading.setVisibility(View.GONE);
                btnOK.setVisibility(View.VISIBLE);
                return progressDialog;
            }

            // Otherwise a new dialog is built. It replaces the field, so later reload calls act on
            // the newest one.
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogLayout = inflater.inflate(R.layout.dialog_loading, null);
            TextView tvTitle = dialogLayout.findViewById(R.id.id_title);
            TextView tvMessage = dialogLayout.findViewById(R.id.id_message);
            Button btnOK = dialogLayout.findViewById(R.id.id_ok);

            // A null title or message hides that view instead of showing empty text.
            tvTitle.setVisibility(View.GONE);

            if (title != null)
            {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }

            tvMessage.setVisibility(View.GONE);

            if (message != null)
            {
                tvMessage.setText(message);
                tvMessage.setVisibility(View.VISIBLE);
            }

            // The OK label is reset to text_ok. Its starting visibility comes from the layout, and
            // the reload path shows it.
            btnOK.setText(activity.getString(R.string.text_ok));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Cancelable, so back or an outside tap also closes it. That fires the dismiss
            // listener but not the callback.
            builder.setCancelable(true);
            builder.setView(dialogLayout);
            progressDialog = builder.create();

            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the field at click time, dismisses that dialog, then runs the optional
                    // callback.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (callback != null)
                        callback.onDone();
                }
            });

            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    busy = false;
                }
            });

            progressDialog.show();
        }
        catch (Exception e)
        {
            busy = false;
            AppLogger.log("DialogUtils", "ERROR: " + e);
        }

        // Returns the field. On a build error the caller gets whatever dialog the field held
        // before, or null.
        return progressDialog;
    }

    // Mostrar la versión actual
    public void showVersionDialog(Activity activity)
    {
        // Shows the app version from AppUtils in the text_version template. Done, back and an
        // outside tap all close it, and every close clears busy. It has no try/catch, so an
        // exception while building reaches the caller.
        if (busy)
            return;

        busy = true;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dialog_version, null);
        TextView tvMessage = dialogLayout.findViewById(R.id.id_version);
        Button btnOK = dialogLayout.findViewById(R.id.id_done);

        tvMessage.setText(activity.getString(R.string.text_version, AppUtils.getInstance().getVersionName(activity)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();

        // Clic en el botón Ok
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    // Para poder cerrar dialogos desde fuera
    public void dismissDialog(AlertDialog dialog)
    {
        // Frees the guard first, even for a null or already closed dialog, so a caller can use
        // this to reset busy. A showing dialog is dismissed, which also runs its own dismiss
        // listener.
        busy = false;

        if (dialog == null)
            return;

        if (dialog.isShowing())
            dialog.dismiss();
    }
}
