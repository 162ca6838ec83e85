/*
 * Drives the home screen, which shows a clock, a greeting, an optional quote and up to three
 * check-in buttons plus a registration view, all enabled or dimmed from stored preferences.
 * onCreateView inflates the layout, binds the views, configures the buttons, starts a one-second
 * clock timer and a thirty-second status timer, and posts a layout adjustment 100 ms later. Each
 * timer runs off the main thread and hands view changes to the UI thread. The status poll repaints
 * the three buttons and a status label based on whether a network request succeeds. Clicks first
 * pass permission and network checks on the shared ModulosActivity instance, which then opens the
 * camera or keypad screen for the clicked view.
 */
package com.cylevel.desktop_android.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.model.KeyValue;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.MessageConstants;
import com.cylevel.desktop_android.utils.ScreenUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own click listener, so every enabled button shares onClick, which picks the
 * action by view id.
 */
public class ModulosFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; every view lookup, including those from the timer callbacks, goes
     * through it.
     */
    private View rootView;

    private TextView citasText;

    /**
     * Filled by bindViews; configureButtons turns each one on or off by swapping its listener and
     * alpha.
     */
    private LinearLayout reconocimientoLayout;
    private LinearLayout qrLayout;
    private LinearLayout dniLayout;

    /**
     * Its visibility comes from MOSTRAR_ALTA_CONF, but it is enabled or disabled together with the
     * face recognition button.
     */
    private View altaConfView;

    /**
     * Both are cancelled in onDestroyView, and a cancelled Timer cannot be scheduled again, so
     * each onCreateView builds new ones.
     */
    private Timer clockTimer;
    private Timer statusTimer;

    /**
     * The two TextViews are looked up once and captured as final locals, so the repeating task
     * does not search the view tree each second.
     */
    private void startClock() {
        final TextView tvClock = rootView.findViewById(R.id.clock_hour);
        final TextView tvDate = rootView.findViewById(R.id.clock_date);

        // Runs on the Timer's own background thread, so view updates have to be posted with
        // runOnUiThread. The timer is cancelled when the view is destroyed.
        clockTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // If the fragment has been detached, this tick is skipped without throwing,
                    // and the timer keeps firing until it is cancelled.
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The time uses a 24-hour pattern, so a quarter past two in the
                            // afternoon shows as 14:15.
                            String dtTime = new SimpleDateFormat("HH:mm", new Locale("ES", "es")).format(new Date());
                            tvClock.setText(dtTime);

                            dtTime = new SimpleDateFormat("EEEE, d MMM yyyy", new Locale("ES", "es")).format(new Date());
                            // Spanish weekday names are lowercase, so only the first character is
                            // uppercased, turning "lunes, ..." into "Lunes, ...". The pattern
                            // always yields a non-empty string, so substring(0, 1) is safe.
                            dtTime = dtTime.substring(0, 1).toUpperCase() + dtTime.substring(1);
                            tvDate.setText(dtTime);
                        }
                    });

                } catch (Exception e) {
                    AppLogger.log("ModulosFragment", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        //schedule the timer, to wake up every 1 second
        clockTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * The status can end in three states: if the network is up and the request succeeds, the bars
     * are normal and the text is status_ok; with no network, the bars use the norecording drawable
     * and the text is status_lost; if the request throws, the bars are normal and the text is
     * status_problem.
     */
    private void startStatusPolling() {
        // pedimos el estado del servidor cada 30 segundos
        statusTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null) return;

                    if (AppUtils.getInstance().isNetworkAvailable(getActivity(), true)) {
                        StringBuilder result = new StringBuilder();
                        // This runs on the Timer thread, so the blocking request is allowed here.
                        // It must not be moved onto the main thread.
                        URL url = new URL("https://status.example/images/fichaje-tiempo-libre.jpg");
                        HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
                        // The read timeout is 1000 ms, so a server that stalls after connecting
                        // ends up in the catch block as status_problem.
                        httpClient.setReadTimeout(1000);
                        httpClient.setRequestMethod("GET");
                        // Caching is off so that each poll reaches the server instead of reusing
                        // an earlier response.
                        httpClient.setUseCaches(false);
                        httpClient.connect();

                        // HttpURLConnection throws from getInputStream on 4xx and 5xx responses,
                        // which routes HTTP errors to the problem state below.
                        BufferedReader rd = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
                        String line;
                        // The body is drained line by line. Only whether the reading completes
                        // decides which state is shown.
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                        }

                        rd.close();
                        System.out.println(url + "=> " + httpClient.getResponseCode());
                        httpClient.disconnect();

                        // The outcome is posted to the UI thread because views may only be touched
                        // there.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try {
                                    View viewStatus1 = rootView.findViewById(R.id.reconocimiento_layout);
                                    View viewStatus2 = rootView.findViewById(R.id.dni_layout);
                                    View viewStatus3 = rootView.findViewById(R.id.qr_layout);
                                    viewStatus1.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));
                                    viewStatus2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));
                                    viewStatus3.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));

                                    TextView tvStatus = rootView.findViewById(R.id.connection_status);
                                    tvStatus.setText(R.string.status_ok);
                                    tvStatus.setTextColor(Color.parseColor("#5FB8F0"));

                                } catch (Exception ae) {
                                    ae.printStackTrace();
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try {
                                    View viewStatus1 = rootView.findViewById(R.id.reconocimiento_layout);
                                    View viewStatus2 = rootView.findViewById(R.id.dni_layout);
                                    View viewStatus3 = rootView.findViewById(R.id.qr_layout);
                                    viewStatus1.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar_norecording));
                                    viewStatus2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar_norecording));
                                    viewStatus3.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar_norecording));

                                    TextView tvStatus = rootView.findViewById(R.id.connection_status);
                                    tvStatus.setText(R.string.status_lost);
                                    tvStatus.setTextColor(Color.parseColor("#EE3A09"));
                                } catch (Exception ae) {
                                    ae.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            try {
                                View viewStatus1 = rootView.findViewById(R.id.reconocimiento_layout);
                                View viewStatus2 = rootView.findViewById(R.id.dni_layout);
                                View viewStatus3 = rootView.findViewById(R.id.qr_layout);
                                viewStatus1.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));
                                viewStatus2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));
                                viewStatus3.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_bar));

                                TextView tvStatus = rootView.findViewById(R.id.connection_status);
                                tvStatus.setText(R.string.status_problem);
                                tvStatus.setTextColor(Color.parseColor("#FD885C"));
                            } catch (Exception ae) {
                                ae.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        // The first poll runs at once and the next ones every 30,000 ms. Timer.schedule uses a
        // fixed delay, so a slow request pushes the following poll later.
        statusTimer.schedule(timerTask, 0, 30 * 1000);
    }

    /**
     * Must run after rootView is inflated and before configureButtons, which dereferences every
     * field assigned here.
     */
    private void bindViews() {
        // obtenemos los elementos del layout
        reconocimientoLayout = rootView.findViewById(R.id.reconocimiento_layout);
        dniLayout = rootView.findViewById(R.id.dni_layout);
        qrLayout = rootView.findViewById(R.id.qr_layout);
        altaConfView = rootView.findViewById(R.id.alta_conf_view);
        citasText = rootView.findViewById(R.id.citas_text);
    }

    public static ModulosFragment newInstance() {
        return new ModulosFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_modulos, container, false);

        // mostramos el saludo seleccionado
        ((TextView) rootView.findViewById(R.id.greeting_message)).setText(MessageConstants.selectedGreeting);
        // cargamos los componentes visuales y los asignamos a nuestras variables
        bindViews();
        // configuramos los botones según la configuración guardada
        configureButtons();
        // iniciamos el reloj
        startClock();
        // iniciamos el contador para peticiones de estado
        startStatusPolling();

        // ajustamos el interfaz pasados 100 ms, cuando el layout ya tiene medidas
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adjustLayoutForOrientation();
            }
        }, 100);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops future runs, but a task already running still finishes. That is why
        // each callback checks getActivity() before using it.
        clockTimer.cancel();
        statusTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads MOSTRAR_CITAS and either shows a random quote or hides the quote view with GONE, so it
     * takes no space.
     */
    public void showRandomCita() {
        boolean mostrarCitas = AppPreferences.getInstance(getActivity()).readBoolean("MOSTRAR_CITAS");
        if (mostrarCitas) {
            if (ScreenUtils.isLargeScreen(getActivity())) {
                citasText.setTextSize(22f);
            }
            citasText.setVisibility(View.VISIBLE);

            Random rand = new Random();
            // nextInt returns a value from 0 to length minus 1, so an array of 10 quotes gives an
            // index from 0 to 9. An empty array would make nextInt throw.
            int citaId = rand.nextInt(MessageConstants.motivationalQuotes.length);
            citasText.setText(MessageConstants.motivationalQuotes[citaId]);
        } else {
            citasText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        // Clicks are dropped silently unless all permissions are granted and the network is
        // available. Only then is the current session stopped, before any screen is opened.
        if (!ModulosActivity.instance.requestAllPermissions())
            return;

        if (!AppUtils.getInstance().isNetworkAvailable(getActivity(), true))
            return;

        ModulosActivity.instance.stopSession();

        switch (view.getId()) {
            case R.id.reconocimiento_layout: {

                ModulosActivity.instance.showCameraFragment(1);
                break;
            }
            case R.id.dni_layout:
            {
                ModulosActivity.instance.showKeyboardFragment(KeypadFragment.Mode.FICHAJE, null);
                break;
            }
            case R.id.qr_layout:
            {
                ModulosActivity.instance.showCameraFragment(2);
                break;
            }
            case R.id.alta_conf_view:
            {
                // The busy flag is set and recording is stopped before the dialog opens. A null
                // answer leaves the screen as it is, while any other answer opens camera mode 4.
                DialogUtils.getInstance().setBusy(true);

                ModulosActivity.instance.stopRecording();

                DialogUtils.getInstance().showAcceptDialog(getActivity(), new PairConsumer() {
                    @Override
                    public void accept(KeyValue answer) {
                        // The dialog can outlive the fragment, so a detached fragment ignores the
                        // answer.
                        if (getActivity() == null) return;
                        if (answer == null) return;
                        ModulosActivity.instance.showCameraFragment(4);
                    }
                });

                break;
            }
        }
    }

    /**
     * A button is enabled by registering this fragment as its listener, which in Android also
     * makes the view clickable again, and by setting alpha to 1. It is disabled by removing the
     * listener, clearing clickable and dimming it to 0.3.
     */
    public void configureButtons() {
        boolean hasFaceRecognition = AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_RECONOCIMIENTO_FACIAL");
        boolean hasDni = AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_DNI");
        boolean hasQr = AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_QR");
        boolean altaConf = AppPreferences.getInstance(getActivity()).readBoolean("MOSTRAR_ALTA_CONF");

        // recogemos los datos de configuración necesarios
        ModulosActivity.thresholdDb = AppPreferences.getInstance(getActivity()).readString("DB_AUDIO");
        if (ModulosActivity.thresholdDb.isEmpty()) {
            ModulosActivity.thresholdDb = "50";
        }

        if (altaConf == true) {
            // INVISIBLE hides the view but keeps its space, so the rest of the layout does not
            // shift.
            altaConfView.setVisibility(View.INVISIBLE);
        } else {
            altaConfView.setVisibility(View.VISIBLE);
        }

        if (hasFaceRecognition == true) {
            reconocimientoLayout.setOnClickListener(ModulosFragment.this);
            reconocimientoLayout.setAlpha(1);

            altaConfView.setOnClickListener(this);
            altaConfView.setAlpha(1);

        } else {
            reconocimientoLayout.setOnClickListener(null);
            reconocimientoLayout.setClickable(false);
            reconocimientoLayout.setAlpha((float) 0.3);

            altaConfView.setOnClickListener(null);
            altaConfView.setClickable(false);
            altaConfView.setAlpha((float) (0.3));
        }

        if (hasDni == true) {
            dniLayout.setOnClickListener(ModulosFragment.this);
            dniLayout.setAlpha(1);
        } else {
            dniLayout.setOnClickListener(null);
            dniLayout.setClickable(false);
            dniLayout.setAlpha((float) 0.3);
        }

        if (hasQr == true) {
            qrLayout.setOnClickListener(ModulosFragment.this);
            qrLayout.setAlpha(1);

        } else {
            qrLayout.setOnClickListener(null);
            qrLayout.setClickable(false);
            qrLayout.setAlpha((float) 0.3);
        }
        // Running this last means every call to configureButtons also picks a new quote.
        showRandomCita();
    }

    // ajustamos el tamaño del layout en función de la orientación horizontal
    public void adjustLayoutForOrientation() {
        // `getActivity()` puede devolver nulo si el fragmento no está ya en la actividad
        if (getActivity()==null)
            return;

        try {
            View topLogPanel = rootView.findViewById(R.id.top_logo_panel);
            View centerButtons = rootView.findViewById(R.id.center_buttons);
            View bottomLogPanel = rootView.findViewById(R.id.bottom_log_panel);

            TextView btn_desc_1 = rootView.findViewById(R.id.btn_desc_1);
            TextView btn_desc_2 = rootView.findViewById(R.id.btn_desc_2);
            TextView btn_desc_3 = rootView.findViewById(R.id.btn_desc_3);

            // Large screens get 26sp button descriptions whatever the orientation.
            if (ScreenUtils.isLargeScreen(getActivity()))
            {
                // tenemos que hacer crecer los textos
                btn_desc_1.setTextSize(26f);
                btn_desc_2.setTextSize(26f);
                btn_desc_3.setTextSize(26f);

            }


            boolean isLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                // tenemos que achicar los márgenes laterales
                int margin = reconocimientoLayout.getWidth() / 5;

                // ajustamos los márgenes de los bloques
                LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams) topLogPanel.getLayoutParams();
                panelParams.setMargins(margin, 0, margin, 0);

                topLogPanel.setLayoutParams(panelParams);
                centerButtons.setLayoutParams(panelParams);
                bottomLogPanel.setLayoutParams(panelParams);

            }

            if (isLandscape) {

                // Only small screens in landscape hide the descriptions. In portrait, or on large
                // screens, their visibility is left as it is.
                if (!ScreenUtils.isLargeScreen(getActivity())) {
                    // ocultamos las descripciones de los botones
                    btn_desc_1.setVisibility(View.GONE);
                    btn_desc_2.setVisibility(View.GONE);
                    btn_desc_3.setVisibility(View.GONE);
                }
            }
        }
        catch( Exception ex)
        {
            // A failed cast or missing view is logged, and the layout keeps its XML sizes.
            AppLogger.log("ModulosFragment", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
