/*
 * Builds the settings screen from a list of MenuItem descriptions and writes each change to
 * AppPreferences as soon as the user makes it. onCreateView inflates the layout, looks up the
 * views, draws the logout icon and attaches listeners. It then calls loadSettings, which describes
 * each setting and passes the list to addSettingViews to build rows through SettingsViewFactory.
 * Every save helper writes one preference and then asks the modules fragment held by
 * ModulosActivity.instance to reconfigure its buttons. The toolbar buttons and the save button all
 * go through onClick, which may change the server address and restart the app at LoginActivity.
 */
package com.cylevel.desktop_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.LoginActivity;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.callback.DoneCallback;
import com.cylevel.desktop_android.callback.RefreshCallback;
import com.cylevel.desktop_android.callback.ValueCallback;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.model.MenuItem;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.SettingsViewFactory;

import java.util.ArrayList;

/**
 * Handles clicks for close, logout and save itself. The setting rows report changes through their
 * own callbacks.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * The root view from onCreateView. bindViews and the save branch of onClick look up children
     * in it, so it must be set before either runs.
     */
    private View view;

    private LinearLayout settingsContainer;
    private View closeButton;
    private TextView logoutButton;
    private Button saveButton;
    private ImageView iconView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening settings stops the current session through the shared ModulosActivity.instance
        // before any view exists. This requires that instance to be set already.
        ModulosActivity.instance.stopSession();
    }

    /**
     * Must run after view has been inflated, because every field is looked up from it.
     */
    private void bindViews() {
        settingsContainer = view.findViewById(R.id.as_container);
        closeButton = view.findViewById(R.id.tb_close);
        logoutButton = view.findViewById(R.id.tb_logout);
        saveButton = view.findViewById(R.id.as_save);
        iconView = view.findViewById(R.id.tb_icon_left);
    }

    private void setListeners() {
        closeButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        bindViews();

        // The logout icon is a black 16 dp FontAwesome sign-out glyph drawn with Iconics and
        // placed in the left toolbar image.
        IconicsDrawable logoutDrawable = new IconicsDrawable(getActivity())
                .icon(FontAwesome.Icon.faw_sign_out_alt)
                .size(IconicsSize.dp(16))
                .color(IconicsColor.colorInt(ContextCompat.getColor(getActivity(), R.color.md_black_1000)));
        iconView.setImageDrawable(logoutDrawable);

        // Listeners are attached after bindViews so the three buttons are already found.
        setListeners();
        // Rows are appended to settingsContainer, so this also depends on bindViews having run.
        loadSettings();
        return view;
    }

    private void showLogoutDialog() {
        // Confirming the dialog calls ApiClient.logout(false); nothing else happens here on either
        // answer.
        DialogUtils.getInstance().showIconDialog(getActivity(), getString(R.string.session_close), getString(R.string.confirm_close), "faw_user_times", new DoneCallback() {
            @Override
            public void onDone() {
                ApiClient.logout(false);
            }
        });
    }

    private void loadSettings() {
        // Crear los ajustes
        ArrayList<MenuItem> items = new ArrayList<>();

        // The first MenuItem argument is the row type that addSettingViews switches on: -1 header,
        // 1 switch, 2 text entry, 3 seek bar, 4 button, 5 text field.
        items.add(new MenuItem(-1, getString(R.string.tipos_fichaje)));

        // Each switch row starts from the stored boolean under its key and saves every toggle at
        // once under the same key; its onValue does nothing.
        items.add(new MenuItem(1, getString(R.string.fichaje_facial), getString(R.string.fichaje_facial_desc), AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_RECONOCIMIENTO_FACIAL"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("FICHAJE_RECONOCIMIENTO_FACIAL", isChecked);
            }
        }));

        items.add(new MenuItem(1, getString(R.string.identificate), getString(R.string.desc_identificate), AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_DNI"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("FICHAJE_DNI", isChecked);
            }
        }));

        items.add(new MenuItem(1, getString(R.string.fichar_qr), getString(R.string.desc_marcar_qr), AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_QR"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("FICHAJE_QR", isChecked);
            }
        }));

        items.add(new MenuItem(-1, getString(R.string.a_apariencia)));
        items.add(new MenuItem(1, getString(R.string.lock_tablet), getString(R.string.lock_tablet_desc), AppPreferences.getInstance(getActivity()).readBoolean("LOCK_TABLET_CONF"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("LOCK_TABLET_CONF", isChecked);
            }
        }));

        items.add(new MenuItem(1, getString(R.string.enhanced_detection), getString(R.string.enhanced_detection_desc), AppPreferences.getInstance(getActivity()).readBoolean("RECONOCIMIENTO_AVANZADO"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("RECONOCIMIENTO_AVANZADO", isChecked);
            }
        }));

        items.add(new MenuItem(1, getString(R.string.show_appointments), getString(R.string.show_appointments_desc), AppPreferences.getInstance(getActivity()).readBoolean("MOSTRAR_CITAS"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("MOSTRAR_CITAS", isChecked);
            }
        }));

        // Text that does not parse as a float is saved as 2.5; for example, "abc" stores 2.5 and
        // "4" stores 4.0. The exception is only printed.
        items.add(new MenuItem(2, getString(R.string.message_duration), getString(R.string.message_duration_desc), AppPreferences.getInstance(getActivity()).readFloat("DURACION_MENSAJES"), new ValueCallback() {
            @Override
            public void onValue(String value) {
                float seconds = 2.5f;

                try {
                    seconds = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                saveFloatSetting("DURACION_MENSAJES", seconds);
            }
            @Override
            public void onToggle(boolean isChecked) { }
        }));

        items.add(new MenuItem(1, getString(R.string.detect_sound), getString(R.string.detect_sound_desc), AppPreferences.getInstance(getActivity()).readBoolean("DETECT_SOUND"), new ValueCallback() {
            @Override
            public void onValue(String value) { }
            @Override
            public void onToggle(boolean isChecked) {
                saveBooleanSetting("DETECT_SOUND", isChecked);
            }
        }));

        // When DB_AUDIO is stored as an empty string, "60" is written back so the key holds a
        // value from then on. The stored text must parse as a float, because it sets the seek
        // bar's starting point.
        String dbAudio = "60";
        if(!AppPreferences.getInstance(getActivity()).readString("DB_AUDIO").isEmpty()) {
            dbAudio = AppPreferences.getInstance(getActivity()).readString("DB_AUDIO");
        }else{
            AppPreferences.getInstance(getActivity()).writeString("DB_AUDIO", dbAudio);
        }
        // The seek bar runs from 0 to 100. Changes are saved as the string the seek bar reports,
        // not converted to a float.
        items.add(new MenuItem(3, getString(R.string.db_audio), getString(R.string.db_audio_desc), 0.0f, 100.0f, Float.parseFloat(dbAudio), new ValueCallback() {

                @Override
                public void onValue(String value) {
                    saveStringSetting("DB_AUDIO", value);
                }
                @Override
                public void onToggle(boolean isChecked) {

                }
            })
        );

        items.add(new MenuItem(2, getString(R.string.timeout_title), getString(R.string.timeout_desc), AppPreferences.getInstance(getActivity()).readFloat("TIEMPO_ESPERA"), new ValueCallback() {
            @Override
            public void onValue(String value) {
                // Text that does not parse as a float is saved as 10.0 instead.
                float seconds = 10.0f;

                try {
                    seconds = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                saveFloatSetting("TIEMPO_ESPERA", seconds);
            }
            @Override
            public void onToggle(boolean isChecked) { }
        }));

        // The save branch of onClick reads the edited path back from the url field.
        items.add(new MenuItem(5, getString(R.string.conexion_path), getString(R.string.path_desc), AppPreferences.getInstance(getContext()).readString("URLCONEXION")));

        // The button row's onRefresh opens the KeypadFragment in Mode.ELIMINAR through
        // ModulosActivity.instance.
        items.add(new MenuItem(4, getString(R.string.advanced_settings), getString(R.string.advanced_settings_desc), new RefreshCallback() {
            @Override
            public void onRefresh() {
                ModulosActivity.instance.showKeyboardFragment(KeypadFragment.Mode.ELIMINAR, null);
            }
        }));

        addSettingViews(items);
    }

    /**
     * Maps each row type to a SettingsViewFactory builder and appends the result, so the list
     * order is the on-screen order. Types with no case are skipped.
     */
    private void addSettingViews(ArrayList<MenuItem> items) {
        try {
            for (MenuItem item : items) {
                switch (item.getId()) {
                    case -1:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildHeaderView(getActivity(), item.getTitle()));
                        break;
                    case 1:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildSwitchView(getActivity(), item));
                        break;
                    case 2:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildEditTextView(getActivity(), item));
                        break;
                    case 3:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildSeekBarView(getActivity(), item));
                        break;
                    case 4:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildButtonView(getActivity(), item));
                        break;
                    case 5:
                        settingsContainer.addView(SettingsViewFactory.getInstance().buildTextFieldView(getActivity(), item));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole loop: rows already added stay, later ones are dropped,
            // and the failure is only logged and printed.
            AppLogger.log("AjustesFragment", "ERROR: Context null");
            e.printStackTrace();
        }
    }

    /**
     * Every switch row comes here. The preference is written first, so configureButtons below sees
     * the new value.
     */
    private void saveBooleanSetting(String key, boolean val) {
        AppPreferences.getInstance(getActivity()).writeBoolean(key, val);

        // Finds the modules fragment by the name FRAGMENT_MODULOS. If it is absent, the value is
        // still saved but no buttons are refreshed.
        ModulosFragment ftmodulos = (ModulosFragment) ModulosActivity.instance.findFragment("FRAGMENT_MODULOS");
        if (ftmodulos != null)
        ftmodulos.configureButtons();
    }

    /**
     * Used by the two text-entry rows after their float parsing, then refreshes the modules
     * fragment if it is present.
     */
    private void saveFloatSetting(String key, float val) {
        AppPreferences.getInstance(getActivity()).writeFloat(key, val);

        ModulosFragment ftmodulos = (ModulosFragment) ModulosActivity.instance.findFragment("FRAGMENT_MODULOS");
        if (ftmodulos != null)
            ftmodulos.configureButtons();
    }

    /**
     * Used by the seek bar row, storing its value as text, then refreshes the modules fragment if
     * it is present.
     */
    private void saveStringSetting(String key, String val) {
        AppPreferences.getInstance(getActivity()).writeString(key, val);

        ModulosFragment ftmodulos = (ModulosFragment) ModulosActivity.instance.findFragment("FRAGMENT_MODULOS");
        if (ftmodulos != null)
            ftmodulos.configureButtons();
    }


    /**
     * onClick del fragmento ajustes
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Every click first asks ModulosActivity for all permissions. If that returns false, none
        // of logout, close or save runs.
        if (!ModulosActivity.instance.requestAllPermissions())
            return;

        switch (view.getId()) {
            case R.id.tb_logout:
                showLogoutDialog();
                break;
            case R.id.tb_close:
                // Close hands control back to ModulosActivity's camera fragment, passing 4.
                ModulosActivity.instance.showCameraFragment(4);
                break;
            case R.id.as_save:
                // The current company's settings are saved on every press, whether or not the
                // address changed.
                Company company = AppPreferences.getInstance(getActivity()).getCurrentCompany();
                AppPreferences.getInstance(getActivity()).saveCompanySettings(company);
                String path = ((EditText) this.view.findViewById(R.id.url)).getText().toString();

                //si el path es diferente al que hay volver a hacer un login, sino volver a ModulosAcitivity
                if(!AppPreferences.getInstance(getContext()).readString("URLCONEXION").equals(path) && (path.equals("https://appdev.clockin.example/") || path.equals("https://app.clockin.example/"))) {
                    // Order matters: the new address is stored, the old session is cleared and the
                    // client is pointed at the address before LoginActivity starts. The activity
                    // is finished last. An address that differs but matches neither allowed value
                    // is not stored.
                    AppPreferences.getInstance(getActivity()).writeString("URLCONEXION", path);
                    ApiClient.getInstance(getActivity()).clearSession();
                    ApiClient.getInstance(getActivity()).setBaseUrl(path);
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }else{
                    // An unchanged or unaccepted address leaves all connection settings as they
                    // were and just returns to the previous fragment.
                    ModulosActivity.instance.showPreviousFragment();
                }
                break;
            default:
                break;
        }
    }




}
