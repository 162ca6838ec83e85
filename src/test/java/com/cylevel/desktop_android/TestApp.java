/*
 * Shared helpers for the Robolectric tests. start resets the app's static singletons by
 * reflection, grants the four permissions ModulosActivity asks for, routes https status-image
 * requests to a local HttpServer and starts a BackendServer whose URL goes into URLCONEXION. Tests
 * call it in @Before and stop in @After. The waiting helpers drive the main looper by polling,
 * since network answers arrive on background threads. signIn chains them to go from stored
 * credentials through LoginActivity to a running ModulosActivity.
 */
package com.cylevel.desktop_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.cylevel.desktop_android.activities.LoginActivity;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.camera.CameraSourcePreview;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.SecureStorage;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test support: the backend stand-in, the app's static state, waiting for answers, signing in. */
public final class TestApp {

    /**
     * Set by start and cleared by stop; the single backend of the running test.
     */
    public static BackendServer server;

    /** What the stand-in of the main screen's status image answers (200: fetched). */
    public static volatile int statusAnswer = 200;
    /**
     * Started once and then kept for later tests; its handler reads statusAnswer on the server's
     * own thread, hence the volatile field.
     */
    private static HttpServer statusServer;

    /** Fresh app state (the app keeps singletons in statics) and a backend stand-in that URLCONEXION points at. */
    public static BackendServer start() throws Exception {
        // Each row names a class under com.cylevel.desktop_android followed by the static fields
        // to null, so no test sees singletons left behind by the previous one.
        String[][] statics = {
                {"api.ApiClient", "context", "instance", "oauthClient", "accessToken", "refreshToken", "baseUrl"},
                {"utils.AppPreferences", "instance", "context"},
                {"utils.DialogUtils", "instance"}, {"utils.SecureStorage", "instance"},
                {"utils.SettingsViewFactory", "instance"}, {"utils.AnimationHelper", "instance"},
                {"utils.AppUtils", "instance"},
                {"activities.ModulosActivity", "instance"}, {"activities.LoginActivity", "instance"}};
        for (String[] entry : statics) {
            Class<?> type = Class.forName("com.cylevel.desktop_android." + entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                field.setAccessible(true);
                // set(null, ...) targets static fields; a renamed or missing field throws
                // NoSuchFieldException and fails start.
                field.set(null, null);
            }
        }
        // A public static that other code changes, so it is put back to its default.
        ModulosActivity.thresholdDb = "50";
        // Granted up front so requestAllPermissions returns true and no permission dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        routeStatusImageHere();
        // Reset after routing so every test begins with a 200 answer.
        statusAnswer = 200;
        server = BackendServer.start();
        // Written before any activity starts, so the app sends its requests to this server.
        prefs().writeString("URLCONEXION", server.url());
        return server;
    }

    /**
     * The main screen fetches a fixed https status image; in tests that host is answered by a
     * server on 127.0.0.1, and no other https address leaves the machine.
     */
    private static synchronized void routeStatusImageHere() throws IOException {
        if (statusServer != null) { // a sandbox of another graphics mode may have routed it to its own server
            System.setProperty("test.status.url", "http://127.0.0.1:" + statusServer.getAddress().getPort());
            return;
        }
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/", exchange -> {
            byte[] body = {(byte) 0xFF, (byte) 0xD8};
            exchange.sendResponseHeaders(statusAnswer, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        // One factory per JVM, shared by every Robolectric sandbox: it reads the current server.
        System.setProperty("test.status.url", "http://127.0.0.1:" + statusServer.getAddress().getPort());
        try {
            // Returning null for every other protocol leaves http and the rest on their default
            // handlers; only https is intercepted.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any https host other than status.example fails with an IOException, so no
                    // test reaches an outside server.
                    if (!u.getHost().equals("status.example")) throw new IOException("no internet in tests: " + u);
                    // Rewrites the address to the local http server, keeping the path and query
                    // that getFile returns.
                    return new URL(System.getProperty("test.status.url") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySetByAnotherSandbox) {
            // it reads test.status.url, set above
        }
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    public static AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (answers come from background threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen-second deadline; each round runs pending main-looper tasks, checks the
        // condition, then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError carrying the description.
        fail("timed out waiting for " + what);
    }

    /** The activity that the given one started last (waiting for it), or fails. */
    public static Intent startedFrom(Activity activity, Class<?> target) {
        // A one-element array because the lambda cannot assign a local variable.
        final Intent[] started = new Intent[1];
        waitFor(target.getSimpleName() + " to start", () -> {
            // getNextStartedActivity consumes each recorded intent, so starts of other activities
            // are dropped while waiting.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName())) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** The showing dialog that holds the view viewId, once it shows. */
    public static Dialog waitForDialog(int viewId) {
        // Only the latest dialog is checked: it must be showing and contain viewId.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the camera fragment's 100 ms start and announces the preview's surface, so the camera starts. */
    public static void startCamera(ModulosActivity main) {
        // Advances the clock 150 ms, past the fragment's 100 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The SurfaceView is the preview's only child; emitting surfaceChanged sets
        // surfaceAvailable and so starts the camera source.
        CameraSourcePreview preview = main.findViewById(R.id.preview);
        ((ShadowSurfaceView) Shadow.extract(preview.getChildAt(0))).getFakeSurfaceHolder().emitSurfaceChanged(1, 640, 480);
    }

    /** Waits until the main screen shows again (no screen stacked over it). */
    public static void waitForMainScreen(ModulosActivity main) {
        waitFor("main screen", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /** Signs in as the login screen does it with stored credentials, and opens the main screen it starts. */
    public static ModulosActivity signIn(String username, String password) {
        // Stored credentials make LoginActivity sign in without the form, as on a later start.
        SecureStorage.getInstance().saveValue(RuntimeEnvironment.getApplication(), "USUARIO", username);
        SecureStorage.getInstance().saveValue(RuntimeEnvironment.getApplication(), "PASSWORD", password);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = startedFrom(login, ModulosActivity.class);
        // Built from the captured intent so extras such as nombreEmpresa reach the main screen.
        ModulosActivity activity = Robolectric.buildActivity(ModulosActivity.class, main).setup().get();
        // Idled so that work the fragments posted runs before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
