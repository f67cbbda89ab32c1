/*
 * Checks how the app and the drive-detection SDK work together under Robolectric. It covers drive
 * and accident broadcasts reaching the app's receiver, activity recognition relayed inside the
 * app, the SDK's maintenance, kill-switch and wakeup jobs, and the boot receiver that forwards to
 * DriverBehaviorService. Most tests call setUpSdk first, and tearDown always tears the SDK down so
 * no setup or scheduled work leaks into the next test. Started services and local broadcasts are
 * read through the shadow application and LocalBroadcastManager; helpers build job parameters by
 * hand and seed the SDK's trip database directly.
 */
package com.miritec.android.driver_behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.c.DatabaseHelper;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.metrics.EventFactory;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.services.GallevoJobService;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.utilities.BroadcastIntents;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.miritec.android.core.SessionManager;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DriveDetectionJobsTest {
    /**
     * Millisecond units for the trip ages in the maintenance test; DAY is 86,400,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        // Called after every test, including those that never called setUpSdk, to clear SDK state
        // before the next one.
        Gallevo.teardown(null);
    }

    private void setUpSdk() {
        // Sets up automatic drive detection with the app's receiver class as the target of SDK
        // broadcasts; the job, wakeup and drive tests below all run against this configuration.
        Gallevo.setup(app, new GallevoConfiguration("key", "ann", GallevoDriveDetectionMode.AUTO_ON), Life360GalleVoReceiver.class, null, null);
    }

    /** The started services' intents whose action or class ends so. */
    private List<Intent> started(String suffix) {
        List<Intent> found = new ArrayList<>();
        // Each call drains the shadow's queue of started services, so a later call sees only
        // services started after it. An empty suffix matches every intent, which is how tests
        // assert that nothing started at all.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Intents without an action are matched by their component's class name, as with an
            // explicit start of GallevoService.
            String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
            if (name.endsWith(suffix)) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        // The returned list is live: it stays empty until the main looper delivers matching local
        // broadcasts, so tests idle or wait before reading it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void sdkDrivesAndAccidentsReachTheAppThroughItsReceiver() throws Exception {
        setUpSdk();

        Gallevo.startDrive("d1", null);
        // Idling the main looper delivers the SDK's callbacks. After that, the drive-active
        // preference is set and the app has broadcast its drive-active action.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsPrefs.getBoolean(app, "PrefDriveActive", false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (app.getPackageName() + ".SharedIntents.ACTION_DRIVE_ACTIVE").equals(i.getAction())));

        Gallevo.stopDrive("d1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsPrefs.getBoolean(app, "PrefDriveActive", true));
        // Stopping the drive clears the preference and starts a trip-analyzed service carrying the
        // trip id and a valid-trip flag; exactly one Trip is stored.
        Intent analyzed = started(".DriverBehavior.TRIP_ANALYZED").get(0);
        assertEquals("d1", analyzed.getStringExtra(".DriverBehavior.TRIP_ID"));
        assertTrue(analyzed.getBooleanExtra(".DriverBehavior.VALID_TRIP", false));
        assertEquals(1, DatabaseHelper.getInstance().query(Trip.class, 0, Long.MAX_VALUE, -1).size());

        // The mock accident is expected to start exactly one crash-detected service; the earlier
        // started call has already drained the drive-related starts.
        Gallevo.triggerMockAccident(app, GallevoAccidentConfidence.HIGH, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started(".DriverBehavior.CRASH_DETECTED").size());
    }

    @Test
    public void sdkBroadcastWithoutItsDataCallsNoCallback() {
        // Both intents carry only an action, with none of the data the receiver reads, and the SDK
        // was never set up.
        new Life360GalleVoReceiver().onReceive(app, new Intent(BroadcastIntents.ACTION_DRIVE_START));
        new Life360GalleVoReceiver().onReceive(app, new Intent(BroadcastIntents.ACTION_DRIVE_ANALYZED));

        assertFalse(SettingsPrefs.getBoolean(app, "PrefDriveActive", false));
        // Neither the drive-active preference nor any service start results.
        assertTrue(started("").isEmpty());
    }

    @Test
    public void userActivityServiceRelaysTheRecognizedActivityInTheApp() {
        List<Intent> received = localBroadcasts("com.gallevo.sdk.ActivityRecognitionResult");
        // One result with IN_VEHICLE at confidence 90, placed under the extra key the SDK's
        // service reads.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90),
                System.currentTimeMillis(), 1);

        Robolectric.buildIntentService(UserActivityService.class,
                new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result)).create().handleIntent();
        // A second intent with no result is expected to be skipped, which is why exactly one relay
        // arrives.
        Robolectric.buildIntentService(UserActivityService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The relayed result travels in DATA_POINT_EXTRA_KEY and keeps its most probable activity.
        ActivityRecognitionResult relayed = received.get(0).getParcelableExtra("DATA_POINT_EXTRA_KEY");
        assertEquals(DetectedActivity.IN_VEHICLE, relayed.getMostProbableActivity().getType());
    }

    /**
     * Builds a minimal JobParameters with only tag, extras and trigger; GallevoJobService picks
     * which job runs from the tag.
     */
    private static JobParameters job(final String tag, final Bundle extras, final JobTrigger trigger) {
        return new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }

            @Override
            public JobTrigger getTrigger() {
                return trigger;
            }
        };
    }

    private static List<Long> starts(Class<? extends com.gallevo.sdk.data.DataPoint> type) {
        List<Long> starts = new ArrayList<>();
        // Collects, in query order, the timestamps of the records that the query from 0 to
        // Long.MAX_VALUE returns.
        for (com.gallevo.sdk.data.DataPoint record : DatabaseHelper.getInstance().query(type, 0, Long.MAX_VALUE, -1)) {
            starts.add(record.timestamp);
        }
        return starts;
    }

    private static void drive(long start) {
        // Adds a half-hour trip plus its summary stamped at the trip's end. For start S, the Trip
        // spans S to S + 1,800,000 and the summary's timestamp is S + 1,800,000.
        DatabaseHelper.getInstance().insert(new Trip(start, start + HOUR / 2, true));
        DatabaseHelper.getInstance().insert(new TripSummary(start + HOUR / 2, "d" + start, 1000));
    }

    @Test
    public void maintenanceJobsUploadThenCleanUpWhatIsNoLongerNeeded() throws Exception {
        setUpSdk();
        // Creates trips ten days, one day and two hours old; only the first two exist when the
        // upload job runs.
        long now = System.currentTimeMillis();
        long old = now - 10 * DAY;
        long recent = now - DAY;
        long newest = now - 2 * HOUR;
        drive(old);
        drive(recent);
        GallevoJobService service = Robolectric.buildService(GallevoJobService.class).create().get();
        List<Intent> events = localBroadcasts(EventFactory.ACTION_JOB_EXECUTION);

        // onStartJob returning true means the work goes on after the call, so the test waits for
        // the job to write its timestamp into the SDK's maintenance preferences.
        assertTrue(service.onStartJob(job("gallevo_upload", null, Trigger.NOW)));
        TestApp.waitFor(() -> app.getSharedPreferences("gallevo_maintenance_jobs", 0).getLong("lastUpload", 0) > 0);
        // Inserted after the upload finished, so this drive's summary has not been uploaded when
        // cleanup runs.
        drive(newest);
        Bundle scheduled = new Bundle();
        scheduled.putLong("scheduledTimestamp", now - HOUR);
        // The cleanup job carries a scheduled time one hour back and a window trigger. Its
        // execution event's startDelay is therefore checked against HOUR, with 30 seconds of slack
        // below it.
        assertTrue(service.onStartJob(job("gallevo_cleanup", scheduled, new JobTrigger.ExecutionWindowTrigger(0, 60))));
        TestApp.waitFor(() -> app.getSharedPreferences("gallevo_maintenance_jobs", 0).getLong("lastCleanup", 0) > 0);

        // The old drive is past keeping; the uploaded summaries go, the newest one is not uploaded yet.
        assertEquals(List.of(recent, newest), starts(Trip.class));
        // Summary timestamps are trip ends, so the only summary left sits at newest + HOUR / 2.
        assertEquals(List.of(newest + HOUR / 2), starts(TripSummary.class));
        // Only the cleanup broadcasts an execution event; the upload job sends none to this
        // listener.
        assertEquals(1, events.size());
        assertEquals("gallevo_cleanup", events.get(0).getStringExtra("tag"));
        assertTrue(events.get(0).getLongExtra("startDelay", -1) >= HOUR - 30_000);
    }

    @Test
    public void killSwitchPollTearsTheSdkDownAsTheKeyIsRefusedAndLaterJobsAreSkipped() throws Exception {
        setUpSdk();
        GallevoJobService service = Robolectric.buildService(GallevoJobService.class).create().get();

        // Polling the kill switch with this configuration tears the SDK down, and the test waits
        // until isSDKSetup turns false.
        assertTrue(service.onStartJob(job("gallevo_required_kill_switch_poller", null, Trigger.NOW)));
        TestApp.waitFor(() -> !Gallevo.isSDKSetup());

        // Once the SDK is torn down, the job service declines further jobs by returning false from
        // onStartJob.
        assertFalse(service.onStartJob(job("gallevo_upload", null, Trigger.NOW)));
    }

    @Test
    public void wakeupRestartsTheSdkServiceWhileTheSdkIsSetUp() throws Exception {
        setUpSdk();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Delivered while the SDK is set up, the wakeup starts GallevoService and schedules a new
        // alarm whose pending intent targets WakeupReceiver again.
        new WakeupReceiver().onReceive(app, new Intent(app, WakeupReceiver.class));
        Intent start = started("GallevoService").get(0);
        assertEquals(3, start.getIntExtra("calledFrom", 0));
        TestApp.waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        Intent wakeup = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(WakeupReceiver.class.getName(), wakeup.getComponent().getClassName());
        GallevoService service = Robolectric.buildService(GallevoService.class).create().get();
        // While the SDK is set up, the service asks to be restarted if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));

        // After teardown, the same wakeup intent removes the alarm, and the service returns
        // START_NOT_STICKY and stops itself.
        Gallevo.teardown(null);
        new WakeupReceiver().onReceive(app, wakeup);
        TestApp.waitFor(() -> alarms.getScheduledAlarms().isEmpty());
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void driverBehaviorReceiverForwardsToTheServiceOnlyWithTheFeatureOn() throws Exception {
        Backend backend = new Backend(app);
        try {
            backend.signUp("Ann", "ann@example.com", "secret1");
            // With the user signed in but driverBehavior off, a boot broadcast starts no service.
            new DriverBehaviorReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue(started("").isEmpty());

            // Turning the flag on at the server and syncing the user stores it locally; the wait
            // polls DriverBehaviorService's own flag check.
            backend.server.setFlag("driverBehavior", 1);
            SessionManager.getInstance(app).syncUser();
            TestApp.waitFor(() -> DriverBehaviorService.isDriverBehaviorFlagOn(app));
            // Sent through the system rather than by calling onReceive directly, so it reaches the
            // receivers registered for boot completed. The extra checks that the forwarded start
            // keeps the original extras.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("why", "reboot"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stops the server even if an assertion above fails.
            backend.stop();
        }
        // Forwarded starts keep the boot action; among them, only the one aimed at
        // DriverBehaviorService is checked.
        List<Intent> forwarded = started(Intent.ACTION_BOOT_COMPLETED);
        Intent service = forwarded.stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(DriverBehaviorService.class.getName())).findFirst().orElse(null);
        assertNotNull(service);
        assertEquals("reboot", service.getStringExtra("why"));
    }
}
