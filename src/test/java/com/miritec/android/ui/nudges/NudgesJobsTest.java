/*
 * Exercises the nudge classes and NudgeService under Robolectric, with a user signed in by setUp
 * and circles built by hand rather than fetched. circle parses one circle from JSON and replaces
 * CircleManager's list with it, so each call resets the circle state the nudges read. nudgeAlarm
 * finds the alarm aimed at NudgeService, and runAlarm runs that alarm's intent synchronously
 * through the service. A test can therefore schedule once, then change circles, sign-in state and
 * prefs between runs. stack reads the activity stack a nudge's PendingIntent would open.
 */
package com.miritec.android.ui.nudges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.belroria.android.c.R;
import com.miritec.android.c.NotificationDatabase;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.places.PlaceEditActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ui.InviteeAvatarListActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.TestApp;
import com.miritec.utils360.NudgeService;
import com.miritec.utils360.NudgeStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * The older nudges as the app registers them with NudgeService, which the nudge timer's alarm
 * runs, and the circle rules that make each one alive and due.
 */
@RunWith(RobolectricTestRunner.class)
public class NudgesJobsTest {
    /**
     * Seconds, matching now(), which also counts in seconds; circle ages are given as multiples of
     * it.
     */
    private static final long HOUR = 3600;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Saved credentials make the user count as signed in; the first test clears the token
        // later to end the alarm.
        SettingsPrefs.saveCredentials(app, "Ann", "token", "Bearer");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Ann (an hour and a half a member) and the other members, in a circle made circleAge seconds ago. */
    private Circle circle(long circleAge, int places, String... others) {
        // The user's createdAt is 90 * 60 = 5400 seconds back. The other members carry only an id
        // and a first name.
        StringBuilder members = new StringBuilder("{\"id\":\"Ann\",\"firstName\":\"Ann\",\"createdAt\":" + (now() - 90 * 60) + "}");
        for (String other : others) {
            members.append(",{\"id\":\"").append(other).append("\",\"firstName\":\"").append(other).append("\"}");
        }
        // memberCount is the number of others plus one. circle(age, n) with no others gives a
        // one-member circle, and one extra name gives two.
        Circle circle = Life360Platform.getGson().fromJson("{\"id\":\"c1\",\"name\":\"Family\",\"createdAt\":"
                + (now() - circleAge) + ",\"memberCount\":" + (others.length + 1) + ",\"members\":[" + members + "]}", Circle.class);
        // Places are empty Place objects; only how many there are matters to these tests.
        Places list = new Places();
        for (int i = 0; i < places; i++) {
            list.add(new Place());
        }
        circle.setPlaces(list);
        // Replaces the whole circle list, so the latest call wins and the only circle is always
        // c1.
        CircleManager.getInstance(app).setCircles(new Circles(List.of(circle)));
        return circle;
    }

    private static List<Intent> stack(PendingIntent pending) {
        // Robolectric keeps the intents a PendingIntent was made from. With none saved the list is
        // empty; in these tests index 0 is the map and index 1 the screen opened over it.
        return shadowOf(pending).getSavedIntents() != null ? List.of(shadowOf(pending).getSavedIntents()) : List.of();
    }

    /**
     * Scans every scheduled alarm for one whose explicit component is NudgeService. Implicit
     * intents are skipped by the null check, and a null result means no nudge alarm is set.
     */
    private ShadowAlarmManager.ScheduledAlarm nudgeAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && NudgeService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void runAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Builds a fresh NudgeService for the alarm's own saved intent and handles it on the
        // calling thread, so the run's effects are visible as soon as this returns.
        Robolectric.buildIntentService(NudgeService.class, shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
    }

