/*
 * Delivers push registration and push broadcasts to the app's receivers and checks what comes out:
 * the stored push id, the registration retry alarm, notifications and started services. Every test
 * signs up a user and clears the started-service queue first, so only services started by the
 * test's own broadcasts are seen. Registration tests find the retry alarm by the receiver class of
 * its PendingIntent and compare its repeat interval. Push tests send RECEIVE broadcasts built by
 * push(), idle the main looper so the receivers run, then read the notification manager and drain
 * the started services.
 */
package com.miritec.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.messaging.MessagingService;
import com.miritec.android.services.IOTIntentService;
import com.miritec.iot.IotSessionManager;

import java.util.ArrayList;
import java.util.List;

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
    /**
     * Actions are prefixed with the package name, so expected actions are built from it.
     */
    private final String pkg = app.getPackageName();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // Signing up here means every test has a user to register for pushes.
        backend.signUp("Ann", "ann@example.com", "secret1");
        // Sign-up may start services; clearing the queue keeps them out of startedActions.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The registration retry alarm, which both receivers set for their REGISTER_DEVICE action. */
    private ScheduledAlarm registrationAlarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose saved intent names the receiver class count; alarms without a
        // component are skipped.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                // The alarm found must carry the REGISTER_DEVICE action, or the test fails here.
                assertEquals(pkg + ".push.REGISTER_DEVICE", intent.getAction());
                return alarm;
            }
        }
        // Null when neither receiver set an alarm; callers then fail reading its interval.
        return null;
    }

    @Test
    public void c2dmRegistrationKeepsTheIdAndRegistersTheDevice() throws Exception {
        // setPackage keeps the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
                .putExtra("registration_id", "push-id-1"));
        TestApp.waitFor(() -> UserService.getGcmId(app) != null);

        assertEquals("push-id-1", UserService.getGcmId(app));
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".CustomIntent.ACTION_REGISTER_DEVICE", register.getAction());
        // After a successful registration the retry alarm repeats every half day.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, registrationAlarm(C2DMReceiver.class).interval);
    }

    @Test
    public void c2dmRegistrationErrorKeepsTheQuarterHourRetry() throws Exception {
        C2DMReceiver.register(app);
        // Registering sets the quarter-hour retry before any answer arrives.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(C2DMReceiver.class).interval);

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        TestApp.waitFor(() -> true);

        assertNull(UserService.getGcmId(app));
        // An error answer stores no id and leaves the quarter-hour interval as it was.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(C2DMReceiver.class).interval);
    }

    @Test
    public void gcmRegistrationWithoutPushServiceClearsTheIdAndRetries() throws Exception {
        // An old id is stored first, so the test can see it being cleared.
        UserService.updateGcmId(app, "old-id");

        // setClass aims the broadcast at GcmBroadcastReceiver alone.
        app.sendBroadcast(new Intent(pkg + ".push.REGISTER_DEVICE").setPackage(pkg)
                .setClass(app, GcmBroadcastReceiver.class));
        // Play services has no push service here: register fails and the old id is dropped.
        TestApp.waitFor(() -> UserService.getGcmId(app) == null);

        // The failed register falls back to the quarter-hour retry.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, registrationAlarm(GcmBroadcastReceiver.class).interval);
    }

    // ---------------------------------------------------------------------------------------
    // Pushes

    private Intent push(String type, String subjectId, String circleId, String message) {
        // t is the push type, u the subject id, c the circle id, m the message text and h a header
        // extra; the receivers choose what to do by t.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).putExtra("t", type)
                .putExtra("u", subjectId).putExtra("c", circleId).putExtra("m", message).putExtra("h", "Belroria");
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private String text(Notification notification) {
        return shadowOf(notification).getContentText().toString();
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Each call removes one intent from the queue, so this drains it: a second call returns an
        // empty list.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents with a component are listed as class name, a space and the action, which
            // reads null when no action is set; intents without a component are listed by action
            // alone.
            actions.add(started.getComponent() != null ? started.getComponent().getClassName() + " " + started.getAction()
                    : started.getAction());
        }
        return actions;
    }

    @Test
    public void pushesOfMembersAndListsAreShownAndHandedToTheirServices() throws Exception {
        String circleId = backend.createCircle("Family");

        app.sendBroadcast(push("gfi", "member-1", circleId, "Bob arrived at School"));
        app.sendBroadcast(push("plu", "list-1", circleId, "Ann changed Groceries"));
        // Only this push adds the n extra; it ends in MessagingService updating its threads.
        app.sendBroadcast(push("fc", "member-1", circleId, "Hi there").putExtra("n", "fc"));
        // Broadcasts are queued; idling the main looper lets the receivers handle all three.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        for (Notification shown : notifications()) {
            texts.add(text(shown));
        }
        assertTrue(texts.contains("Bob arrived at School"));
        assertTrue(texts.contains("Ann changed Groceries"));
        List<String> started = startedActions();
        assertTrue(started.contains("com.miritec.todos.SyncService null"));
        assertTrue(started.contains(MessagingService.class.getName() + " " + pkg + ".MessagingService.ACTION_UPDATE_THREADS"));
    }

    @Test
    public void aPushAboutTheConnectedHomeOffersItsCommands() throws Exception {
        String circleId = backend.createCircle("Family");
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);
        // Logging the circle into the connected-home session is what makes the cha push offer
        // commands.
        assertTrue(IotSessionManager.getInstance(app, circleId).login("adt", "ann:pulse-password"));

        app.sendBroadcast(push("cha", "place-1", circleId, "Everyone left home. Arm the system?"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notifications().get(0);
        assertEquals("Everyone left home. Arm the system?", text(shown));
        // The first action of the notification is arm_away.
        assertEquals(app.getString(R.string.arm_away), shown.actions[0].title.toString());
        assertTrue(startedActions().contains(IOTIntentService.class.getName() + " " + pkg + ".CustomIntent.ACTION_CONNECTED_HOME_UPDATED"));
    }

    @Test
    public void aPushOfRemovalFromACircleLeavesIt() throws Exception {
        String circleId = backend.createCircle("Family");

        app.sendBroadcast(push("dc", "member-1", circleId, "You were removed from Family"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("You were removed from Family", text(notifications().get(0)));
        // The removal push starts UpdateService to remove the circle.
        assertTrue(startedActions().contains(UpdateService.class.getName() + " " + pkg + ".CustomIntent.ACTION_REMOVE_CIRCLE"));
    }

    @Test
    public void aPushAskingForAPictureIsShown() throws Exception {
        String circleId = backend.createCircle("Family");

        app.sendBroadcast(push("ph", "member-1", circleId, "Add a photo so your family knows it's you"));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one notification, the photo request.
        assertEquals(1, notifications().size());
        assertEquals("Add a photo so your family knows it's you", text(notifications().get(0)));
    }

    @Test
    public void aPushOfAnUnknownTypeShowsNothing() {
        // An unknown type with a circle id the server does not hold.
        app.sendBroadcast(push("zz", "member-1", "circle-1", "Something"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notifications().isEmpty());
    }
}
