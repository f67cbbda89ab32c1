/*
 * Sends the app's background receivers what Android would deliver: install referrers, SMS sent and
 * delivered results, and boot and package-replaced events. It also calls onStartCommand on
 * MetricsService directly. The tests check the resulting sign-in state, started services,
 * scheduled alarms and log lines. Each test gets a reset TestApp, a new Backend and a Host. Where
 * the outcome depends on a server call, the test waits with host.settle instead of only idling the
 * main looper. nudgeAlarm picks the NudgeService alarm out of the shadow AlarmManager, and logged
 * searches ShadowLog for a tag by substring.
 */
package com.miritec.android.shared.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.SmsRetryService;
import com.miritec.android.metrics.MetricsService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.nudges.NudgeTimer;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.utils360.NudgeService;
import com.miritec.utils360.NudgeStore;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The app's background receivers and the metrics service, each sent what Android sends it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobsTest {
    /**
     * One hour in milliseconds, 3,600,000, used for the alarm interval and the trigger-time
     * bounds.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void installReferrerOfAnInviteSignsTheInvitedUserIn() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        JSONObject share = new JSONObject().put("name", "Carl Tester").put("email", new JSONArray().put("carl@example.com"));
        // Sharing the circle creates an invite on the server. The first entry of the answer's
        // shares array carries the inviteId and userId used below.
        JSONObject answer = new JSONObject(Life360Platform.getInterface(app).shareLife360(Map.of("circleId", circleId,
                "shares", new JSONArray().put(share).toString())).execute().body().string());
        JSONObject invite = answer.getJSONArray("shares").getJSONObject(0);
        // The stored credentials and platform interfaces are cleared, so the later sign-in can
        // only come from the referrer broadcast.
        SettingsPrefs.saveCredentials(app, null, null, null);
        Life360Platform.setInterfaces(null, null);

        // Another campaign's referrer is not an invite.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads&utm_content=x&utm_campaign=y"));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the queue untouched. A null result means a referrer from another source
        // started nothing.
        assertNull(shadowOf(app).peekNextStartedService());

        // The invite referrer puts the invite id in utm_content and uses the source value that the
        // first broadcast lacked.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=life360_invite&utm_content=" + invite.getString("inviteId") + "&utm_campaign=sms"));
        host.settle(500);

        assertTrue(SettingsPrefs.isLoggedIn(app));
        // The app is now signed in as the invited user whose id the share answer returned.
        assertEquals(invite.getString("userId"), SettingsPrefs.getUserId(app));
    }

    private Intent sms() {
        // The intent names SmsSendResultReceiver directly and carries the SMS type and message
        // extras that the retry is expected to pass on.
        return new Intent(app, SmsSendResultReceiver.class).putExtra("com.miritec.android.core.services.SMS_TYPE", "invite")
                .putExtra("com.miritec.android.core.services.SMS_MESSAGE", "Join my circle");
    }

    @Test
    public void failedSmsIsSentThroughThePlatformInstead() {
        // The initial code of the ordered broadcast is what the receiver reads as its result code,
        // the way SmsManager reports a send result.
        app.sendOrderedBroadcast(sms(), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(SmsRetryService.class.getName(), retry.getComponent().getClassName());
        // The retry goes to SmsRetryService with the platform-send action and keeps the original
        // message.
        assertEquals(app.getPackageName() + ".SmsRetryService.SMS_SEND_PLATFORM", retry.getAction());
        assertEquals("Join my circle", retry.getStringExtra("com.miritec.android.core.services.SMS_MESSAGE"));
    }

    @Test
    public void sentSmsNeedsNoRetry() {
        app.sendOrderedBroadcast(sms(), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A successful send starts no service and only logs under the receiver's tag.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Result OK", ShadowLog.getLogsForTag("SmsSendResultReceiver").get(0).msg);
    }

    @Test
    public void smsDeliveryIsLoggedEitherWay() {
        // Both outcomes are sent in order, so log 0 belongs to RESULT_OK and log 1 to
        // RESULT_CANCELED. The failure line ends with the message.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent delivered = new Intent(app, SmsDeliveredResultReceiver.class).putExtra("com.miritec.android.core.services.SMS_MESSAGE", "Join");
            app.sendOrderedBroadcast(delivered, null, null, null, result, null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsDeliveredResultReceiver");
        assertEquals("sms delivered", logs.get(0).msg);
        assertEquals("Delivering text message failed! Join", logs.get(1).msg);
    }

    /**
     * Returns the first alarm whose saved intent names NudgeService as its component, and checks
     * its action along the way. Returns null when there is no such alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm nudgeAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && NudgeService.class.getName().equals(intent.getComponent().getClassName())) {
                assertEquals("ACTION_TRIGGER_NEXT", intent.getAction());
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void nudgeTimerSchedulesTheDailyNudgeFromTheLastOne() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        // The circles are fetched and stored so the boot receiver finds the user's circle.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // now is taken before the broadcasts, and both trigger-time bounds are measured from it.
        long now = System.currentTimeMillis();

        // A new account: the first nudge comes within its first hour (moved into the day's hours).
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm first = nudgeAlarm();
        assertNotNull(first);
        // The nudge repeats once a day.
        assertEquals(24 * HOUR, first.interval);
        // The first trigger falls at most 11 hours from now, and the one after a recorded nudge at
        // least 15 hours from now. Because 11 is less than 15, the two windows never overlap, so
        // the second check shows the schedule was computed from the recorded nudge.
        assertTrue(first.triggerAtTime <= now + 11 * HOUR);

        // After a nudge, the next one is a day later.
        NudgeStore.getInstance(app).recordTrigger(NudgeService.class.getCanonicalName());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nudgeAlarm().triggerAtTime >= now + 15 * HOUR);
    }

    @Test
    public void foregroundingTheAppLeavesTheNudgesAlone() {
        app.sendBroadcast(new Intent(app.getPackageName() + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(nudgeAlarm());
        // The app is not signed in here. Foregrounding schedules no nudge alarm, and the minimum
        // interval stays at 55 minutes (3,300,000 ms).
        assertEquals(55 * 60 * 1000L, NudgeTimer.getMinInterval(app));
    }

    /**
     * A substring match over all entries for the tag, so a line counts whatever comes before or
     * after the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void metricsServiceLogsEachEventOnItsThread() throws Exception {
        Bundle event = new Bundle();
        event.putString("EXTRA_NAME", "SIGN_UP");
        // The metric's arguments arrive as a JSON string, and the timestamp is a plain long.
        event.putString("EXTRA_ARGS", "{\"step\":2}");
        event.putLong("EXTRA_TIMESTAMP", 1234L);
        Bundle answer = new Bundle();
        answer.putString("EXTRA_NAME", "invite");
        // Three attributes: via and sms form a pair, and the odd third one is expected to be
        // dropped.
        answer.putStringArray("EXTRA_ARGS", new String[]{"via", "sms", "dangling"});
        MetricsService service = Robolectric.buildService(MetricsService.class).create().get();

        // The three calls use start ids 1 to 3. The last one has an action the service does not
        // handle, and the two real events must still be logged.
        service.onStartCommand(new Intent(app.getPackageName() + ".MetricsApi.ACTION_METRIC_EVENT").putExtras(event), 0, 1);
        service.onStartCommand(new Intent(app.getPackageName() + ".MetricsApi.ACTION_ANSWERS_EVENT").putExtras(answer), 0, 2);
        service.onStartCommand(new Intent(app.getPackageName() + ".MetricsApi.UNKNOWN"), 0, 3);

        // The answers line is awaited, not asserted at once, because the service logs on its own
        // thread.
        TestApp.waitFor(() -> logged("MetricsService", "to answers"));
        // The metric line gives the name in quotes, the timestamp, null, and the raw JSON
        // arguments.
        assertTrue(logged("MetricsService", "logged metric \"SIGN_UP\" 1234 null {\"step\":2}"));
        // Attributes come in pairs; an odd last one is left out.
        assertTrue(logged("MetricsService", "logged {eventName:\"invite\", customAttributes:{via=sms}} to answers"));
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("MetricsService").get(0).type);
    }
}
