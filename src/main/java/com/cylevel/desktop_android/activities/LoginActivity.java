/*
 * Signs a user in and hands off to the module screen with one chosen company. onCreate binds
 * views, wires listeners and then calls restoreSession, which either replays stored credentials or
 * shows the form; attemptLogin checks the form and clears the old session before calling login.
 * login requests a token, and its response is parsed into contracts, filtered, stored and then
 * narrowed to one company: the one kept in preferences, the only contract, or the spinner choice.
 * selectCompany persists that company and opens the next activity, finishing this one. The
 * listeners and response callbacks share the static instance, the companies list and the autoLogin
 * flag.
 */
package com.cylevel.desktop_android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylevel.desktop_android.AppFlags;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.utils.ActivityHelper;
import com.cylevel.desktop_android.utils.AnimationHelper;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.ScreenUtils;
import com.cylevel.desktop_android.utils.SecureStorage;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LoginActivity
        extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Set in onCreate and used as the Context inside callbacks; the response handlers do nothing
     * while it is null.
     */
    public static LoginActivity instance;

    private String companyName;
    /**
     * True when the login replays stored credentials. It suppresses the loading layer and is
     * passed on to the next screen; attemptLogin resets it to false.
     */
    private boolean autoLogin;

    private FrameLayout overlayLayout;
    private LinearLayout loginLayout;
    private LinearLayout companyLayout;

    private MaterialButton loginButton;
    private MaterialButton companyButton;

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Starts true so an untouched form is rejected; both text watchers recompute it on every edit.
     */
    private boolean formIncomplete = true;
    private Spinner companySpinner;

    private ActivityHelper loadingIndicator;
    /**
     * Filled from the login response after filtering; spinner positions index directly into this
     * list.
     */
    private ArrayList<Contract> companies;

    // region Lifecycle callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        instance = this;
        loadingIndicator = new ActivityHelper(LoginActivity.this);
        loadingIndicator.teardownLayout();

        // When the launching intent carries this flag as true, a confirm dialog shows the
        // session_expired text before the rest of startup runs.
        boolean sessionExpired = getIntent().getBooleanExtra("sesionCaducada", false);

        if (sessionExpired) {
            DialogUtils.getInstance().showCustomConfirmDialog(
                    this,
                    getString(R.string.session_expired),
                    getString(R.string.accept),
                    null,
                    "",
                    getString(R.string.cancel),
                    null);
        }

        ScreenUtils.resetStatusBarColor(this);

        if (AppFlags.DEBUG)
            ScreenUtils.setStatusBarRed(this);

        // Firebase and Crashlytics start only outside DEBUG; any exception is logged so the login
        // screen still opens.
        try {
            if (!AppFlags.DEBUG) {
                FirebaseApp.initializeApp(LoginActivity.this);
                Fabric.with(LoginActivity.this, new Crashlytics());
            }
        } catch (Exception ex) {
            AppLogger.log("LoginActivity", ex.getMessage());
            ex.printStackTrace();
        }

        // bindViews must run first because the other two dereference the view fields;
        // restoreSession goes last since it may start a login at once.
        bindViews();
        setupListeners();
        restoreSession();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors the teardownLayout call made on the same helper in onCreate.
        loadingIndicator.setupLayout();
    }

    // endregion Lifecycle callbacks

    @Override
    public void onClick(View view) {
        // The overlay tap only hides the keyboard; the choice button resolves the spinner
        // selection into a company.
        switch (view.getId()) {
            case R.id.progressLayout:
                AnimationHelper.getInstance().hideKeyboard(instance);
                break;

            case R.id.loginButton:
                attemptLogin();
                break;

            case R.id.choiceButton:
                // This relies on fillCompanySpinner adding names in the same order as companies,
                // so spinner position i maps to companies.get(i).
                selectCompany(toCompany(companies.get(companySpinner.getSelectedItemPosition())));
                break;
        }
    }

    // region Startup

    private void setupListeners() {
        overlayLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        companyButton.setOnClickListener(this);

        // In DEBUG builds a long press fills the username with a fixed test address and consumes
        // the event.
        if (AppFlags.DEBUG) {
            loginButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    usernameField.setText("mostrador@empresa.example");
                    return true;
                }
            });
        }

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                try {
                    // The username counts as empty even when it holds only spaces, while the
                    // password here counts only when it has no characters; the password watcher
                    // applies the opposite trimming.
                    formIncomplete = (s.toString().trim().isEmpty() || passwordField.getText().toString().isEmpty());

                    // before < count holds only when the edit inserted more characters than it
                    // removed, as with typing or pasting, so deletions never call
                    // computeDniLetter.
                    if (before < count) {
                        String dniWithLetter = AppUtils.getInstance().computeDniLetter(s.toString());

                        // A non-null result replaces the typed text and moves focus to the next
                        // view below. setText fires this watcher again on the new text.
                        if (dniWithLetter != null) {
                            usernameField.setText(dniWithLetter);
                            usernameField.focusSearch(View.FOCUS_DOWN).requestFocus();
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.log("LoginActivity", ex.getMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Same completeness rule seen from the password side: the password is trimmed and
                // the username is checked raw.
                formIncomplete = (s.toString().trim().isEmpty() || usernameField.getText().toString().isEmpty());
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action takes the same path as the login button; returning
                // false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }

                return false;
            }
        });
    }

    private void restoreSession() {
        // A stored session drives an automatic login with the saved values; without one, the form
        // is shown for manual entry.
        autoLogin = SecureStorage.getInstance().hasSession(instance);

        if (autoLogin) {
            String username = SecureStorage.getInstance().getValue(instance, "USUARIO");
            String password = SecureStorage.getInstance().getValue(instance, "PASSWORD");

            // Filling the fields fires both watchers, so formIncomplete matches the stored values
            // before login starts.
            usernameField.setText(username);
            passwordField.setText(password);

            login(username, password);
        } else {
            loadingIndicator.refreshLayout();
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        overlayLayout = (findViewById(R.id.progressLayout));
        companyLayout = (findViewById(R.id.spinnerLayout));

        loginLayout = findViewById(R.id.loginLayout);
        loginButton = findViewById(R.id.loginButton);
        companyButton = findViewById(R.id.choiceButton);

        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        companySpinner = findViewById(R.id.spinner);

        // The company picker stays hidden until a login returns more than one company.
        companyLayout.setVisibility(View.GONE);
    }

    // endregion Startup

    private void attemptLogin() {
        if (formIncomplete) {
            Toast.makeText(instance, getString(R.string.login_uncomplete), Toast.LENGTH_SHORT).show();

            return;
        }

        // Only a manual login clears the previous session. The stored-credentials path calls login
        // directly. A manual login is not automatic, even after a failed stored-credentials one.
        ApiClient.getInstance(instance).clearSession();
        autoLogin = false;
        login(usernameField.getText().toString().trim(), passwordField.getText().toString().trim());
    }

    private void login(final String username, final String password) {
        // Without a network the form is expanded again and no request is sent.
        if (!AppUtils.getInstance().isNetworkAvailable(this, true)) {
            AnimationHelper.getInstance().expand(loginLayout, 0);
            return;
        } else {
            AnimationHelper.getInstance().collapse(loginLayout);

            // Automatic logins run without the loading layer; manual ones show it until a response
            // arrives.
            if (!autoLogin)
                setLoading(true);
        }

        ApiClient.getInstance(this).requestToken(
                username,
                password,
                new ResponseListener() {
                    @Override
                    public void onBinaryResponse(final int code, final String body, final byte[] raw) {
                        // Handling is skipped when no activity is registered in instance;
                        // otherwise it is posted to the UI thread because it touches views and
                        // shows toasts.
                        if (instance == null) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    setLoading(false);

                                    // Log the response
                                    JSONArray json = new JSONArray(body);
                                    AppLogger.log("LoginActivity", json.toString());

                                    // Parse the raw data into a list of companies
                                    companies = new Gson().fromJson(
                                            json.toString(),
                                            new TypeToken<List<Contract>>() {
                                            }.getType());
                                    // After filtering, only contracts that are responsible or have
                                    // at least one delegation remain.
                                    companies = filterCompanies(companies);

                                    // An empty list after filtering is reported as code -2, the
                                    // "no companies" message.
                                    if (!companies.isEmpty()) {
                                        saveCollections(companies);

                                        if (companies.size() == 0) {
                                            Toast.makeText(instance, getString(R.string.login_error_1), Toast.LENGTH_SHORT).show();
                                        } else {
                                            saveCredentials(username, password);

                                            // A company kept in preferences takes priority over
                                            // any new choice, so the user is not asked again.
                                            boolean hasCachedCompany = (AppPreferences.getInstance(instance).getCurrentCompany() != null);

                                            if (!hasCachedCompany) {
                                                // With two or more contracts the user picks one from
                                                // the spinner and the flow continues in onClick;
                                                // with exactly one it is selected at once.
                                                if (companies.size() > 1) {
                                                    fillCompanySpinner();
                                                    AnimationHelper.getInstance().expand(companyLayout, 0);
                                                } else {
                                                    selectCompany(toCompany(companies.get(0)));
                                                }
                                            } else {
                                                // A company is still stored from a previous session:
                                                // resume the session with it
                                                Company company = AppPreferences.getInstance(instance).getCurrentCompany();

                                                // A group of zero or less means no group was stored.
                                                // For example, a stored company with id 12 and group
                                                // 0 takes the group of the contract whose id is 12;
                                                // if no contract matches, the group stays 0.
                                                if (company.getGroup() <= 0) {
                                                    // No group data is stored: search the login data
                                                    // for the company to properly bind its group.

                                                    boolean companyFound = false;

                                                    for (int i = 0; (i < companies.size()) && (!companyFound); i++) {
                                                        if (companies.get(i).getCompanyId() == company.getCompanyId()) {
                                                            company.setGroup(companies.get(i).getCompanyGroup());
                                                            companyFound = true;
                                                        }
                                                    }
                                                }

                                                selectCompany(company);
                                            }
                                        }
                                    } else {
                                        // There are no companies to be shown
                                        onLoginError(-2);
                                    }
                                } catch (Exception ex) {
                                    // Any failure while handling the response brings back the form
                                    // with the loader hidden, so the user can retry.
                                    AppLogger.log("LoginActivity", ex.getMessage());
                                    instance.setLoading(false);

                                    loginLayout.setVisibility(View.VISIBLE);
                                    AnimationHelper.getInstance().expand(loginLayout, 0);

                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onTextResponse(final int code, String key, String message) {
                        if (instance == null) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Text responses are always treated as failures and routed through
                                // onLoginError with the server code.
                                onLoginError(code);
                            }
                        });
                    }
                });
    }

    // region User notifications

    private void onLoginError(int code) {
        try {
            // -2 marks an empty list after filtering (raised in this class) and gets a long toast;
            // -1 and every other code get their own short messages.
            switch (code) {
                case -2:
                    Toast.makeText(instance, getString(R.string.login_error_4), Toast.LENGTH_LONG).show();
                    break;

                case -1:
                    Toast.makeText(instance, getString(R.string.login_error_3), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(instance, getString(R.string.login_error_1), Toast.LENGTH_SHORT).show();
                    break;
            }

            instance.setLoading(false);
        } catch (Exception ex) {
            AppLogger.log("LoginActivity", ex.getMessage());
            ex.printStackTrace();
        }

        // Runs whether or not the toast succeeded, so the form always returns after an error.
        loginLayout.setVisibility(View.VISIBLE);
        AnimationHelper.getInstance().expand(loginLayout, 0);
        setLoading(false);
    }

    private void fillCompanySpinner() {
        // Names are added in companies order, which is what lets onClick map a spinner position
        // back to a contract.
        ArrayList<String> items = new ArrayList<>();

        for (Contract model : companies) {
            items.add(model.getCompanyName());
        }

        String[] results = new String[items.size()];
        results = items.toArray(results);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                instance,
                R.layout.spinner_centered_item,
                results);

        arrayAdapter.setDropDownViewResource(R.layout.spinner_centered_item_off);
        companySpinner.setAdapter(arrayAdapter);
    }

    // endregion User notifications

    private void selectCompany(final Company company) {
        // Company settings are applied and saved before the next screen starts, and this activity
        // then finishes.
        AppPreferences.getInstance(instance).restoreCompanySettings(company);

        saveSession(company);
        saveCollection(company);

        // companyName is read by openModules and sent as the next screen's extra.
        companyName = company.getCompanyName();

        openModules();
    }

    // region Utils

    private Company toCompany(final Contract contract) {
        // Copies only id, name and group from the contract; other contract data is not carried
        // over.
        Company company = new Company();

        company.setCompanyId(contract.getCompanyId());
        company.setCompanyName(contract.getCompanyName());
        company.setGroup(contract.getCompanyGroup());

        return company;
    }

    /**
     * A responsible contract writes Empresa_<id> and stops the loop; a non-responsible one writes
     * Delegacion_<first delegation id>, which later contracts overwrite. For example, [delegation
     * 7, responsible 3] ends as Empresa_3, and [delegation 7, delegation 9] ends as Delegacion_9.
     */
    private void saveCollections(ArrayList<Contract> companies) {
        // Store the previous collection id
        for (Contract contract : companies) {
            if (contract.isResponsible()) {
                AppPreferences.getInstance(this)
                        .writeString("ID_COLECCION_ANTIGUO", "Empresa_" + contract.getCompanyId());

                break;
            } else if (contract.getDelegations().size() != 0) {
                AppPreferences.getInstance(this)
                        .writeString("ID_COLECCION_ANTIGUO", "Delegacion_" + contract.getDelegations().get(0).getId());
            }
        }
    }

    private ArrayList<Contract> filterCompanies(ArrayList<Contract> companies) {
        // Removes contracts in place from the list it receives. After a removal, i-- re-checks the
        // index where the next element moved. For example, in [A, B, C] with B and C dropped,
        // removing B at index 1 shifts C to index 1, and the loop checks it there.
        for (int i = 0; i < companies.size(); i++) {
            if (!companies.get(i).isResponsible() && companies.get(i).getDelegations().size() == 0) {
                companies.remove(i);
                i--;
            }
        }

        return companies;
    }

    private void saveCollection(final Company company) {
        // The key's value is Grupo_ followed by the company's group, so a group of 0 gives
        // Grupo_0.
        AppPreferences.getInstance(this)
                .writeString("ID_COLECCION", "Grupo_" + company.getGroup());
    }

    private void saveSession(final Company company) {
        AppPreferences.getInstance(instance).saveCurrentCompany(company);
    }

    /**
     * Saved only after a login that yields at least one company; restoreSession reads these keys
     * on the next start.
     */
    private void saveCredentials(final String username, final String password) {
        SecureStorage.getInstance().saveValue(instance, "USUARIO", username);
        SecureStorage.getInstance().saveValue(instance, "PASSWORD", password);
    }

    private void openModules() {
        // The extras carry the company name and whether the login was automatic. finish() closes
        // this activity once the next one is started.
        Intent intent = new Intent(this, ModulosActivity.class);

        intent.putExtra("nombreEmpresa", companyName);
        intent.putExtra("autoLogin", autoLogin);

        startActivity(intent);
        finish();
    }

    // region Loading

    public void setLoading(final boolean state) {
        // Looks the view up on each call and does nothing if the layout has no loadingLayout.
        final View layer = findViewById(R.id.loadingLayout);

        if (layer != null) {
            if (state) {
                layer.setVisibility(View.VISIBLE);
            } else {
                layer.setVisibility(View.GONE);
            }
        }
    }

    // endregion Loading

    // endregion Utils
}
