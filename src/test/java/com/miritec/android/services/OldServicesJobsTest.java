/*
 * Drives background services and receivers synchronously under Robolectric against an in-process
 * backend. Each test resets the app, signs Ann up through Backend and empties the started-service
 * list, so later getNextStartedService calls see only what the test itself triggers. Services run
 * on the test thread by building an IntentService and calling handleIntent. Their effects are read
 * back from the shadow AlarmManager, from the started-service list, or from the server through
 * ApiClient. Failures.addresses is static and shared across tests, so the test that reads it
 * clears it first.
 */
package com.miritec.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.telephony.SmsManager;

import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.services.SmsSenderService;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.receivers.SmsResultReceiver;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The older version's services and receivers of the manifest, then the rules they rest on: push
 * type codes and circle invitations answered through the older API calls.
 */
@RunWith(RobolectricTestRunner.class)
public class OldServicesJobsTest {
    /**
     * Token endpoint queried directly to see the server's state: 404 while no token is stored, 200
     * once an auth code has been posted.
     */
    private static final String TOKEN_URL = "https://api.tracker.example/v3/users/googlenow/token";
    /**
     * Robolectric's application, whose shadow records started services and scheduled alarms for
     * the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Built after TestApp.reset so every test works against a freshly reset app.
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        // Drops service intents queued during sign-up so that the first started service a test
        // reads is one its own steps caused.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Stops the backend after each test so nothing from it carries into the next one.
        backend.stop();
    }

    /**
     * Returns the first scheduled alarm whose saved PendingIntent targets GoogleNowService by
     * class name, or null when there is none; tests read null as retries having stopped.
     */
    private ScheduledAlarm googleNowAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms built on implicit intents have no component, so the null check comes before
            // the class name comparison.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GoogleNowService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void googleNowServiceRetriesDailyWhileTheServerHasNoToken() {
        // handleIntent runs the service's work on the test thread, so the alarm is already
        // scheduled when the assertion runs.
        Robolectric.buildIntentService(GoogleNowService.class, new Intent(app, GoogleNowService.class))
                .create().handleIntent();

