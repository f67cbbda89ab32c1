/*
 * Runs NudgeService's intent handling directly under Robolectric, with two test nudges, and checks
 * which notification it posts. registerNudgeClasses sets the classes the service may choose from
 * before each send. send() creates the service and calls handleIntent on the test thread, so its
 * effects can be checked as soon as it returns.
 */
package com.miritec.utils360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NudgeServiceTest {

    /**
     * Always alive and active, with priority 0; its name "first" is the tag its notification is
     * expected to be posted under.
     */
    public static class FirstNudge extends Nudge {
        public FirstNudge(Context context) { super(context); }
        @Override public NudgeCategory getCategory() { return NudgeCategory.ACTIVATION; }
        @Override public int getPriority() { return 0; }
        @Override public boolean isAlive() { return true; }
        @Override public boolean isActive(long time) { return true; }
        @Override protected String getName() { return "first"; }
        @Override protected String getTitleCopy() { return "Add a place"; }
        @Override protected String getTextCopy() { return "Know when they arrive"; }
        @Override protected PendingIntent getPendingIntent() {
            return PendingIntent.getActivity(getContext(), 0, new Intent(), 0);
        }
        @Override protected int getSmallIcon() { return android.R.drawable.star_on; }
    }

    /**
     * Same as FirstNudge except for priority 5, its name and its title, so the test can tell which
     * of the two fired.
     */
    public static class LaterNudge extends FirstNudge {
        public LaterNudge(Context context) { super(context); }
        @Override public int getPriority() { return 5; }
        @Override protected String getName() { return "later"; }
        @Override protected String getTitleCopy() { return "Invite"; }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void send(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NudgeService.class).setAction(action);
        Robolectric.buildIntentService(NudgeService.class, intent).create().handleIntent();
    }

    @Test
    public void triggerFiresTheFirstActiveNudgeOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // LaterNudge is listed first, so the choice must follow priority (0 before 5), not list
        // order.
        NudgeService.registerNudgeClasses(Arrays.asList(LaterNudge.class, FirstNudge.class));
        // -1 means no trigger has happened yet.
        assertEquals(-1L, NudgeService.getLastTriggerTime(context));

        send("ACTION_TRIGGER_NEXT");

        assertEquals(1, Shadows.shadowOf(notifications()).getAllNotifications().size());
        // Looked up by the tag "first" and id 0.
        Notification shown = Shadows.shadowOf(notifications()).getNotification("first", 0);
        assertEquals("Add a place", Shadows.shadowOf(shown).getContentTitle().toString());
        assertNotEquals(-1L, NudgeService.getLastTriggerTime(context));
        assertEquals(1L, NudgeService.getNextTriggerTime(context));
        // A new FirstNudge reads a display count of 1, so the count is kept outside the instance
        // the service used.
        assertEquals(1, new FirstNudge(context).getDisplayCount());
    }

    @Test
    public void otherActionsDoNothing() {
        NudgeService.registerNudgeClasses(Arrays.asList(FirstNudge.class));
        // Neither a null action nor an unknown one may post anything.
        send(null);
        send("SOMETHING_ELSE");
        assertTrue(Shadows.shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
