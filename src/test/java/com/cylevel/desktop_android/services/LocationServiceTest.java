/*
 * Checks that LocationService, started by the main screen after sign-in, passes a network location
 * fix to ModulosActivity and on into the next clock-in request. It also checks that a fix with
 * poor accuracy is dropped, and that repeated starts register one listener that destroy removes.
 * The helper simulates the fix on the shadow LocationManager before sign-in. It then takes the
 * service intent the activity started and runs it by hand, since Robolectric only records started
 * services and does not create them.
 */
package com.cylevel.desktop_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.fragments.KeypadFragment;
import com.cylevel.desktop_android.model.StatusInfo;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * The clock-in endpoint, used to count requests and read their parameters on the test server.
     */
    private static final String FICHAJE = "api/mostrador/create-fichaje-user";

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** Signs in, lets the network provider hold the fix and runs the service the main screen started. */
    private static ModulosActivity mainWithNetworkFix(float accuracy) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(accuracy);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        // getNextStartedService returns the oldest recorded start, so LocationService must be the
        // first service the activity started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Creates the service and delivers one start with flags 0 and startId 1.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        return main;
    }

    @Test
    public void networkFixReachesTheMainScreenAndTheNextClockIn() {
        ModulosActivity main = mainWithNetworkFix(50f);
        // A fix with 50 m accuracy is accepted and reaches the activity unchanged.
        assertEquals(40.4168, main.getLastLocation().getLatitude(), 1e-9);

        main.findViewById(R.id.dni_layout).performClick();
        TestApp.waitFor("keypad", () -> main.findFragment("FRAGMENT_TECLADO") != null
                && main.findViewById(R.id.teclado_et_field) != null);
        ((EditText) main.findViewById(R.id.teclado_et_field)).setText("12345678Z");
        ((KeypadFragment) main.findFragment("FRAGMENT_TECLADO")).onKeyPressed(new StatusInfo(false, true));
        // Waits for exactly one clock-in request.
        TestApp.waitFor("clock-in", () -> TestApp.server.requestCount(FICHAJE) == 1);
        Map<String, String> sent = TestApp.server.lastParams(FICHAJE);
        // The coordinates are sent as strings matching the fix, e.g. "40.4168".
        assertEquals("40.4168", sent.get("latitud"));
        assertEquals("-3.7038", sent.get("longitud"));
    }

    @Test
    public void aServiceStartedTwiceThenDestroyedLeavesNoNetworkListener() {
        // Two starts on the same instance, with startIds 1 and 2, must still leave a single
        // registered listener.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, manager.getLocationUpdateListeners().size());
        service.destroy();
        assertEquals(0, manager.getLocationUpdateListeners().size());
    }

    @Test
    public void coarseFixIsNotPassedOn() {
        // A 1000 m fix is dropped, so the activity has no last location; the cut-off lies
        // somewhere between 50 and 1000 m.
        ModulosActivity main = mainWithNetworkFix(1000f);
        assertNull(main.getLastLocation());
    }
}
