/*
 * Exercises the drive report, the per-type event list, the trip detail screen and crash feedback
 * against a test backend under Robolectric, plus the week model DriveReportData built straight
 * from JSON. setUp signs up one user, creates one circle and loads the circles. Most tests then
 * post a single drive of five events through the API, so the screens have server data to show.
 * Screens load asynchronously, so tests poll through waitFor, which advances the main looper's
 * clock until a view shows the expected state. Intents captured from one screen are used to build
 * the next, following the app's own navigation.
 */
package com.miritec.android.driver_behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.DriveReportStats;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.driver_behavior.crash_feedback.CrashFeedbackActivity;
import com.miritec.android.driver_behavior.crash_feedback.CrashFeedbackArgs;
import com.miritec.android.map.profile_v2.DriveDetailMapFragment;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailActivity;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailViewModel;
import com.miritec.android.map.profile_v2.drive_report.DriveReportActivity;
import com.miritec.android.map.profile_v2.drive_report.DriveReportAlert;
import com.miritec.android.map.profile_v2.drive_report.DriveReportData;
import com.miritec.android.map.profile_v2.drive_report.DriveReportEventListActivity;
import com.miritec.android.map.profile_v2.drive_report.DriveReportViewModel;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveReportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Taken after signUp and used to post drives, change settings and read results back from the
     * server.
     */
    private Life360Api api;
    /**
     * Ids returned by signUp and createCircle; every screen is opened for this user in this
     * circle.
     */
    private String annId;
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        api = Life360Platform.getInterface(app);
        circleId = backend.createCircle("Home");
        // Loading the circles into CircleManager gives the app a current circle before any screen
        // opens.
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main looper, its clock going on (animations, debounces), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A ten-second deadline on the wall clock. Each pass advances the looper's clock by 300 ms
        // so delayed main-thread work runs, and the short real sleep gives background threads time
        // to post results.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    private static JSONObject event(String type, long timeSec, double latitude) throws Exception {
        // Every event belongs to trip t1 with the same longitude; only the latitude varies, so the
        // five events give five distinct route points.
        return new JSONObject().put("tripId", "t1").put("eventType", type).put("eventTime", timeSec)
                .put("location", new JSONObject().put("latitude", latitude).put("longitude", -122.4).put("timestamp", timeSec));
    }

    /** Ann's drive t1 of today, 10 miles at up to 70 mph: two hard brakings, one speeding. */
    private long postDrive() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // Start in seconds: thirty minutes ago, but never earlier than one minute past today's
        // midnight, so the drive always counts for today's bar and the current week. For example,
        // at 00:10 the start is 00:01 rather than 23:40 the evening before.
        long start = Math.max(System.currentTimeMillis() - 30 * 60_000, midnight.getTimeInMillis() + 60_000) / 1000;
        // Events come every 300 seconds from the start: braking at +300 and +600, speeding at
        // +900, the end at +1200. The end event adds the totals, 16,093.44 metres being 10 miles.
        JSONArray events = new JSONArray().put(event("TRIP_START", start, 37.70))
                .put(event("HARD_BRAKING", start + 300, 37.72)).put(event("HARD_BRAKING", start + 600, 37.74))
                .put(event("SPEEDING", start + 900, 37.76))
                .put(event("TRIP_END", start + 1200, 37.78).put("distance", 16093.44).put("topSpeed", 70));
        api.postDriverBehaviorEvents(RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("events", events).toString())).execute();
        // Returned in milliseconds, the unit Date and the start-time check expect.
        return start * 1000;
    }

    private DriveReportActivity launchReport() {
        Intent intent = new Intent(app, DriveReportActivity.class);
        // The report is opened for this user in this circle through the view model's own extras
        // helper.
        DriveReportViewModel.putReportExtras(intent, annId, circleId);
        return Robolectric.buildActivity(DriveReportActivity.class, intent).setup().get();
    }

    /** The started service of DriverBehaviorService with the action ending so, or null. */
    private Intent startedDriverBehavior(String action) {
        // Drains the started-service queue up to the first match: services started before it are
        // consumed, later ones stay queued, and null means none matched.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getAction() != null && intent.getAction().endsWith(action)) {
                return intent;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returning null for an absent view keeps waitFor conditions false, rather than throwing,
        // until the row is bound.
        return view == null ? null : view.getText().toString();
    }

    private static View cell(RecyclerView list, int position) throws InterruptedException {
        // Scrolling only requests the row; its view holder exists once layout has run on the
        // looper, which waitFor drives.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void driveReportShowsTheMembersWeekAndPagesToTheWeekBefore() throws Exception {
        postDrive();
        DriveReportActivity activity = launchReport();
        RecyclerView list = activity.findViewById(R.id.report_recycler_view);

        // Both counts come from the server's weekly stats for the posted drive: two hard brakings
        // and 10 miles.
        waitFor(() -> "2".equals(text(list, R.id.brake_events_tv)) && "10".equals(text(list, R.id.total_distance_tv)));
        assertEquals("Ann's drive report", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("This week", text(activity.getWindow().getDecorView(), R.id.week_tv));
        assertEquals("1", text(list, R.id.total_drives_tv));
        assertEquals("70", text(list, R.id.top_speed_tv));
        assertEquals("mph", text(list, R.id.speed_metric_tv));
        assertEquals("1", text(list, R.id.speed_events_tv));
        assertEquals("0", text(list, R.id.phone_events_tv));
        // Row 4 of the report list is the hard-braking graph.
        View brakeGraph = cell(list, 4);
        assertEquals("Hard braking", text(brakeGraph, R.id.event_type_tv));
        assertEquals(View.GONE, brakeGraph.findViewById(R.id.empty_event_tv).getVisibility());
        // Today's bar index with Monday first: DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so
        // Monday gives (2 + 5) % 7 = 0 and Sunday gives (1 + 5) % 7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        BarChart chart = brakeGraph.findViewById(R.id.event_chart);
        // Today's bar holds both brakings, 2.
        assertEquals(2f, chart.getData().getDataSets().get(0).getEntryForIndex(today).getY(), 0f);

        // The arrow to the week before: Ann drove none then.
        activity.findViewById(R.id.right_arrow_iv).performClick();
        // The week before has no drives, so the empty layout replaces the list.
        waitFor(() -> activity.findViewById(R.id.no_drive_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // Past weeks are labelled as a date range, with a three-letter month and two-digit day at
        // each end, instead of This week; the left arrow is visible.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.week_tv).matches("[A-Z][a-z]{2} \\d\\d - [A-Z][a-z]{2} \\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_arrow_iv).getVisibility());
    }

    @Test
    public void eventListShowsTheWeeksEventsOfOneTypeAndOpensTheirDrive() throws Exception {
        postDrive();
        DriveReportActivity report = launchReport();
        RecyclerView reportList = report.findViewById(R.id.report_recycler_view);
        waitFor(() -> "2".equals(text(reportList, R.id.brake_events_tv)));
        // Tapping the graph opens the event list for result; its intent is reused to build that
        // screen.
        cell(reportList, 4).performClick();
        Intent listIntent = shadowOf(report).getNextStartedActivityForResult().intent;

        DriveReportEventListActivity activity = Robolectric.buildActivity(DriveReportEventListActivity.class, listIntent).setup().get();
        RecyclerView list = activity.findViewById(R.id.event_list_recycler_view);

        // Two rows, one for each hard braking of drive t1.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Ann's hard braking", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        // Rows name their drive by distance, here 10 miles with one decimal.
        assertEquals("10.0 mi drive", text(list.getChildAt(0), R.id.event_drive_tv));
        list.getChildAt(0).performClick();
        // Tapping a row opens TransitDetailActivity for result, with a view model naming trip t1.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TransitDetailActivity.class.getName(), detail.getComponent().getClassName());
        TransitDetailViewModel model = detail.getParcelableExtra(TransitDetailActivity.EXTRA_TRANSIT_VIEW_MODEL);
        assertEquals("t1", model.getTripId());
    }

    private static GoogleMap map(Activity activity) throws InterruptedException {
        DriveDetailMapFragment fragment = (DriveDetailMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // A one-element array lets the anonymous callback hand the map back to this method.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map may be delivered later on the looper, so the wait keeps the main thread running
        // until the callback fires.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void tripDetailShowsTheRouteAndTaggingAPassengerTellsTheServer() throws Exception {
        // The trip-tag flag is enabled at the server and synced before the screen opens; the
        // driver-type spinner checked below depends on that state.
        backend.server.setFlag("dvb-trip-tag", 1);
        SessionManager.getInstance(app).syncUser();
        waitFor(() -> Features.isEnabled(app, "dvb-trip-tag", circleId));
        long start = postDrive();
        // Opened directly, as the event list would open it, for trip t1 of this user in this
        // circle.
        Intent intent = new Intent(app, TransitDetailActivity.class).putExtra(TransitDetailActivity.EXTRA_TRANSIT_VIEW_MODEL,
                new TransitDetailViewModel(annId, circleId, "t1", false));

        TransitDetailActivity activity = Robolectric.buildActivity(TransitDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        // The end address label reads Drive ended once the trip details have loaded, so the test
        // waits on it before reading the rest.
        waitFor(() -> "Drive ended".equals(text(root, R.id.end_address_tv)));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("10.0 mi drive", toolbar.getTitle());
        DateFormat time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        // The start time shows in the default locale's short time format for the posted start,
        // using the milliseconds from postDrive.
        assertEquals(time.format(new Date(start)), text(root, R.id.start_time_tv));
        assertEquals("Drive started", text(root, R.id.start_address_tv));
        assertEquals("70 mph", text(root, R.id.top_speed_tv));
        GoogleMap map = map(activity);
        // One route point per posted event, five in all.
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        // Start and end, and the three events: locked, as drive events are a premium feature.
        waitFor(() -> map.getMarkers().size() == 5);
        assertEquals(DriveEventType.DISTRACTED, activity.findViewById(R.id.phone_event_iv).getTag());

        Spinner spinner = activity.findViewById(R.id.driver_type_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Spinner position 1 selects passenger. The screen then sets RESULT_OK with the PASSENGER
        // tag mode, retitles the drive, saves userTag 1 on the server and starts a tag-feedback
        // service.
        spinner.setSelection(1);
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals(TransitDetailViewModel.TagMode.PASSENGER,
                shadowOf(activity).getResultIntent().getSerializableExtra("DATA_TAG_MODE"));
        assertEquals("10.0 mi as passenger", toolbar.getTitle());
        assertEquals(1, api.getUserDriveDetails(circleId, annId, "t1").execute().body().drive.userTag);
        assertTrue(startedDriverBehavior(".DriverBehavior.ACTION_SEND_TAG_FEEDBACK") != null);
    }

    @Test
    public void tripDetailOfADriveTheServerDoesNotKnowClosesWithAnError() throws Exception {
        // Trip id nope was never posted, so loading its details fails.
        Intent intent = new Intent(app, TransitDetailActivity.class).putExtra(TransitDetailActivity.EXTRA_TRANSIT_VIEW_MODEL,
                new TransitDetailViewModel(annId, circleId, "nope", false));

        TransitDetailActivity activity = Robolectric.buildActivity(TransitDetailActivity.class, intent).setup().get();

        // The screen finishes by itself and shows the transit detail error toast.
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.transit_detail_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashFeedbackIsSentOnceTextIsEntered() throws Exception {
        // Trip t1 becomes the crash id that the cancel request carries.
        CrashFeedbackActivity activity = Robolectric.buildActivity(CrashFeedbackActivity.class,
                CrashFeedbackArgs.createIntent(app, "t1", true)).setup().get();
        Button submit = activity.findViewById(R.id.submit_feedback_btn);

        // With no text the button is dimmed and takes no taps.
        waitFor(() -> submit.getAlpha() < 1f);
        assertFalse(submit.isClickable());

        ((EditText) activity.findViewById(R.id.feedback_et)).setText("False alarm, I dropped the phone");
        // Entering text makes the button clickable and fully opaque.
        waitFor(submit::isClickable);
        assertEquals(1f, submit.getAlpha(), 0f);
        submit.performClick();

        // Submitting starts DriverBehaviorService with the crash-canceled action, carrying the
        // crash id and the typed text, and closes the screen.
        Intent sent = startedDriverBehavior(".DriverBehavior.ACTION_CRASH_CANCELED");
        assertEquals("t1", sent.getStringExtra(".DriverBehavior.EXTRA_CRASH_ID"));
        assertEquals("False alarm, I dropped the phone", sent.getStringExtra(".DriverBehavior.EXTRA_FEEDBACK"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportWeekPutsEachDayOnItsBarAndConvertsToTheUsersUnits() throws Exception {
        // Each daily entry sets one count. The entry whose date does not parse is expected to be
        // dropped, since the speeding total stays 1 rather than 6.
        String json = "{\"daily\":[{\"date\":\"20240107\",\"hardBrakingCount\":0},{\"date\":\"20240108\",\"hardBrakingCount\":3},"
                + "{\"date\":\"20240113\",\"speedingCount\":1},{\"date\":\"bad\",\"speedingCount\":5}],"
                + "\"week\":{\"distance\":16093.44,\"topSpeed\":62.1,\"totalTrips\":4}}";
        DriveReportStats stats = Life360Platform.getGson().fromJson(json, DriveReportStats.class);

        // DriveReportData reads the user's units when it is constructed, so it is built again
        // after the settings change below.
        DriveReportData week = new DriveReportData(app, stats);

        // Each day without events is expected at 0.67 rather than 0, and hasEvents is false when
        // all seven days hold that value.
        List<Float> noEvents = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            noEvents.add(0.67f);
        }
        List<Float> braking = new ArrayList<>(noEvents);
        // The three hard brakings land on bar 0 and the single speeding on bar 5; the day that
        // lists zero brakings stays at the empty value.
        braking.set(0, 3f);
        List<Float> speeding = new ArrayList<>(noEvents);
        speeding.set(5, 1f);
        for (DriveReportAlert alert : week.getAlerts()) {
            List<Float> expected = alert.getType() == DriveEventType.HARD_BRAKING ? braking
                    : alert.getType() == DriveEventType.SPEEDING ? speeding : noEvents;
            assertEquals(alert.getType().name(), expected, alert.getValues());
            assertEquals(expected != noEvents, alert.hasEvents());
        }
        assertEquals(3, week.getEventInfo().getBrakeCount());
        assertEquals(1, week.getEventInfo().getSpeedCount());
        // The week ends on the latest valid date in the daily list.
        assertEquals("20240113", new SimpleDateFormat("yyyyMMdd").format(week.getEndTime()));
        // Imperial: 16,093.44 metres is 10 miles, and top speed 62.1 shows as 62.
        assertEquals(10, week.getHeader().getTotalDistance());
        assertEquals(62, week.getHeader().getTopSpeed());

        // Switching the server setting to METRIC and syncing updates the local user before the
        // data is rebuilt.
        api.updateUser(Map.of("settings[unitOfMeasure]", "METRIC")).execute();
        SessionManager.getInstance(app).syncUser();
        DriveReportData metric = new DriveReportData(app, stats);
        assertEquals("km/h", metric.getHeader().getSpeedMetric());
        // Metric: 16,093.44 metres shows as 16 km, and 62.1 × 1.609 ≈ 99.9 shows as 100 km/h.
        assertEquals(16, metric.getHeader().getTotalDistance());
        assertEquals(100, metric.getHeader().getTopSpeed());
    }
}
