package com.miritec.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.services.UserService;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The push jobs of the manifest: registration for pushes (C2DM intents and GCM) with its retry
 * alarm, and the pushes themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The registration retry alarm, which both receivers set for their REGISTER_DEVICE action. */
    private ScheduledAlarm registrationAlarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                assertEquals(pkg + ".push.REGISTER_DEVICE", intent.getAction());
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void c2dmRegistrationKeepsTheIdAndRegistersTheDevice() throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
                .putExtra("registration_id", "push-id-1"));
        TestApp.waitFor(() -> UserService.getGcmId(app) != null);

        assertEquals("push-id-1", UserService.getGcmId(app));
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".CustomIntent.ACTION_REGISTER_DEVICE", register.getAction());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, registrationAlarm(C2DMReceiver.class).interval);
    }

    @Test
    public void c2dmRegistrationErrorKeepsTheQuarterHourRetry() throws Exception {
        C2DMReceiver.register(app);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(C2DMReceiver.class).interval);

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        TestApp.waitFor(() -> true);

        assertNull(UserService.getGcmId(app));
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(C2DMReceiver.class).interval);
    }

    @Test
    public void gcmRegistrationWithoutPushServiceClearsTheIdAndRetries() throws Exception {
        UserService.updateGcmId(app, "old-id");

        app.sendBroadcast(new Intent(pkg + ".push.REGISTER_DEVICE").setPackage(pkg)
                .setClass(app, GcmBroadcastReceiver.class));
        // Play services has no push service here: register fails and the old id is dropped.
        TestApp.waitFor(() -> UserService.getGcmId(app) == null);

        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(GcmBroadcastReceiver.class).interval);
    }
}