    @Test
    public void nudgeAlarmShowsTheDueNudgeInTheActiveCirclesNotificationCenter() {
        // The boot broadcast, once the main looper is idled, schedules the nudge alarm; the alarm
        // found here is reused for every run below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = nudgeAlarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // No active circle, then a premium circle with three places: no nudge shows, none is recorded.
        runAlarm(alarm);
        // A day-old circle with three places and a second member is the places nudge's case,
        // except that it is premium.
        Circle premium = circle(HOUR * 24, 3, "Bob");
        premium.setPremium(true);
        CircleManager.getInstance(app).setCircles(new Circles(List.of(premium)));
        runAlarm(alarm);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // -1 is what getLastTriggerTime returns while no nudge has triggered.
        assertEquals(-1L, NudgeService.getLastTriggerTime(app));

        // Not premium: the places nudge is posted and its entry is in the circle's notification center.
        circle(HOUR * 24, 3, "Bob");
        // Same circle without premium: this run posts the places nudge.
        runAlarm(alarm);
        assertEquals(app.getString(R.string.premium_nudge_places),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // A freshly built PremiumPlacesNudge reads a display count of 1, so the count is kept
        // outside the instance.
        assertEquals(1, new PremiumPlacesNudge(app).getDisplayCount());
        assertTrue(NudgeService.getLastTriggerTime(app) > 0);
        // Entries are stored per circle id, so querying c1 finds the nudge. Try-with-resources
        // closes the cursor even when an assertion fails.
        try (Cursor entries = NotificationDatabase.getInstance(app).getNotifications("c1")) {
            assertTrue(entries.moveToFirst());
            Notification entry = new Notification(entries);
            assertEquals(app.getString(R.string.premium_nudge_places), entry.message);
            assertEquals("TYPE_NUDGE", entry.type);
        }

        // Signed out: no registered nudge is alive, and the run ends the alarm.
        SettingsPrefs.clearAuthToken(app);
        // With the token cleared none of the registered nudges is alive, and the run leaves no
        // NudgeService alarm scheduled.
        runAlarm(alarm);
        assertNull(nudgeAlarm());
    }

    @Test
    public void activationNudgesFollowTheCircleSizeAndOpenTheInvitationOverTheMap() {
        // A one-member circle a day old with no places is the invite nudge's case.
        circle(HOUR * 24, 0);
        InviteNudge invite = new InviteNudge(app);
        // The title copy is the circle's name.
        assertEquals("Family", invite.getTitleCopy());
        assertEquals(app.getString(R.string.nudge_invite_text_1), invite.getTextCopy());
        // Recording two triggers moves the copy from text 1 to text 3. The text follows the
        // trigger count kept in NudgeStore, not anything held on the instance.
        NudgeStore.getInstance(app).recordTrigger("InviteNudge");
        NudgeStore.getInstance(app).recordTrigger("InviteNudge");
        assertEquals(app.getString(R.string.nudge_invite_text_3), invite.getTextCopy());
        // The invite opens the map with the circle-code share screen on top, and that screen
        // carries the circle id.
        List<Intent> opened = stack(invite.getPendingIntent());
        assertEquals(MainMapActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(CircleCodeShareActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals("c1", opened.get(1).getStringExtra("CIRCLE_ID"));
        assertFalse(new ActivateNudge(app).isActive(System.currentTimeMillis()));

        // Bob has joined: the circle is active, so neither activation nudge is alive any more.
        circle(HOUR * 24, 0, "Bob");
        assertFalse(new InviteNudge(app).isAlive());
        assertFalse(new ActivateNudge(app).isAlive());
        assertFalse(new AvatarConsecutiveActionNudge(app).isAlive());
    }

    @Test
    public void placeAndPremiumNudgesFollowThePlacesAndTheCirclesAge() {
        // With one place, the first-place nudge is no longer alive and the second-place nudge is
        // active.
        circle(HOUR * 24, 1);
        assertFalse(new FirstPlaceNudge(app).isAlive());
        SecondPlaceNudge second = new SecondPlaceNudge(app);
        assertTrue(second.isActive(System.currentTimeMillis()));
        List<Intent> opened = stack(second.getPendingIntent());
        // The place editor is the second intent in the stack and carries the nudge's name as a
        // category.
        assertEquals(PlaceEditActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertTrue(opened.get(1).hasCategory("SecondPlaceNudge"));
        // One place is too few for the places premium nudge; the next circle, with two, makes it
        // active.
        assertFalse(new PremiumPlacesNudge(app).isActive(System.currentTimeMillis()));

        circle(HOUR * 24, 2);
        assertTrue(new PremiumPlacesNudge(app).isActive(System.currentTimeMillis()));
        assertFalse(new PremiumHistoryNudge(app).isActive(System.currentTimeMillis()));
        // The history premium nudge becomes active only once the history-used flag is set in that
        // preferences file; mode 0 is a private file.
        app.getSharedPreferences("life360Prefs", 0).edit().putBoolean("L360HistoryUsed", true).apply();
        assertTrue(new PremiumHistoryNudge(app).isActive(System.currentTimeMillis()));

        // Eight days on, the circle is past the premium nudges' week.
        circle(HOUR * 24 * 8, 2);
        // HOUR * 24 * 8 makes the circle eight days old, so neither premium nudge is alive.
        assertFalse(new PremiumPlacesNudge(app).isAlive());
        assertFalse(new PremiumAdvisorNudge(app).isAlive());
    }

    @Test
    public void avatarNudgeOpensTheInviteePhotosOverTheMapButWaitsForAnInvitee() {
        // A circle one hour old with no other member; the user's own createdAt, 90 minutes back,
        // is older than the circle.
        circle(HOUR, 0);
        AvatarConsecutiveActionNudge avatars = new AvatarConsecutiveActionNudge(app);
        // Alive but not active: the nudge stays registered but is not due while no one has been
        // invited. Its stack still points at the invitee photos screen.
        assertTrue(avatars.isAlive());
        assertFalse(avatars.isActive(System.currentTimeMillis()));
        List<Intent> opened = stack(avatars.getPendingIntent());
        assertEquals(InviteeAvatarListActivity.class.getName(), opened.get(1).getComponent().getClassName());
    }
}
