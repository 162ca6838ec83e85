/*
 * Robolectric tests of LoginActivity against the local BackendServer; each test starts from fresh
 * static state through TestApp.start and ends with TestApp.stop. Helpers launch the activity, type
 * credentials and press the button, wait for a toast and read SecureStorage. The tests cover
 * sign-in from stored credentials, form checks, the typed username's letter completion,
 * one-company and several-company sign-in with the picker, and the expired-session notice. They
 * also cover error toasts for a wrong password, no usable company and no network. Backend request
 * counts and parameters confirm what was or was not sent.
 */
package com.cylevel.desktop_android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.model.Company;
import com.cylevel.desktop_android.utils.SecureStorage;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The server returned by TestApp.start, used for request counts and parameters.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    private static LoginActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types the credentials and presses the login button. */
    private static LoginActivity typeAndLogin(String username, String password) {
        LoginActivity login = launch(null);
        ((EditText) login.findViewById(R.id.usernameField)).setText(username);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        // The click runs the button's listener at once, while the server's answers arrive later on
        // other threads.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private static void assertToastAndForm(LoginActivity login, int message) {
        // Polls until the latest toast has the expected text; the idle afterwards lets the form
        // show again.
        TestApp.waitFor("the toast", () -> login.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // The form stays visible and the activity does not finish, so the user can retry.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());
        assertFalse(login.isFinishing());
    }

    private static String stored(String key) {
        return SecureStorage.getInstance().getValue(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void storedSessionWithOneCompanyOpensTheMainScreen() {
        // signIn stores the credentials and follows LoginActivity into the main screen.
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // Both collection keys are written by the sign-in, and the header shows the company name
        // taken from the backend.
        assertEquals("Grupo_10", TestApp.prefs().readString("ID_COLECCION"));
        assertEquals("Empresa_1", TestApp.prefs().readString("ID_COLECCION_ANTIGUO"));
        assertEquals("Cylevel Servicios", ((TextView) main.findViewById(R.id.modulos_company_name)).getText().toString());
    }

    @Test
    public void incompleteFormIsRefusedAndSendsNothing() {
        // With an empty password the toast appears right on the click and no token request is
        // made.
        LoginActivity login = typeAndLogin("mostrador@empresa.example", "");
        assertEquals(login.getString(R.string.login_uncomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount("oauth/v2/token"));
    }

    @Test
    public void eightDigitsGetTheDniLetterAndFocusMovesOn() {
        LoginActivity login = launch(null);
        EditText username = login.findViewById(R.id.usernameField);
        username.requestFocus();
        // Typing eight digits appends the letter Z and moves focus to the password field.
        username.setText("12345678");
        assertEquals("12345678Z", username.getText().toString());
        assertTrue(login.findViewById(R.id.passwordField).hasFocus());
    }

    @Test
    public void oneCompanySignsInAndOpensTheMainScreen() {
        LoginActivity login = typeAndLogin("mostrador@empresa.example", "mostrador1");
        Intent main = TestApp.startedFrom(login, ModulosActivity.class);
        assertEquals("Cylevel Servicios", main.getStringExtra("nombreEmpresa"));
        // autoLogin is false when the form was used and true on a stored-session start, as the
        // later test checks.
        assertFalse(main.getBooleanExtra("autoLogin", true));
        assertTrue(login.isFinishing());
        // The token request uses the password grant, and the contracts are fetched exactly once.
        assertEquals("password", server.lastParams("oauth/v2/token").get("grant_type"));
        assertEquals(1, server.requestCount("api/mostrador/get-contratos"));
        // The responsible company 1 is kept; company 3 (no responsibility, no delegation) is filtered out.
        assertEquals("Grupo_10", TestApp.prefs().readString("ID_COLECCION"));
        assertEquals("Empresa_1", TestApp.prefs().readString("ID_COLECCION_ANTIGUO"));
        // Credentials are stored only after a successful sign-in; the wrong-password test finds
        // none.
        assertEquals("mostrador@empresa.example", stored("USUARIO"));
        assertEquals("mostrador1", stored("PASSWORD"));
    }

    @Test
    public void severalCompaniesShowThePickerAndTheChosenOneIsKeptForTheNextStart() {
        Company logistica = new Company();
        logistica.setCompanyId(2);
        // Company 2's settings are saved while FICHAJE_QR is false, then the global value is set
        // back to true; the false read after choosing company 2 shows that its saved settings were
        // applied.
        TestApp.prefs().writeBoolean("FICHAJE_QR", false);
        TestApp.prefs().saveCompanySettings(logistica);
        TestApp.prefs().writeBoolean("FICHAJE_QR", true);

        LoginActivity login = typeAndLogin("gerente@empresa.example", "gerente1");
        Spinner spinner = login.findViewById(R.id.spinner);
        // The adapter is set once the companies arrive from the backend, so this waits for that
        // answer.
        TestApp.waitFor("the company picker", () -> spinner.getAdapter() != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.spinnerLayout).getVisibility());
        assertEquals("Cylevel Servicios", spinner.getAdapter().getItem(0));
        assertEquals("Cylevel Logística", spinner.getAdapter().getItem(1));
        // Index 1 is the second company in the order the backend sent.
        spinner.setSelection(1);
        login.findViewById(R.id.choiceButton).performClick();

        Intent main = TestApp.startedFrom(login, ModulosActivity.class);
        assertEquals("Cylevel Logística", main.getStringExtra("nombreEmpresa"));
        assertEquals("Grupo_20", TestApp.prefs().readString("ID_COLECCION"));
        assertEquals("Empresa_1", TestApp.prefs().readString("ID_COLECCION_ANTIGUO"));
        assertFalse(TestApp.prefs().readBoolean("FICHAJE_QR"));

        // Next start: the stored session signs in without the form and reuses the picked company.
        LoginActivity again = launch(null);
        Intent resumed = TestApp.startedFrom(again, ModulosActivity.class);
        // The form stays hidden during a stored-session start.
        assertEquals(View.GONE, again.findViewById(R.id.loginLayout).getVisibility());
        assertEquals("Cylevel Logística", resumed.getStringExtra("nombreEmpresa"));
        assertTrue(resumed.getBooleanExtra("autoLogin", false));
    }

    @Test
    public void storedCompanyWithoutGroupTakesItFromTheContracts() {
        Company logistica = new Company();
        logistica.setCompanyId(2);
        logistica.setCompanyName("Cylevel Logística");
        // A current company with an id and a name but no group, so the group has to come from the
        // contracts answer.
        TestApp.prefs().saveCurrentCompany(logistica);
        TestApp.signIn("gerente@empresa.example", "gerente1");
        assertEquals("Grupo_20", TestApp.prefs().readString("ID_COLECCION"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheForm() {
        LoginActivity login = typeAndLogin("mostrador@empresa.example", "otra");
        // login_error_1 is the toast for rejected credentials.
        assertToastAndForm(login, R.string.login_error_1);
        assertEquals("", stored("USUARIO"));
    }

    @Test
    public void userWithoutUsableCompaniesGetsError4() {
        LoginActivity login = typeAndLogin("sinacceso@empresa.example", "sinacceso1");
        // This user gets an answer but no usable company, which gives login_error_4.
        assertToastAndForm(login, R.string.login_error_4);
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        // With no active network the connectivity check fails before any request is made.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = typeAndLogin("mostrador@empresa.example", "mostrador1");
        assertToastAndForm(login, R.string.acceso_no_internet);
        assertEquals(0, server.requestCount("oauth/v2/token"));
    }

    @Test
    public void expiredSessionShowsTheNotice() {
        LoginActivity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("sesionCaducada", true));
        // The notice is shown as a dialog during launch, so it is already the latest dialog
        // without waiting.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.id_title);
        assertEquals(login.getString(R.string.session_expired), title.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());
    }
}
