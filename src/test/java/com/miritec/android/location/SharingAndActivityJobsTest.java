/*
 * Robolectric tests that drive location sharing, activity detection uploads, two broadcast
 * receivers and the location request queue against a Backend and Host built fresh for each test.
 * Service starts are only recorded by the shadow application, so helpers pull the recorded intents
 * off that queue and run the named service in process, and the tests then read results back
 * through the API, shared preferences, scheduled alarms, files and databases. Setup resets TestApp
 * before creating Backend and Host, and teardown stops the backend, so no state carries from one
 * test to the next.
 */
package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.location.database.LocationDatabase;
import com.miritec.android.location.database.LocationDatabase2;
import com.miritec.android.location.location_sharing.LocationSharingActivity;
import com.miritec.android.location.location_sharing.LocationSharingService;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.FileLogger;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * Location sharing (screen and service), activity detection (receivers and service), the file
 * log and legacy location database receivers, and the location request queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingAndActivityJobsTest {
    /**
     * ACTIVITY_PREFS names the preferences file and LAST_SENT the key holding the last upload time
     * in epoch milliseconds. Tests set it ahead of the clock to make an upload not yet due, set it
     * to 1 to make one due, and read it back to see whether an upload happened.
     */
    private static final String ACTIVITY_PREFS = "ActivityDetectionServicePrefFile";
    private static final String LAST_SENT = "PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT";

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before Backend and Host are built, so both start against reset app state rather
        // than state left by an earlier test.
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A new interface on each call, used to read what the server now holds instead of trusting the
     * app's local copies.
     */
    private Life360Api api() {
        return Life360Platform.getInterface(app);
    }

    /** Ann's circle, which Bob joined; Ann is signed in and it is her active circle. */
    private String circleWithBob() throws Exception {
        String annId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        backend.addMember(circleId, "Bob", "bob@example.com");
        // The circle must be saved locally before it is made active; getActiveCircle in later
        // steps returns this saved copy.
        CircleManager.getInstance(app).saveCircle(api().getCircle(circleId).execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);
        return annId;
    }

    /**
     * Only the latitude varies, so each sample can be told apart by it alone, e.g. 37.2 is the
     * sent sample and 37.3 the raw one.
     */
    private static Location location(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(-122.2);
        location.setAccuracy(15f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** An activity recognition result as Play services broadcasts it to the app. */
    private Intent recognized(int type, int confidence) {
        Intent intent = IntentFactory.create(app, ".CustomIntent.ACTION_ACTIVITY_DETECTED");
        // The two confidences always add up to 100, e.g. IN_VEHICLE 90 is paired with STILL 10,
        // and WALKING 60 with STILL 40.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(type, confidence),
                new DetectedActivity(DetectedActivity.STILL, 100 - confidence)), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        return intent;
    }

    /** The started service request with this action suffix (others are dropped); null when none. */
    private Intent startedService(String actionSuffix) {
        // Drains the queue: intents that do not match are consumed and lost, and a matched one is
        // removed too, so a later call only sees services started after this one.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getAction() != null && intent.getAction().endsWith(actionSuffix)) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the intent names by action only, as the manifest resolves it. */
    private void runActivityDetectionService(Intent intent) {
        // Fails the test unless the manifest resolves the action-only intent to this service, then
        // runs create, handleIntent and destroy synchronously on the calling thread.
        assertEquals(ActivityDetectionService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildIntentService(ActivityDetectionService.class, intent).create().handleIntent().destroy();
    }

    /** The alarms that fire the upload scheduler. */
    private List<ScheduledAlarm> uploadAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        List<ScheduledAlarm> found = new ArrayList<>();
        // Other alarms are skipped, as are those whose saved intent has no explicit component.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && ActivityDetectionUploadScheduler.class.getName().equals(intent.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    // region Location sharing

    @Test
    public void locationSharingScreenListsTheMembersAndTurnsTheUsersSharingOff() throws Exception {
        String annId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        backend.addMember(circleId, "Bob", "bob@example.com");
        // Opened before the active circle is stored: the list fills in once UpdateService fetched it.
        LocationSharingActivity screen = Robolectric.buildActivity(LocationSharingActivity.class,
                LocationSharingActivity.createIntent(app)).setup().get();
        UpdateService.requestCircleUpdate(app, circleId);
        // Runs the update service the request queued; until then the screen has nothing to show.
        host.runStartedServices();
        TestApp.waitFor(() -> screen.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        RecyclerView list = screen.findViewById(R.id.members_recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 is the signed-in user and row 1 the other member, in the order the list shows
        // them.
        View ann = list.getChildAt(0);
        View bob = list.getChildAt(1);
        assertEquals("Ann Tester", ((TextView) ann.findViewById(R.id.member_name)).getText().toString());
        // Only the signed-in user's row offers a switch; the other member's row hides it and shows
        // a status text instead.
        assertEquals(View.VISIBLE, ann.findViewById(R.id.sharing_switch).getVisibility());
        assertEquals("Bob Tester", ((TextView) bob.findViewById(R.id.member_name)).getText().toString());
        assertEquals(View.GONE, bob.findViewById(R.id.sharing_switch).getVisibility());
        assertEquals(app.getString(R.string.sharing_location), ((TextView) bob.findViewById(R.id.sharing_status)).getText().toString());

        // The click queues a service request, which only runs when the started services are run on
        // the next line.
        ann.findViewById(R.id.sharing_switch).performClick();
        host.runStartedServices();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.location_sharing_turned_off), ShadowToast.getTextOfLatestToast());
        // Checked on the server, so the flag must have been sent, not only changed on screen.
        assertFalse(api().getCircle(circleId).execute().body().getFamilyMember(annId).features.shareLocation);
    }

    @Test
    public void locationSharingServiceAnswersARefusedChangeWithTheServersMessage() throws Exception {
        circleWithBob();
        // A copy of the stored circle with an id the server does not know, so the share change is
        // refused.
        Circle unknown = new Circle(CircleManager.getInstance(app).getActiveCircle());
        unknown.setId("no-such-circle");
        // One-element arrays because the anonymous receiver can only write to effectively final
        // locals.
        int[] code = {0};
        String[] message = {null};
        LocationSharingService.requestCircleShareLocation(app, unknown, false, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                message[0] = resultData.getString(".CustomIntent.EXTRA_MESSAGE");
            }
        });
        host.runStartedServices();
        // Result code 2 is what the service sends back for this refused change, with the server's
        // error text in EXTRA_MESSAGE.
        assertEquals(2, code[0]);
        assertTrue(message[0], message[0].contains("No such circle"));
        // Without its share flag, the request is dropped.
        app.startService(new Intent(app, LocationSharingService.class)
                .setAction(app.getPackageName() + ".CustomIntent.ACTION_SET_LOCATION_SHARING"));
        host.runStartedServices();
    }

    // endregion

    // region Activity detection

    @Test
    public void aDetectedActivityIsStoredAndUploaded() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        app.sendBroadcast(recognized(DetectedActivity.IN_VEHICLE, 90));
        // Idling the main looper delivers the broadcast, and the receiver then starts the store
        // request that the next line picks up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = startedService(".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION");
        assertEquals("in_vehicle", store.getStringExtra("EXTRA_NEW_ACTIVITY_NAME"));
        runActivityDetectionService(store);
        long sent = app.getSharedPreferences(ACTIVITY_PREFS, 0).getLong(LAST_SENT, 0);
        // An upload happened during this test only if the stored time lies within the last minute.
        assertTrue(sent > System.currentTimeMillis() - 60_000);

        // An unsure or tilting reading is left out.
        app.sendBroadcast(recognized(DetectedActivity.WALKING, 60));
        app.sendBroadcast(recognized(DetectedActivity.TILTING, 90));
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier store intent was already taken off the queue, so null means neither of the
        // two new broadcasts queued one.
        assertNull(startedService(".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION"));
    }

    @Test
    public void anUploadNotDueYetWaitsForTheSchedulersAlarm() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        // One minute in the future, so the stored activity is not yet due to be sent and the
        // service has to schedule instead.
        app.getSharedPreferences(ACTIVITY_PREFS, 0).edit().putLong(LAST_SENT, System.currentTimeMillis() + 60_000).commit();
        app.sendBroadcast(recognized(DetectedActivity.ON_FOOT, 80));
        shadowOf(Looper.getMainLooper()).idle();
        runActivityDetectionService(startedService(".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION"));
        List<ScheduledAlarm> scheduled = uploadAlarms();
        // Exactly one alarm, on the elapsed-realtime clock with wakeup, so it can fire while the
        // device sleeps.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).type);

        // The alarm: the scheduler asks the service to send, which it does once the time has come.
        app.getSharedPreferences(ACTIVITY_PREFS, 0).edit().putLong(LAST_SENT, 1L).commit();
        // Fires the pending intent directly instead of advancing the clock; idling then lets the
        // scheduler start the send request.
        scheduled.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runActivityDetectionService(startedService(".CustomIntent.ACTION_SEND_ACTIVITY_DETECTION"));
        assertTrue(app.getSharedPreferences(ACTIVITY_PREFS, 0).getLong(LAST_SENT, 0) > 1L);
        // After a successful send no upload alarm is left scheduled.
        assertTrue(uploadAlarms().isEmpty());
    }

    // endregion

    // region Receivers

    @Test
    public void fileLogReceiverAppendsEachLine() throws Exception {
        app.sendBroadcast(new Intent(app, FileLogReceiver.class).putExtra("EXTRA_LOG_DATA", "first"));
        // Carries no log data, so nothing may be written for it; the file must hold exactly the
        // two lines, in order.
        app.sendBroadcast(new Intent(app, FileLogReceiver.class));
        app.sendBroadcast(new Intent(app, FileLogReceiver.class).putExtra("EXTRA_LOG_DATA", "second"));
        shadowOf(Looper.getMainLooper()).idle();
        File log = new File(app.getFilesDir(), FileLogger.FILE_NAME);
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void databaseReceiverSavesEachKindOfSampleInItsStore() {
        String prefix = app.getPackageName() + ".SharedIntents.ACTION_SAVE_";
        // The action is implicit, so setPackage keeps delivery inside this app's receiver.
        app.sendBroadcast(new Intent(prefix + "FILTERED_SAMPLE_TO_LEGACY_DATABASE").setPackage(app.getPackageName())
                .putExtra("EXTRA_LOCATION_DATA", location(37.1)).putExtra("EXTRA_LMODE_DATA", "fore"));
        app.sendBroadcast(new Intent(prefix + "SENT_SAMPLE_TO_LEGACY_DATABASE").setPackage(app.getPackageName())
                .putExtra("EXTRA_LOCATION_DATA", location(37.2)));
        app.sendBroadcast(new Intent(prefix + "RAW_SAMPLE_TO_LEGACY_DATABASE").setPackage(app.getPackageName())
                .putExtra("EXTRA_LOCATION_DATA", location(37.3)));
        // Without a location nothing is saved.
        app.sendBroadcast(new Intent(prefix + "SENT_SAMPLE_TO_LEGACY_DATABASE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        LocationDatabase.LocationBatch batch = new LocationDatabase(app).getLocationBatch();
        // Only the filtered sample goes to this store, with its lmode kept as a field of the saved
        // JSON object.
        assertEquals(1, batch.locations.length());
        assertEquals("fore", batch.locations.optJSONObject(0).optString("lmode"));
        try (Cursor sent = new LocationDatabase2(app).getReadableDatabase().rawQuery("SELECT latitude FROM sent_locations", null)) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            assertEquals(37.2, sent.getDouble(0), 1e-9);
        }
        // The raw sample is not put in either database; it becomes the snapshot that PolicyStore
        // returns.
        assertEquals(37.3, PolicyStore.getLocationSnapshot(app, null).location.getLatitude(), 1e-9);
    }

    // endregion

    // region Location request queue

    private static class Answer extends TaskQueueService.RequestListener {
        /**
         * Volatile so the value set by a callback is seen by the waitFor condition, which reads it
         * outside the callback.
         */
        volatile String outcome;

        Answer() {
            // A main-looper handler, so the callbacks are posted to the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onRequestConnectionError(ServiceRequest request, int statusCode) {
            outcome = "connection " + statusCode;
        }

        @Override
        public void onRequestDataError(ServiceRequest request) {
            outcome = "data";
        }

        @Override
        public void onRequestFinished(ServiceRequest request, Bundle resultData) {
            outcome = "finished";
        }
    }

    /**
     * addRequest must start exactly one service, since the next started intent is taken as the one
     * to run.
     */
    private void runQueue(ServiceRequest request) {
        LocationRequestService.addRequest(app, request);
        // startCommand with start id 1 hands the queued request to the service as the system would
        // on a first start.
        Robolectric.buildService(LocationRequestService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void locationRequestServicePutsTheLocationAndAnswersTheListener() throws Exception {
        String annId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        // Extra data sent along with the location.
        Bundle extras = new Bundle();
        extras.putString("ssid", "home-wifi");
        Answer put = new Answer();
        runQueue(LocationRequestService.newPutLocationRequest(location(37.4), "fore", extras,
                "Bearer " + SettingsPrefs.getAccessToken(app)).setListener(put));
        TestApp.waitFor(() -> put.outcome != null);
        assertEquals("finished", put.outcome);
        // Read from the server: the put succeeded only if the member's stored latitude is now
        // 37.4.
        assertEquals(37.4, api().getCircle(circleId).execute().body().getFamilyMember(annId).getLocation().getLatitude(), 1e-9);

        // A refused token is a connection error with the server's status.
        Answer refused = new Answer();
        runQueue(LocationRequestService.newPutLocationRequest(location(37.5), "fore", extras, "Bearer expired")
                .setListener(refused));
        TestApp.waitFor(() -> refused.outcome != null);
        assertEquals("connection 401", refused.outcome);

        // A position the geocoder has no address for is a data error.
        Answer reverse = new Answer();
        runQueue(LocationRequestService.newReverseGeocodeRequest(37.0, -122.0).setListener(reverse));
        TestApp.waitFor(() -> reverse.outcome != null);
        // The listener is told of a data error, not a connection error, when the geocoder finds no
        // address for the position.
        assertEquals("data", reverse.outcome);
    }

    // endregion
}