        // No token on the server and none to be had from Google Now here: try again each day.
        assertEquals(AlarmManager.INTERVAL_DAY, googleNowAlarm().interval);
    }

    @Test
    public void googleNowServiceStopsRetryingOnceTheServerHasAToken() throws Exception {
        // First run with no token on the server, which schedules the daily retry checked just
        // below.
        Robolectric.buildIntentService(GoogleNowService.class, new Intent(app, GoogleNowService.class))
                .create().handleIntent();
        assertNotNull(googleNowAlarm());
        // Confirms the server really has no token before one is stored.
        assertEquals(404, ApiClient.get(app, TOKEN_URL).status);
        java.util.Map<String, String> code = Collections.singletonMap("code", "auth-code");
        // Posting any auth code stores a token on the server, which changes what the second run
        // sees.
        assertEquals(200, ApiClient.post(app, TOKEN_URL, code).status);

        Robolectric.buildIntentService(GoogleNowService.class, new Intent(app, GoogleNowService.class))
                .create().handleIntent();

        // Once the token exists the second run leaves no GoogleNowService alarm behind.
        assertNull(googleNowAlarm());
    }

    /** Records what SmsSenderService hands back when it cannot send. */
    static final class Failures implements SmsSenderService.SmsSendResultListener {
        /**
         * The listener type is serializable and this instance is handed into the intent built by
         * buildSendIntent.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Static so the record reaches the test no matter which listener instance the service
         * calls back.
         */
        static final List<String> addresses = new ArrayList<>();

        @Override
        public void onFailure(Context context, String inviteUserId, String address, String message, Bundle extras) {
            // Stores "address:method", for example "5551234:" followed by SEND_METHOD_CARRIER, so
            // one string shows both where the text went and how it is to be sent again.
            addresses.add(address + ":" + extras.getInt(SmsSenderService.SMS_SEND_METHOD));
        }

        @Override
        public void onSuccess(Context context, Bundle extras) {
        }
    }

    @Test
    public void smsResultReceiverResendsAFailedTextThroughThePlatform() throws Exception {
        // The list is static and outlives each test, so it starts empty here.
        Failures.addresses.clear();
        // setClass points the sent-status intent at SmsResultReceiver, as if the platform were
        // delivering the send result.
        Intent sent = SmsSenderService.buildSendIntent(app, "invite", "user-1", "5551234", "Join us", "", 0, new Failures())
                .setClass(app, SmsResultReceiver.class);

        // The initial result code of the ordered broadcast is what the receiver reads; a generic
        // failure takes the resend path.
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        // Runs the services the receiver started; the failure callback reaches Failures only from
        // there.
        new Host(app).runStartedServices();

        // Exactly one failure was reported, for the same address, and it names the carrier send
        // method.
        assertEquals(Collections.singletonList("5551234:" + SmsSenderService.SEND_METHOD_CARRIER), Failures.addresses);
    }

    @Test
    public void smsResultReceiverLeavesASentTextAlone() throws Exception {
        // No listener, since a successful send has nothing to report back.
        Intent sent = SmsSenderService.buildSendIntent(app, "invite", "user-1", "5551234", "Join us", "", 0, null)
                .setClass(app, SmsResultReceiver.class);

        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // RESULT_OK starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushTypesAreReadByTheirWholeCode() {
        // fromString matches the whole code exactly: "r" and "re" give different types, "R" is
        // unknown because matching is case-sensitive, and null gives TYPE_UNKNOWN instead of
        // throwing.
        assertEquals(PushNotificationType.TYPE_REQUEST_CHECKIN, PushNotificationType.fromString("r"));
        assertEquals(PushNotificationType.TYPE_REQUEST_CHECKIN_FAILED, PushNotificationType.fromString("re"));
        assertEquals(PushNotificationType.TYPE_CONNECTED_HOME_ARMED, PushNotificationType.fromString("chac"));
        assertEquals(PushNotificationType.TYPE_UNKNOWN, PushNotificationType.fromString("R"));
        assertEquals(PushNotificationType.TYPE_UNKNOWN, PushNotificationType.fromString(null));
        // Names, not codes, for the types that have no code.
        assertEquals(PushNotificationType.TYPE_NUDGE, PushNotificationType.getFromName("TYPE_NUDGE"));
        // getFromName looks up constant names, so a code such as "pa" is not a name and gives
        // TYPE_UNKNOWN.
        assertEquals(PushNotificationType.TYPE_UNKNOWN, PushNotificationType.getFromName("pa"));
    }

    /** Ann invites Ben (who signs up with the invited email) into her circle; Ben is signed in. */
    private String inviteBen() throws Exception {
        // Created while Ann is signed in, so she owns the circle and sends the invite.
        String circleId = backend.createCircle("Family");
        // One share entry holding a name and a list of emails, sent as a string form field.
        org.json.JSONArray shares = new org.json.JSONArray().put(new org.json.JSONObject()
                .put("name", "Ben Tester").put("email", new org.json.JSONArray().put("ben@example.com")));
        assertEquals(200, ApiClient.post(app, "https://api.example/v3/invites/share",
                java.util.Map.of("circleId", circleId, "shares", shares.toString())).status);
        // Signing up with the invited email after the share means the invite is already waiting
        // for that account.
        backend.signUp("Ben", "ben@example.com", "secret2");
        return circleId;
    }

    @Test
    public void aPendingInviteIsAcceptedWithItsSecret() throws Exception {
        String circleId = inviteBen();

        // Fetched as Ben, the invitee.
        List<PendingInvite> invites = PendingInvite.getInvitesFromApi(app);
        assertEquals(1, invites.size());
        assertEquals("Ann", invites.get(0).getInvitedByFirstName());
        assertEquals(circleId, invites.get(0).getCircle().getId());
        // Accepting uses the invite's own id and secret.
        invites.get(0).accept(app);

        // An accepted invite no longer shows as pending.
        assertTrue(PendingInvite.getInvitesFromApi(app).isEmpty());
        // Accepting asks for the circles again.
        assertEquals(app.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aDeclinedInviteTakesTheInviteeOutOfTheCircle() throws Exception {
        String circleId = inviteBen();

        // Declining the only pending invite.
        PendingInvite.getInvitesFromApi(app).get(0).decline(app);

        assertTrue(PendingInvite.getInvitesFromApi(app).isEmpty());
        // 403 shows Ben has no access to the circle after declining.
        assertEquals(403, ApiClient.get(app, "https://api.example/v3/circles/" + circleId).status);
    }

    @Test
    public void anInviteWithAWrongSecretIsRefused() throws Exception {
        inviteBen();
        PendingInvite real = PendingInvite.getInvitesFromApi(app).get(0);
        // Same id and circle as the real invite, only the secret differs, so the refusal comes
        // from the secret check alone.
        PendingInvite forged = PendingInvite.createBranchInvite(real.getId(), "guess", "Ben", null, real.getCircle());

        try {
            forged.accept(app);
            // Reached only if accept did not throw, which fails the test.
            throw new AssertionError("accepted");
        } catch (ApiException e) {
            // The server's refusal text comes through as the ApiException message.
            assertEquals("This invitation is not valid", e.getMessage());
        }
        // A refused attempt leaves the real invite pending.
        assertFalse(PendingInvite.getInvitesFromApi(app).isEmpty());
    }

    @Test
    public void smsRetryServiceQueuesATextAndSendsItAgain() {
        // No listener is needed, since the test only follows the intent through the retry queue.
        Intent sms = SmsSenderService.buildSendIntent(app, "invite", "user-1", "5551234", "Join us", "", 0, null);
        // addRetrySms starts SmsRetryService with the text; the next step runs that start so the
        // text is stored in the queue.
        com.miritec.android.core.services.SmsRetryService.addRetrySms(app, sms);
        Robolectric.buildIntentService(com.miritec.android.core.services.SmsRetryService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();

        // Starts the service again, this time to send everything in the queue.
        com.miritec.android.core.services.SmsRetryService.retryAllSmsInQueue(app);
        Robolectric.buildIntentService(com.miritec.android.core.services.SmsRetryService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();

        // Flushing the queue starts SmsSenderService carrying the stored address and message.
        Intent resend = shadowOf(app).getNextStartedService();
        assertEquals(SmsSenderService.class.getName(), resend.getComponent().getClassName());
        assertEquals("5551234", resend.getStringExtra(SmsSenderService.SMS_ADDRESS));
        assertEquals("Join us", resend.getStringExtra(SmsSenderService.SMS_MESSAGE));
        // The retry count goes up from its default of 0 to 1.
        assertEquals(1, resend.getIntExtra(SmsSenderService.SMS_RETRY_COUNT, 0));
    }
}
