/*
 * Exercises the location services and broadcast receivers of the manifest, then the rules behind
 * them, under Robolectric with the main looper idled by hand. setUp loads feature flags, idles so
 * the app's reaction to the flag update runs, then resets PolicyStore, cancels every alarm and
 * clears the recorded broadcasts and started services. Each test therefore sees only what it
 * triggers. Most tests send a broadcast built by IntentFactory.create, idle to deliver it, and
 * check the outcome through the alarm, sent, lastBroadcast and jobs helpers. Tests that reach the
 * server start a Backend and poll it, and tearDown stops the Backend only when one was started.
 */
package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belroria.android.c.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.LocationPutResponse;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.controllers.EventController;
import com.miritec.android.location.database.LocationDatabase;
import com.miritec.android.location.geofence.LocalGeofenceService;
import com.miritec.android.location.recievers.GeofenceViolationReceiverForLegacy;
import com.miritec.android.location.services.LocationJobService;
import com.miritec.android.location.utils.LocationBatchingService;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;
import com.miritec.utils360.FileCache;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The location jobs of the manifest (services and receivers), then the rules they rest on: the
 * location policies, the batch upload and the filters on sent locations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * The FileCache entry where the local geofence service keeps its places.
     */
    private static final String PLACES_FILE = "location.LocationData.localGeofences";
    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // Flags loaded as the app keeps them (else each flag check asks a server for them). The
        // app answers the flags update (update timer, base policies); then each test starts
        // from a clean location state.
        Features.initialize(app, new JSONObject("{\"none\": {\"user\": 0}}"));
        // Lets the app's receivers handle the flags update before the state is reset.
        idle();
        PolicyStore.reset(app);
        // Both the alarm and its PendingIntent are cancelled, so no alarm set during the flags
        // update is later found by the alarm helper.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            alarms().cancel(alarm.operation);
            alarm.operation.cancel();
        }
        // Broadcasts and services counted in a test must come from that test, since sent and
        // getNextStartedService see everything recorded.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    // region Services

    @Test
    public void batteryTrackingServiceReportsTheDrainPerHour() throws Exception {
        // Turns the battery tracking flag on; the services started by that update are cleared
        // next.
        Features.initialize(app, new JSONObject("{\"batteryTracking\": {\"user\": 1}}"));
        idle();
        shadowOf(app).clearStartedServices();
        // A sticky battery broadcast at level 80 of scale 100, which is 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SharedPreferences prefs = app.getSharedPreferences("BatteryTrackingServicePrefFile", 0);
        // The last reading was 82 percent, 30 minutes ago.
        long last = System.currentTimeMillis() - 30 * 60 * 1000L;
        prefs.edit().putLong("SHARED_PREF_LAST_TIME_UPDATED", last)
                .putFloat("SHARED_PREF_LAST_RECORDED_BATTERY_LEVEL", 82f).apply();

        BatteryTrackingService.maybeSendMetrics(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // The IntentService handles the intent synchronously here.
        Robolectric.buildIntentService(BatteryTrackingService.class, intent).create().handleIntent();

        String event = lastLog("Analytics");
        // 82 - 80 = 2 points over half an hour gives 4.0 percent per hour; the current level is
        // reported as 80.0.
        assertTrue(event, event.startsWith("battery_tracking") && event.contains("battery_drain=2.0")
                && event.contains("percent_drain_per_hour=4.0") && event.contains("battery_level=80.0"));
        // The stored time becomes the EXTRA_CURR_TIME the service was started with.
        assertEquals(intent.getLongExtra("EXTRA_CURR_TIME", 0), prefs.getLong("SHARED_PREF_LAST_TIME_UPDATED", 0));
        // The next check comes within 20 minutes: no new metrics
        BatteryTrackingService.maybeSendMetrics(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendLocationServiceSetsTheUsersLocationAndGeofencesNearbyPlaces() throws Exception {
        String userId = signIn();
        Circle circle = api().createCircle("Home", "family").execute().body();
        // The place sits at 37.5, -122.2 with radius 150, and location() always uses longitude
        // -122.2, so the sent location falls inside it.
        api().createPlace(circle.getId(), "School", 37.5, -122.2, 150f, 0).execute();

        SendLocationService.startSendLocation(app, location(37.5, 12f, 0), "int", new Bundle(), false);
        Robolectric.buildIntentService(SendLocationService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();

        MapLocation shown = memberLocation(circle.getId(), userId);
        assertEquals(37.5, shown.getLatitude(), 1e-6);
        assertEquals(12f, shown.getAccuracy(), 1e-3);
        // The answer names the place, which the app geofences
        Intent geofences = awaitStartedService(LocalGeofenceService.class);
        LocationPutResponse places = geofences.getParcelableExtra("EXTRA_PLATFORM_GEOFENCE_LIST");
        // The server answer carries the radius as the string "150.0".
        assertEquals("150.0", places.places.get(0).radius);
        assertEquals(1, PolicyStore.getPlaces(app).size());
    }

    @Test
    public void locationBatchingServiceUploadsTheStoredSamplesOnceTheServerTakesThem() throws Exception {
        // The Backend runs, but no one is signed in yet.
        startBackend();
        // Signed out: the upload fails and the sample waits for the next batch
        runBatch(location(37.1, 20f, 0));
        // The failed upload leaves the sample stored for the next batch.
        assertEquals(1, new LocationDatabase(app).getLocationBatch().locations.length());

        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        Circle circle = api().createCircle("Home", "family").execute().body();
        // This batch uploads the waiting sample together with the new one.
        runBatch(location(37.2, 20f, 0));

        // The emptied database returns null, and the server keeps both samples, with 37.2 as the
        // latest.
        assertNull(new LocationDatabase(app).getLocationBatch());
        assertEquals(37.2, memberLocation(circle.getId(), userId).getLatitude(), 1e-6);
        assertEquals(2, history(circle.getId()).length());
    }

    @Test
    public void locationJobServiceStartsTheHeartbeatCheckForASignedInUser() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationJobService service = Robolectric.buildService(LocationJobService.class).create().get();
        // Signed out: no heartbeat
        assertFalse(service.onStartJob(jobParameters(1)));
        assertEquals(0, sent(".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK"));

        // Saved credentials are enough for the service to treat the user as signed in.
        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        assertFalse(service.onStartJob(jobParameters(1)));
        assertEquals(1, sent(".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK"));
    }

    @Test
    public void foregroundNotificationServiceShowsUntilItsTimeout() {
        // A 10000 ms timeout.
        Intent intent = new Intent(app, ForegroundNotificationService.class).putExtra("timeout", 10000L);
        ForegroundNotificationService service = Robolectric.buildService(ForegroundNotificationService.class, intent)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(app.getString(R.string.updating),
                shadowOf(shadow.getLastForegroundNotification()).getContentText().toString());

        // After 10 seconds of idled looper time the service is still running, and by 12 seconds it
        // has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadow.isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void localGeofenceServiceDropsItsGeofencesWhenTheServerSendsNoPlaces() {
        // A cached place p1 that the empty server list should remove.
        FileCache.write(app, PLACES_FILE, places("p1"));

        // No place ids, so the update holds an empty list.
        LocalGeofenceService.startUpdate(app, places());
        LocalGeofenceService service = Robolectric.buildService(LocalGeofenceService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        assertNull(FileCache.read(app, PLACES_FILE, LocationPutResponse.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // endregion

    // region Receivers

    @Test
    public void cellLocationManagerAlarmSchedulesTheCellCheck() {
        app.sendBroadcast(IntentFactory.create(app, ".location.CELL_ALARM_ACTION"));
        idle();

        // The alarm is set again 5 minutes ahead on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000L, alarm(".location.CELL_ALARM_ACTION").triggerAtTime);
        // The cell alarm also queues job 2, carrying the serving-cell check action and a 60000 ms
        // maximum delay.
        JobInfo job = jobs().getPendingJob(2);
        assertEquals(".location.CHECK_SERVING_CELL_CHANGE", job.getExtras().getString("action"));
        assertEquals(60000L, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void locationAlarmManagerTimeoutSendsTheSavedLocation() {
        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        // A saved snapshot with accuracy 300, together with an active update policy.
        PolicyStore.saveLocationSnapshot(app, location(37.7, 300f, 0), null, "back", null);
        PolicyStore.activatePolicy(app, "update", null);

        app.sendBroadcast(IntentFactory.create(app, ".location.ACTION_INT_POLICY_ALARM"));
        idle();

        Intent send = shadowOf(app).getNextStartedService();
        // The policy timeout sends the saved snapshot in "int" mode and ends the update policy.
        assertEquals("int", send.getStringExtra("lmode"));
        assertEquals(37.7, ((Location) send.getParcelableExtra("location")).getLatitude(), 1e-6);
        assertFalse(PolicyStore.isPolicyActive(app, "update", null));
    }

    @Test
    public void locationDispatchSavesAReceivedLocationAndTheUpdatePolicySendsIt() {
        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        PolicyStore.activatePolicy(app, "update", null);

        // A time more than 10 s ahead of the clock is dropped
        locate(location(37.1, 20f, -60000L));
        assertNull(LocationDispatch.getLastLocation(app));
        // A location stamped with the current time is kept.
        locate(location(37.8, 20f, 0));

        assertEquals(37.8, LocationDispatch.getLastLocation(app).getLatitude(), 1e-6);
        // The active update policy makes the kept location be sent, and then the policy ends.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(37.8, ((Location) send.getParcelableExtra("location")).getLatitude(), 1e-6);
        assertFalse(PolicyStore.isPolicyActive(app, "update", null));
    }

    @Test
    public void updateDispatchTimerAsksForAnUpdateAndSetsTheNextTimer() {
        app.sendBroadcast(IntentFactory.create(app, ".update.SEND_UPDATE_TIMER"));
        idle();

        // One update request is sent, and the timer is set again 900000 ms, or 15 minutes, ahead.
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
        assertEquals(SystemClock.elapsedRealtime() + 900000L, alarm(".update.SEND_UPDATE_TIMER").triggerAtTime);
        // Not charging: a job waits for the power to be connected
        assertTrue(jobs().getPendingJob(1).isRequireCharging());
    }

    @Test
    public void wifiConnectionReceiverTracksTheStrongestAccessPointUntilItIsStable() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PolicyStore.activatePolicy(app, "movement", null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The "Cafe" access point at -40 dBm is stronger than "Home" at -70 dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:aa", "", -70, 2412),
                ShadowScanResult.newInstance("Cafe", "bb:bb", "", -40, 2412)));

        // A new access point: the movement policy asks for an update, a timeout waits for results
        app.sendBroadcast(IntentFactory.create(app, ".location.SCAN_RESULTS"));
        idle();
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
        assertNotNull(alarm(".location.SCAN_TIMEOUT"));

        // Seen again: the scans stop for a minute
        app.sendBroadcast(IntentFactory.create(app, ".location.SCAN_RESULTS"));
        idle();
        // The repeated scan asks for no second update; the timeout alarm is cancelled and the next
        // scan waits 60 seconds.
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
        assertNull(alarm(".location.SCAN_TIMEOUT"));
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm(".location.SCAN_ALARM").triggerAtTime);
        // WifiScanReceiver is disabled while the scans are paused.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new android.content.ComponentName(app, WifiScanReceiver.class)));
    }

    @Test
    public void wifiScanReceiverRelaysScanResultsToTheConnectionReceiver() {
        // The system scan-results broadcast is relayed as an explicit broadcast to
        // WifiConnectionReceiver, and a scan timeout alarm is set.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        Intent relay = lastBroadcast(".location.SCAN_RESULTS");
        assertEquals(WifiConnectionReceiver.class.getName(), relay.getComponent().getClassName());
        assertNotNull(alarm(".location.SCAN_TIMEOUT"));
    }

    @Test
    public void geofenceViolationReceiverAsksForOneUpdateOnATransition() {
        // An intent with a geofence error code asks for no update.
        Intent error = IntentFactory.create(app, ".geofence.OUTER_GEOFENCE").putExtra("gms_error_code", 1000);
        new GeofenceViolationReceiverForLegacy().onReceive(app, error);
        assertEquals(0, sent(".location.START_ONE_UPDATE"));

        Intent exit = IntentFactory.create(app, ".geofence.OUTER_GEOFENCE")
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT);
        Geofence fence = new Geofence.Builder().setRequestId("p1_OUTER").setCircularRegion(37.5, -122.2, 180f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // Puts the fence list into the intent the way location services deliver it, with an exit
        // transition on request id "p1_OUTER".
        SafeParcelableSerializer.serializeIterableToIntentExtra(Arrays.asList((SafeParcelable) fence), exit,
                "com.google.android.location.intent.extra.geofence_list");
        new GeofenceViolationReceiverForLegacy().onReceive(app, exit);
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
    }

    @Test
    public void locationReceiverHandsHeartbeatsOfASignedInUserToTheEventController() {
        // Signed out: ignored
        app.sendBroadcast(IntentFactory.create(app, ".SharedIntents.ACTION_HEARTBEAT_TIMER"));
        idle();
        // When signed out, the heartbeat starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        app.sendBroadcast(IntentFactory.create(app, ".SharedIntents.ACTION_HEARTBEAT_TIMER"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Once signed in, the heartbeat is handed on to EventController with the same action.
        assertEquals(EventController.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getAction().endsWith(".SharedIntents.ACTION_HEARTBEAT_TIMER"));
    }

    // endregion

    // region Rules

    @Test
    public void sendLocationServiceDropsLocationsFiveMinutesOldOrFromTheFuture() throws Exception {
        String userId = signIn();
        Circle circle = api().createCircle("Home", "family").execute().body();

        // Locations 5 minutes old and 1 minute in the future are dropped; one 4 minutes old is
        // sent.
        sendLocation(location(1.0, 10f, 5 * 60 * 1000L));
        sendLocation(location(2.0, 10f, -60000L));
        sendLocation(location(3.0, 10f, 4 * 60 * 1000L));

        assertEquals(3.0, memberLocation(circle.getId(), userId).getLatitude(), 1e-6);
        // Only the 4-minute-old location reaches the server's history.
        assertEquals(1, history(circle.getId()).length());
    }

    @Test
    public void appForegroundStartsTheForegroundAndBasePoliciesAndLogoutStopsThem() {
        app.sendBroadcast(IntentFactory.create(app, ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND"));
        idle();
        // Coming to the foreground activates the foreground, movement and geofence policies and
        // sets the cell alarm.
        assertTrue(PolicyStore.getActivePolicies(app, null).containsAll(Arrays.asList("foreground", "movement", "geofence")));
        assertNotNull(alarm(".location.CELL_ALARM_ACTION"));

        app.sendBroadcast(IntentFactory.create(app, ".Life360BaseApplication.ACTION_APP_TO_BACKGROUND"));
        idle();
        // Going to the background ends only the foreground policy.
        assertFalse(PolicyStore.isPolicyActive(app, "foreground", null));
        assertTrue(PolicyStore.isPolicyActive(app, "movement", null));

        app.sendBroadcast(IntentFactory.create(app, ".location.LOGOUT"));
        idle();
        // Logout ends the remaining policies and cancels the cell alarm.
        assertFalse(PolicyStore.isPolicyActive(app, "movement", null));
        assertFalse(PolicyStore.isPolicyActive(app, "geofence", null));
        assertNull(alarm(".location.CELL_ALARM_ACTION"));
    }

    @Test
    public void aNewServingCellAsksForOneUpdateUntilTheMovementAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        PolicyStore.activatePolicy(app, "movement", null);

        // The first cell seen asks for no update.
        checkCell(1);
        assertEquals(0, sent(".location.START_ONE_UPDATE"));
        checkCell(2);
        // A change of serving cell asks for one update and sets the movement alarm 5 minutes
        // ahead.
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000L, alarm(".location.ACTION_MOVE_POLICY_ALARM").triggerAtTime);
        // A further change before that alarm fires asks for nothing.
        checkCell(3);
        assertEquals(1, sent(".location.START_ONE_UPDATE"));

        app.sendBroadcast(IntentFactory.create(app, ".location.ACTION_MOVE_POLICY_ALARM"));
        idle();
        // Once the movement alarm has fired, the next cell change asks again.
        checkCell(4);
        assertEquals(2, sent(".location.START_ONE_UPDATE"));
    }

    @Test
    public void shutdownSendsAFreshLocationButAnOldOneStartsAnUpdate() {
        SettingsPrefs.saveCredentials(app, "u1", "token", "Bearer");
        // A snapshot 10 minutes old is sent at shutdown with the shutdown flag.
        PolicyStore.saveLocationSnapshot(app, location(37.3, 20f, 10 * 60 * 1000L), null, "back", null);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("shutdown", false));

        // At 16 minutes old nothing is sent; the update policy is activated instead.
        PolicyStore.saveLocationSnapshot(app, location(37.3, 20f, 16 * 60 * 1000L), null, "back", null);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PolicyStore.isPolicyActive(app, "update", null));
    }

    @Test
    public void smartRealtimeRunsAtMostTenMinutes() {
        // Asks for 900000 ms, which is 15 minutes.
        Intent intent = IntentFactory.create(app, ".location.SMART_REALTIME").putExtra("extra-smart-realtime-timeout", 900000L);
        long before = System.currentTimeMillis();
        app.sendBroadcast(intent);
        idle();

        assertTrue(PolicyStore.isPolicyActive(app, "smart-realtime", null));
        long timeout = PolicyStore.getLong(app, "SMART-REALTIME-TIMEOUT", 0L, null);
        // The stored timeout is capped at 600000 ms, 10 minutes after the broadcast; the bounds
        // before and after the send absorb the time the test takes.
        assertTrue(timeout >= before + 600000L && timeout <= System.currentTimeMillis() + 600000L);
    }

    @Test
    public void networkBackSendsAnOverdueUpdateElseRealignsTheTimer() {
        long now = System.currentTimeMillis();
        // The last update was 5 minutes ago, so none is due yet.
        PolicyStore.putLong(app, "update_last_time", now - 5 * 60 * 1000L, null);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(0, sent(".location.START_ONE_UPDATE"));
        long remaining = alarm(".update.SEND_UPDATE_TIMER").triggerAtTime - SystemClock.elapsedRealtime();
        // With the 15-minute timer, 15 - 5 leaves 10 minutes; the lower bound of 9 minutes allows
        // for elapsed time.
        assertTrue(remaining > 9 * 60 * 1000L && remaining <= 10 * 60 * 1000L);
        assertTrue(jobs().getPendingJob(1).isRequireCharging());

        // 31 minutes since the last update is overdue, so the same broadcast asks for one at once.
        PolicyStore.putLong(app, "update_last_time", now - 31 * 60 * 1000L, null);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(1, sent(".location.START_ONE_UPDATE"));
    }

    @Test
    public void airplaneModeEndsTheUpdatePolicyAndWaitsForANetwork() {
        PolicyStore.activatePolicy(app, "update", null);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();

        // Airplane mode ends the update policy and queues job 2 to wait for a network.
        assertFalse(PolicyStore.isPolicyActive(app, "update", null));
        assertNotNull(jobs().getPendingJob(2));
    }

    // endregion

    // region Helpers

    private static void idle() {
        // Runs every task queued on the main looper, including the broadcast deliveries to
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startBackend() {
        backend = new Backend(app);
    }

    private String signIn() throws Exception {
        startBackend();
        return backend.signUp("Ann", "ann@example.com", "secret1");
    }

    private Life360Api api() {
        return Life360Platform.getInterface(app);
    }

    /**
     * Longitude is always -122.2; the age is subtracted from the current time, so a negative age
     * gives a future time.
     */
    private static Location location(double latitude, float accuracy, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-122.2);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    /**
     * Builds a server places answer by hand; with no ids the list is empty.
     */
    private static LocationPutResponse places(String... ids) {
        StringBuilder json = new StringBuilder("{\"places\": [");
        for (String id : ids) {
            json.append("{\"id\": \"").append(id).append("\", \"latitude\": \"37.5\", \"longitude\": \"-122.2\", \"radius\": \"100\"}");
        }
        return new Gson().fromJson(json.append("]}").toString(), LocationPutResponse.class);
    }

    /** The user's location in the circle as the server shows it, once it is there. */
    private MapLocation memberLocation(String circleId, String userId) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 seconds, because the upload finishes after the
        // service returns.
        for (int i = 0; i < 50; i++) {
            MapLocation location = api().getCircle(circleId).execute().body().getFamilyMember(userId).getLocation();
            if (location != null) {
                return location;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no location on the server");
    }

    /** The locations the server keeps for the circle, newest first. */
    private JSONArray history(String circleId) throws Exception {
        // Reads page 0 of the circle's history and returns its locations array.
        return new JSONObject(api().getMembersHistory(circleId, 0).execute().body().string()).getJSONArray("locations");
    }

    private Intent awaitStartedService(Class<?> service) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Searches all started services, not just the next one, so services queued earlier do
            // not hide the one sought.
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private void sendLocation(Location location) {
        SendLocationService.startSendLocation(app, location, "int", new Bundle(), false);
        Robolectric.buildIntentService(SendLocationService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    private void runBatch(Location location) throws Exception {
        // Queues the sample with batch metadata and its own time, then handles the started
        // batching service synchronously.
        LocationBatchingService.enqueueBatch(app, LocationBatcher.buildMetadata(app,
                new LocationBatcher.BatchRequest(location, "int", null, "", false)), location.getTime());
        Robolectric.buildIntentService(LocationBatchingService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    private void locate(Location location) {
        // Delivers the location the way LocationManager does, under KEY_LOCATION_CHANGED.
        app.sendBroadcast(IntentFactory.create(app, ".location.LOCATE_ACTION")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
        idle();
    }

    private void checkCell(int cellId) {
        GsmCellLocation cell = new GsmCellLocation();
        // The area code stays 1 and only the cell id changes, so each new id is a new serving
        // cell.
        cell.setLacAndCid(1, cellId);
        ShadowTelephonyManager telephony = Shadow.extract(app.getSystemService(TelephonyManager.class));
        telephony.setCellLocation(cell);
        app.sendBroadcast(IntentFactory.create(app, ".location.CHECK_SERVING_CELL_CHANGE"));
        idle();
    }

    private static JobParameters jobParameters(int jobId) {
        // JobParameters is built and its job id set through reflection.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The alarm set for the action with this suffix, or null. */
    private ScheduledAlarm alarm(String actionSuffix) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Matches on the action suffix of the PendingIntent's saved intent and returns the
            // first such alarm.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(actionSuffix)) {
                return alarm;
            }
        }
        return null;
    }

    private int sent(String actionSuffix) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every matching broadcast recorded since setUp cleared the list, so the counts
            // build up through a test.
            count += intent.getAction() != null && intent.getAction().endsWith(actionSuffix) ? 1 : 0;
        }
        return count;
    }

    private Intent lastBroadcast(String actionSuffix) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            last = intent.getAction() != null && intent.getAction().endsWith(actionSuffix) ? intent : last;
        }
        return last;
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the newest message for the tag, or an empty string when none was logged.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    // endregion
}
