/*
 * Robolectric tests that build the real root activity, then drive its screens and views through
 * the router, clicks, broadcasts and the main looper. They check what comes out: texts,
 * visibilities, notifications, started intents and what the server stored. Every test starts with
 * TestApp.reset(), a new Backend and a RootActivity in that order, and tearDown stops the backend.
 * Views are attached with show(), and idle() follows every click or router change, so that posted
 * work has run before anything is asserted. The helpers texts() and text() read what a view
 * hierarchy shows.
 */
package com.miritec.koko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.shared.koko.loggedin.onboarding.ageverification.enterbirthday.EnterBirthdayPresenter;

import com.bluelinelabs.conductor.RouterTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.driver_behavior.UserActivity;
import com.miritec.android.koko.tab.profile.DebugProfileTabView;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.LauncherActivity;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;
import com.miritec.koko.app.KokoApplication;
import com.miritec.koko.base.BasePresenter;
import com.miritec.koko.base_ui.DriveScoreCardView;
import com.miritec.koko.circleswitcher.CircleSwitcherPresenter;
import com.miritec.koko.circleswitcher.CircleSwitcherView;
import com.miritec.koko.dagger.AppComponent;
import com.miritec.koko.images.ImageLoader;
import com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday.EnterBirthdayView;
import com.miritec.koko.map.MapPresenter;
import com.miritec.koko.map.MapViewLayout;
import com.miritec.koko.map.items.MapAvatarItem;
import com.miritec.koko.pillar_child.member_list.LoginUtils;
import com.miritec.koko.pillar_child.member_list.MemberListView;
import com.miritec.koko.premium.upsell.PremiumUpsellView;
import com.miritec.koko.root.RootActivity;
import com.miritec.koko.settings.psos.PSOSPinSettingsBuilder;
import com.miritec.koko.settings.psos.PSOSPinSettingsController;
import com.miritec.koko.settings.psos.PSOSPinSettingsLayout;
import com.miritec.model_store.base.localstore.MemberHistoryLocation;
import com.miritec.model_store.base.localstore.MemberHistoryLocationKt;
import com.miritec.model_store.base.localstore.MemberLocation;
import com.miritec.model_store.base.localstore.ReverseGeocodeEntity;
import com.miritec.premium.upsell.LegacyUpsellFueController;
import com.miritec.premium.upsell.MembershipUpsellFueController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The newer app shell (koko): the drive-report reminder, the root screen under the app's
 * Application, its screens and views, each showing what its code is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class KokoJobsTest {
    /**
     * The application the test runner built; one test asserts it is a KokoApplication, and the
     * casts to KokoApplication in other tests rely on that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A separate Backend for each test. The birthday test signs up against it and reads it back,
     * and stops it early to make a save fail.
     */
    private Backend backend;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        // Runs before the backend and the activity are made, so both are created after the reset
        // rather than on top of state an earlier test left.
        TestApp.reset();
        backend = new Backend(app);
        // setup() takes the activity through create, start, resume and visible, so its router and
        // content view exist before any test body runs.
        root = Robolectric.buildActivity(RootActivity.class, new Intent(app, RootActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        // Stops this test's backend so that it does not outlive the test.
        backend.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by a click, broadcast, attach
        // or router change has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a view on the root screen, attached to its window. */
    private <V extends View> V show(V view) {
        ((ViewGroup) root.findViewById(android.R.id.content)).addView(view);
        // Idling after addView lets attach-time work run first; the premium upsell test depends on
        // this to see its button turn visible.
        idle();
        return view;
    }

    /**
     * Collects the text of every TextView under the view, including the view itself, depth first
     * and in child order. Any other leaf view adds nothing, so a view with no TextView gives an
     * empty list.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * With no view of that id under parent, getText() on the null result throws
     * NullPointerException; a view that is not a TextView throws ClassCastException. Either way a
     * wrong id fails the test at once.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void weeklyAlarmShowsTheDriveReportReminder() {
        // The flag is set to true first, so the last assertion can only pass if the reminder wrote
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HAS_SEEN_WDR_NOTIFICATION", true).apply();

        // setPackage limits the broadcast to this app's receivers. The action is the package name
        // followed by the suffix the reminder's receiver is expected to handle.
        app.sendBroadcast(new Intent(app.getPackageName() + ".SharedIntents.ACTION_DRIVE_REPORT_REMINDER")
                .setPackage(app.getPackageName()));
        idle();

        // Looked up with no tag and id 4000, the pair the reminder is expected to be posted under.
        // If nothing is there this returns null, and the assertions below fail.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(null, 4000);
        assertEquals("Your weekly drive report is ready.", shadowOf(reminder).getContentText().toString());
        assertEquals(app.getString(R.string.life360), shadowOf(reminder).getContentTitle().toString());
        // getSavedIntent returns the Intent the PendingIntent was built from, so the tap target
        // can be checked without sending it.
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("belroria://weeklydrivereport", opens.getDataString());
        // Read with a default of true, so only an explicit false stored by the reminder passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("HAS_SEEN_WDR_NOTIFICATION", true));
    }

    @Test
    public void rootScreenRunsUnderTheApplicationAndShowsThePinSettings() {
        // The cast to KokoApplication at the end of this test depends on this.
        assertTrue(app instanceof KokoApplication);
        PSOSPinSettingsController pinSettings = new PSOSPinSettingsController();

        // Pushing through the activity's router puts the controller's view into the controller
        // container once the looper has run.
        root.getRouter().pushController(RouterTransaction.with(pinSettings));
        idle();

        View view = pinSettings.getView();
        assertTrue(view instanceof PSOSPinSettingsLayout);
        // Searched anywhere under the container, because texts() walks the whole hierarchy.
        assertTrue(texts(root.findViewById(R.id.controller_container)).contains("SOS PIN"));
        // The presenter is expected to hold the very view that the controller inflated.
        assertSame(view, pinSettings.getPresenter().getView());

        // Leaving the screen clears its component: the next visit gets a new presenter.
        root.getRouter().popCurrentController();
        idle();
        // pinSettings still returns its old presenter after the pop. A builder made now must
        // return a different one; an equal reference would mean the component outlived the screen.
        assertNotSame(pinSettings.getPresenter(), new PSOSPinSettingsBuilder((KokoApplication) app).getPresenter());
    }

    @Test
    public void upsellScreensShowTheirOffer() {
        LegacyUpsellFueController upsell = new LegacyUpsellFueController();
        root.getRouter().pushController(RouterTransaction.with(upsell));
        idle();

        View view = upsell.getView();
        assertEquals("Upgrade to Driver Protect", text(view, R.id.title));
        // The four feature rows are read by id in order, item1 to item4, so their order is checked
        // as well as their text.
        assertEquals(Arrays.asList("Unlimited places", "30 days of location history", "Crime reports near your places",
                "Priority email support"), Arrays.asList(text(view, R.id.item1), text(view, R.id.item2),
                text(view, R.id.item3), text(view, R.id.item4)));
        ((com.miritec.premium.upsell.UpsellFueView) view).setGoldPrice("$99.99");
        // The price line and the description are expected to be built from the price set just
        // above, so these lines check formatting rather than a fixed string.
        assertEquals("then $99.99 per year", text(view, R.id.price_txt));
        assertEquals("Gold membership is billed yearly at $99.99.", text(view, R.id.subscriptions_description));

        // A second controller is pushed on top of the first. text() searches only under the view
        // it is given, so the first screen's views cannot match here.
        MembershipUpsellFueController membership = new MembershipUpsellFueController();
        root.getRouter().pushController(RouterTransaction.with(membership));
        idle();
        assertEquals("Upgrade to Gold membership", text(membership.getView(), R.id.title));
        assertEquals("24/7 roadside assistance", text(membership.getView(), R.id.item4));
    }

    private static Circle circle(String id, String name) {
        return Life360Platform.getGson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}", Circle.class);
    }

    @Test
    public void circleSwitcherListsTheCirclesAndMakesThePickedOneActive() {
        CircleManager.getInstance(app).setCircles(new Circles(Arrays.asList(circle("f", "Family"), circle("w", "Work"))));
        CircleSwitcherView switcher = show(new CircleSwitcherView(root, new CircleSwitcherPresenter(app)));
        // Wrapped in an ArrayList so the view gets a list that can grow and shrink; the list from
        // Arrays.asList alone has a fixed size.
        switcher.setCircleData(new ArrayList<>(Arrays.asList(new com.miritec.koko.circleswitcher.data.Circle("f", "Family"),
                new com.miritec.koko.circleswitcher.data.Circle("w", "Work"))));
        switcher.setActiveCircle(new com.miritec.koko.circleswitcher.data.Circle("f", "Family"));
        // Shows "Family" because "f" was made the active circle just above.
        assertEquals("Family", text(switcher, R.id.collapsed_view));

        // Tapping the collapsed row opens the selection view. The idle also lets the RecyclerView
        // lay out its rows, so getChildAt below finds them.
        switcher.findViewById(R.id.collapsed_view).performClick();
        idle();
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.selection_view).getVisibility());
        RecyclerView list = switcher.findViewById(R.id.circles_list);
        assertEquals(Arrays.asList("Family", "Work"), Arrays.asList(text(list.getChildAt(0), R.id.circle_name),
                text(list.getChildAt(1), R.id.circle_name)));
        // Row 0 carries the check mark because it is the active circle.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ic_selected).getVisibility());

        // The selected row takes no tap; another one becomes the app's active circle.
        list.getChildAt(0).performClick();
        // Still visible, because the tap on row 0 did nothing.
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.selection_view).getVisibility());
        // Tapping "w" is expected to do three things after one looper pass: set the manager's
        // active id, update the collapsed text and hide the selection view.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("w", CircleManager.getInstance(app).getActiveCircleId());
        assertEquals("Work", text(switcher, R.id.collapsed_view));
        assertEquals(View.GONE, switcher.findViewById(R.id.selection_view).getVisibility());
    }

    @Test
    public void memberListButtonOpensTheMemberScreen() {
        // Inflated with a null parent and attached afterwards by show(). The presenter is set
        // before attaching.
        MemberListView members = (MemberListView) LayoutInflater.from(root).inflate(R.layout.member_list_view, null);
        PSOSPinSettingsController memberScreen = new PSOSPinSettingsController();
        // The presenter is handed the controller that the button should open. The test then
        // expects to find that same instance in the router.
        members.setPresenter(new LoginUtils(memberScreen));
        show(members);

        members.findViewById(R.id.member_button).performClick();
        idle();

        // Index 0 is the bottom of the backstack. The button is therefore expected to make this
        // controller the router's first entry, not just push it above another.
        assertSame(memberScreen, root.getRouter().getBackstack().get(0).controller());
        assertTrue(memberScreen.getView() instanceof PSOSPinSettingsLayout);
    }

    /**
     * The provider name is arbitrary. Only latitude and longitude are set; all other Location
     * fields keep their defaults.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void mapShowsOneMarkerPerItem() {
        MapViewLayout map = show(new MapViewLayout(root, new MapPresenter(new ImageLoader(), null), R.layout.map_view_layout));
        // A one-element array lets the lambda below store the map, because locals captured by a
        // lambda must be effectively final.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.g_map)).getMapAsync(ready -> googleMap[0] = ready);
        // googleMap[0] is only read after this idle, by which time the map callback is expected to
        // have run.
        idle();

        map.showMarker(new MapAvatarItem("m1", location(37.77, -122.41), "Alex", null));
        map.showMarker(new MapAvatarItem("m2", location(37.80, -122.27), "Bea", null));
        // A known item moves its marker.
        map.showMarker(new MapAvatarItem("m1", location(37.78, -122.40), "Alex", null));
        idle();

        List<Marker> markers = googleMap[0].getMarkers();
        // Two markers, not three: the second call for "m1" reused that item's marker, and "m2"
        // added the other one.
        assertEquals(2, markers.size());
        // The markers are expected in the order their items were first shown.
        assertEquals("Alex", markers.get(0).getTitle());
        // The 1e-9 tolerance means the position must be the moved one, 37.78, not the first 37.77.
        assertEquals(37.78, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Bea", markers.get(1).getTitle());

        // There is no idle here, so clearing is expected to remove the markers at once.
        map.clearMarkers();
        assertTrue(googleMap[0].getMarkers().isEmpty());
    }

    @Test
    public void premiumUpsellOffersThePurchaseOnceItCanStartOne() {
        PremiumUpsellView upsell = new PremiumUpsellView(root, new com.miritec.koko.premium.upsell.LoginUtils());
        // Before the view is attached, the purchase button is hidden. It is expected to turn
        // visible only once show() has attached the view and run the looper.
        assertEquals(View.GONE, upsell.findViewById(R.id.purchase_button).getVisibility());
        show(upsell);
        assertEquals(View.VISIBLE, upsell.findViewById(R.id.purchase_button).getVisibility());

        upsell.findViewById(R.id.purchase_button).performClick();
        // ButterKnife takes clicks again once the main thread has run.
        idle();

        // getNextStartedActivity takes the intent off the activity's queue of started intents, so
        // each call returns the next one.
        Intent started = shadowOf(root).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), started.getComponent().getClassName());
        // The fragment to host is named by its canonical class name under EXTRA_FRAGMENT_CLASS.
        assertEquals(PremiumFragment.class.getCanonicalName(), started.getStringExtra("EXTRA_FRAGMENT_CLASS"));
    }

    /**
     * Sets the presenter before attaching, so the presenter is in place when show() attaches the
     * view.
     */
    private EnterBirthdayView showBirthdayScreen() {
        EnterBirthdayView birthday = (EnterBirthdayView) LayoutInflater.from(root).inflate(R.layout.enter_birthday, null);
        birthday.setPresenter(new EnterBirthdayPresenter());
        return show(birthday);
    }

    /**
     * Reads GET /users/me straight from the backend with the token the app stored, so it shows
     * what the server holds, not what the app believes. A Scanner with the \A delimiter returns
     * the whole body as one token. Any error status makes getInputStream throw, which fails the
     * test.
     */
    private JSONObject userOnServer() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.baseUrl() + "/users/me").openConnection();
        connection.setRequestProperty("Authorization", SettingsPrefs.getAuthToken(app));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void enterBirthdayShowsThePickedDateAndSavesIt() throws Exception {
        // The save and userOnServer() both need a signed-in user, which this creates on the
        // backend first.
        backend.signUp("Ann", "ann@example.com", "secret1");
        EnterBirthdayView birthday = showBirthdayScreen();

        birthday.findViewById(R.id.edit_text_birthday).performClick();
        assertEquals(View.VISIBLE, birthday.findViewById(R.id.date_picker_container).getVisibility());
        ((DatePicker) birthday.findViewById(R.id.birthday_date_picker)).updateDate(1990, 4, 17);
        assertEquals("1990-05-17", text(birthday, R.id.edit_text_birthday));
        birthday.findViewById(R.id.birthday_learn_why_text).performClick();
        // The texts are collected from the dialog's decor view, so the message is found wherever
        // the dialog's layout puts it.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.birthday_learn_why_message)));

        birthday.findViewById(R.id.birthday_continue_btn).performClick();
        // The button is disabled right after the tap, while the save is in flight.
        assertFalse(birthday.findViewById(R.id.birthday_continue_btn).isEnabled());
        // The save completes asynchronously, so the test waits for the button to be enabled again
        // rather than checking once.
        TestApp.waitFor(() -> birthday.findViewById(R.id.birthday_continue_btn).isEnabled());
        // The server is expected to store the date in the same yyyy-MM-dd form the field shows.
        assertEquals("1990-05-17", userOnServer().getString("dateOfBirth"));
        // A successful save shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // Without the server, the save fails and says so.
        backend.stop();
        // The same date is saved again, this time with no server to answer.
        birthday.findViewById(R.id.birthday_continue_btn).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Connection error. Please try again.", ShadowToast.getTextOfLatestToast());
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(birthday.findViewById(R.id.birthday_continue_btn).isEnabled());
    }

    @Test
    public void enterBirthdayWithoutItsViewsNamesTheMissingOne() {
        try {
            // Building the view in code skips inflation, so none of its child views exist when
            // binding runs.
            new EnterBirthdayView(root, null).onFinishInflate();
            // Reached only if binding did not throw.
            fail("bound without its views");
        } catch (NullPointerException expected) {
            // The message must name the first required view that is missing,
            // birthday_continue_btn, by its full resource name including the app's package.
            assertEquals("Missing required view with ID: " + app.getPackageName() + ":id/birthday_continue_btn",
                    expected.getMessage());
        }
    }

    @Test
    public void driveScoreCardShowsScoresUpToFive() {
        DriveScoreCardView card = new DriveScoreCardView(root, null);
        // The text shows one decimal, so 4.25 is expected to appear as 4.3.
        card.setScoreText(4.25f);
        card.setRatingBar(3.5f);
        // Above five is no score: the card keeps what it shows.
        card.setScoreText(7f);
        // With both 7 and 6 ignored, the assertions below still see 4.3 and 3.5 from the first two
        // calls.
        card.setRatingBar(6f);

        assertEquals("Drive score", text(card, R.id.label_text));
        assertEquals("4.3", text(card, R.id.score_text));
        // The tolerance is only for comparing floats; 3.5 is expected exactly.
        assertEquals(3.5f, ((RatingBar) card.findViewById(R.id.rating_bar)).getRating(), 0.01f);
    }

    @Test
    public void debugProfileTabSwitchesBackToTheClassicApp() {
        // Kept so that the test can show the switch replaced the application's component instead
        // of reusing it.
        AppComponent before = ((KokoApplication) app).appComponent();
        DebugProfileTabView tab = show(new DebugProfileTabView(root, new BasePresenter()));
        assertEquals(app.getString(R.string.debug_switch_to_classic), text(tab, R.id.button_switch));

        // No idle follows: the component swap, the relaunch intent and finishing the activity are
        // all expected to happen within the click.
        tab.findViewById(R.id.button_switch).performClick();

        assertNotSame(before, ((KokoApplication) app).appComponent());
        Intent relaunch = shadowOf(root).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task the launcher would join, so the relaunch starts
        // a new task instead of stacking on the finishing root.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(root.isFinishing());
    }

    @Test
    public void historyEntriesWithoutDetailsGetTheStoresDefaults() {
        // Only the user id, coordinates, accuracy 10, speed 0, an address, a name and the
        // timestamps 100 and 200 are given. Every other detail is null or false and must get a
        // default in the conversion.
        MemberHistoryLocation entry = new MemberHistoryLocation("u1", 37.7, -122.4, 10f, 0f, "1 Main St", null,
                null, null, "Home", null, null, false, 100L, 200L, null, null, null, null, null);
        // In seconds and read before the conversion. The stamped time may differ by at most one
        // second, which allows for a clock tick between the two reads.
        long now = System.currentTimeMillis() / 1000;

        MemberLocation location = MemberHistoryLocationKt.toMemberLocation(entry);

        assertEquals("1 Main St", location.getAddress1());
        assertFalse(location.isWifiState());
        assertEquals(0f, location.getBattery(), 0f);
        assertEquals(UserActivity.UNKNOWN, location.getUserActivity());
        assertEquals(MemberLocation.Source.HTTP, location.getSource());
        assertEquals(ReverseGeocodeEntity.RGCState.IN_PROGRESS, location.getRgcState());
        // The last-updated time is expected to be the conversion time in seconds, not the entry's
        // 100 or 200.
        assertTrue(Math.abs(location.getLastUpdatedTimestamp() - now) <= 1);
    }
}
