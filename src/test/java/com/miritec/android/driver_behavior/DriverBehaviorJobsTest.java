/*
 * Robolectric tests of the driving-analysis service. Each test signs a user up against the
 * in-process backend and syncs that user into the app. It then drives the service by building it
 * from the intent the app started and idling the service's handler thread before asserting. With
 * the server's driverBehavior flag set, a toggle turns the SDK on and records the ON state locally
 * and on the server, and a logout turns it off and empties its preferences. With the flag unset,
 * the same toggle changes nothing.
 */
package com.miritec.android.driver_behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.Gallevo;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DriverBehaviorJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // Registers an accelerometer with the shadow sensor manager before each test, so that a
        // sensor of that type is listed when the service or SDK looks for one.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // Stops the backend started in setUp so it does not outlive the test.
        backend.stop();
    }

    /** Runs the intent the app just started for the service, and waits for its handler thread. */
    private void runStartedService() {
        // Takes the oldest started-service intent not yet consumed, and consumes it. Each call
        // therefore handles exactly one command queued before it.
        Intent intent = shadowOf(app).getNextStartedService();
        DriverBehaviorService service = Robolectric.buildService(DriverBehaviorService.class, intent).create()
                .startCommand(0, 1).get();
        // The service handles its commands on its own handler thread. Idling that looper runs the
        // queued work, so the assertions after this call see its effect.
        shadowOf(service.handlerThread.getLooper()).idle();
    }

    private String statusOnServer(Life360Api api, String circleId, String userId) throws IOException {
        // Reads the user's status from the circle's watch list as the server holds it now, not
        // from local state.
        return api.getDriverBehaviorWatchList(circleId).execute().body().getSdkStatusList().get(userId);
    }

    @Test
    public void analysisSwitchStartsTheSdkAndLogoutStopsIt() throws Exception {
        // The flag is set on the backend before sign-up, so the user synced below carries it.
        backend.server.setFlag("driverBehavior", 1);
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        Life360Api api = Life360Platform.getInterface(app);
        String circleId = backend.createCircle("Home");
        SessionManager.getInstance(app).syncUser();
        // Waits until the synced flag is visible to the service, because the second test shows a
        // toggle with the flag off does nothing.
        TestApp.waitFor(() -> DriverBehaviorService.isDriverBehaviorFlagOn(app));

        // Only queues a start of the service; runStartedService then runs that command.
        DriverBehaviorService.toggleAnalysis(app, true);
        runStartedService();

        assertTrue(Gallevo.isSDKSetup());
        assertEquals("ON", DriverBehaviorService.getAnalysisState(app));
        assertEquals("ON", SettingsPrefs.getString(app, "pref_drive_analysis_state", null));
        // The ON state must appear in three places: the service, the settings preferences and the
        // server's watch list.
        assertEquals("ON", statusOnServer(api, circleId, userId));

        DriverBehaviorService.sendLogout(app);
        runStartedService();

        assertFalse(Gallevo.isSDKSetup());
        assertEquals("OFF", SettingsPrefs.getString(app, "pref_drive_analysis_state", null));
        // Logout must also leave the service's own preferences file empty, not only set the state
        // to OFF.
        assertTrue(app.getSharedPreferences("DriverBehaviorPrefs.xml", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void withTheFeatureOffNothingStarts() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        SessionManager.getInstance(app).syncUser();
        // Builds the toggle intent directly, with the package-qualified action and the boolean
        // extra, and runs it without waiting for the flag, which was never set.
        Intent toggle = new Intent(app, DriverBehaviorService.class)
                .setAction(app.getPackageName() + ".DriverBehavior.ACTION_DRIVING_ANALYSIS_TOGGLED")
                .putExtra("EXTRA_IS_ANALYSIS_ON", true);

        DriverBehaviorService service = Robolectric.buildService(DriverBehaviorService.class, toggle).create()
                .startCommand(0, 1).get();
        shadowOf(service.handlerThread.getLooper()).idle();

        // The command is handled, but neither the SDK nor the analysis is turned on.
        assertFalse(Gallevo.isSDKSetup());
        assertFalse(DriverBehaviorService.isAnalysisEnabled(app));
    }
}
