/*
 * Drives the older add-member and on-demand location screens through Robolectric. Each test
 * launches one screen with intent extras and checks its text, the next activity it starts, its
 * result code or whether it finishes. setUp gives every test a fresh app state, a Backend with one
 * signed-up member and one circle, that circle list loaded into CircleManager, and a bindable
 * FamilyServiceHost; tearDown stops the Backend. Only the locate test crosses threads: it waits
 * for the screen to start InstantLocationService, runs that service by hand, posts a location,
 * then polls until the success screen starts.
 */
package com.miritec.android.ui.addmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.started;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.maps.MapView;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.location.InstantLocationService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneCongratulationsActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneRequestedActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSupportedCarrierAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.OtherPhoneInstantActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.ui.instantupdate.UpgradeCcActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The oldest add-member (a phone without the app) and instant-update screens, for Ann's circle
 * "Family" on the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAddMemberJobsTest {
    /**
     * Robolectric's application for this test; the Backend, Host, API interface and CircleManager
     * are all built from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh in setUp and stopped in tearDown, so server state never carries from one test
     * into the next.
     */
    private Backend backend;
    private Host host;
    /**
     * ID returned by signUp; the locate and success tests pass it as the member and expect it back
     * in the success screen's extras.
     */
    private String annId;
    private String circleId;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the Backend and Host are built, so the previous test's state is gone
        // before new state is made.
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // Reads the circles back through the platform interface and hands them to CircleManager,
        // so screens that look up a circle find the one just created.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // Lets screens bind to FamilyServiceHost during the tests.
        host.bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        // Stops the Backend built in setUp; JUnit runs this even when the test failed.
        backend.stop();
    }

    /**
     * Shared extras for a member with no account here: a first name and a fixed user ID that the
     * Backend never created. Tests using it check only screen text and navigation, not server
     * data.
     */
    private static Intent bob() {
        return new Intent().putExtra("com.miritec.ui.FIRST_NAME", "Bob").putExtra("com.miritec.ui.USER_ID", "bob-id");
    }

    @Test
    public void couldNotLocateSaysWhyAndTriesAgain() throws Exception {
        CouldNotLocateAlert alert = launch(CouldNotLocateAlert.class, bob().putExtra("com.miritec.ui.ODL_APP", false));
        // The message layout is the scroll view's first child; the info and bullet texts are
        // looked up inside it.
        View message = ((ScrollView) alert.findViewById(R.id.scroll_message)).getChildAt(0);
        assertEquals("We could not locate Bob's phone right now.", ((TextView) message.findViewById(R.id.txt_info)).getText().toString());
        TextView carriers = (TextView) message.findViewById(R.id.txt_bullet3);
        assertEquals("Bob's carrier may not be supported.", carriers.getText().toString());
        // Tapping the carrier bullet opens the supported-carrier alert.
        carriers.performClick();
        assertEquals(OtherPhoneSupportedCarrierAlert.class.getName(), started(alert).getComponent().getClassName());

        // Try again starts LocateUserAlert for the same user ID and sets a result code for this
        // alert's caller.
        alert.findViewById(R.id.btn_try_again).performClick();
        Intent again = started(alert);
        assertEquals(LocateUserAlert.class.getName(), again.getComponent().getClassName());
        assertEquals("bob-id", again.getStringExtra("com.miritec.ui.USER_ID"));
        // The test pins the exact result code the alert sets.
        assertEquals(106, shadowOf(alert).getResultCode());
    }

    @Test
    public void locateUserLocatesTheMemberAndShowsThemOnTheMap() throws Exception {
        // Uses the real signed-up member so the server accepts the locate request for that ID.
        LocateUserAlert alert = launch(LocateUserAlert.class, new Intent().putExtra("com.miritec.ui.FIRST_NAME", "Ann")
                .putExtra("com.miritec.ui.USER_ID", annId));
        assertEquals("We are asking the phone's carrier where it is. This can take a minute.", text(alert, R.id.information));
        // The screen's task asks for the location on its own thread; the screen itself starts other services first.
        Intent[] request = new Intent[1];
        // The one-slot array lets the lambda keep the Intent it found; waitFor repeats the check
        // until the helper returns one.
        TestApp.waitFor(() -> (request[0] = nextLocationRequest()) != null);
        // The service works on its own thread, as it does on a device.
        Robolectric.buildService(InstantLocationService.class, request[0]).create().startCommand(0, 1);
        // Waits until the request call for this member is logged with status 200, so the server
        // holds the request before a location is posted.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("Life360Api").stream()
                .anyMatch(log -> log.msg.contains("/members/" + annId + "/request -> 200")));

        // Posts a location in geo URI form that the server can report for the requested member.
        Life360Platform.getInterface(app).sendLocation(null, "geo:37.77,-122.42,0;u=10", null).execute();
        // Polls up to 200 times at 50 ms, about 10 seconds, running the services the host has
        // queued each round, until the alert starts an activity. If none arrives, started(alert)
        // below finds nothing and the test fails there.
        for (int i = 0; i < 200 && shadowOf(alert).peekNextStartedActivity() == null; i++) {
            host.runStartedServices();
            Thread.sleep(50);
        }
        Intent map = started(alert);
        assertEquals(OtherPhoneSuccessAlert.class.getName(), map.getComponent().getClassName());
        assertEquals(annId, map.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID"));
        assertEquals(circleId, map.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
        // The alert finishes itself once it hands over to the success screen.
        assertTrue(alert.isFinishing());
    }

    /** The location request the screen started (taken off the queue of started services). */
    private Intent nextLocationRequest() {
        // Drains started services in order, skipping any without a component or aimed at another
        // class. It stops at the first InstantLocationService request, or at null once the queue
        // is empty; skipped intents are consumed.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !InstantLocationService.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    @Test
    public void otherPhoneSuccessShowsTheLocatedMember() throws Exception {
        // Posts a location first, then reloads the circles, so CircleManager holds the member with
        // that location when the screen reads it.
        Life360Api api = Life360Platform.getInterface(app);
        api.sendLocation(null, "geo:37.77,-122.42,0;u=10", null).execute();
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
        OtherPhoneSuccessAlert alert = launch(OtherPhoneSuccessAlert.class, new Intent()
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId).putExtra(".CustomIntent.EXTRA_MEMBER_ID", annId));
        assertEquals("Ann", text(alert, R.id.txt_is_located_name));
        assertEquals("has been located", text(alert, R.id.txt_is_located));
        // The geo URI's u=10 uncertainty, in metres, is shown in feet: 10 × 3.28 ≈ 32.8, rounded
        // to 33.
        assertEquals("Within 33 ft", text(alert, R.id.accuracy));
        assertEquals(View.GONE, alert.findViewById(R.id.txt_updates).getVisibility());
        // The spinner is hidden once the map is ready, so the marker count is read only after
        // that.
        TestApp.waitFor(() -> alert.findViewById(R.id.mapview_spinner).getVisibility() == View.GONE);
        assertEquals(1, mapMarkers(alert));
    }

    /**
     * The getMapAsync callback runs on the main looper. Idling the looper makes it run before the
     * count is returned; if it never runs, the count stays 0.
     */
    private static int mapMarkers(OtherPhoneSuccessAlert alert) {
        int[] count = new int[1];
        ((MapView) alert.findViewById(R.id.mapview)).getMapAsync(map -> count[0] = map.getMarkers().size());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return count[0];
    }

    @Test
    public void otherPhoneSuccessWithoutItsMemberSaysSoAndCloses() {
        // As on a device, a screen that finishes in onCreate is not started.
        OtherPhoneSuccessAlert alert = Robolectric.buildActivity(OtherPhoneSuccessAlert.class).create().get();
        // With no circle or member extras the screen cannot load its data, so it shows the error
        // toast and finishes during onCreate.
        assertEquals(app.getString(R.string.error_loading_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void congratulationsOfferToTrackThePhone() throws Exception {
        OtherPhoneCongratulationsActivity screen = launch(OtherPhoneCongratulationsActivity.class, bob());
        assertEquals("Bob was added to your family.", text(screen, R.id.txt_statement));
        screen.findViewById(R.id.btn_setup_tracking).performClick();
        Intent track = started(screen);
        assertEquals(OtherPhoneTrackActivity.class.getName(), track.getComponent().getClassName());
        // Passing RESULT_OK from the track screen back makes this screen finish with RESULT_OK as
        // well.
        shadowOf(screen).receiveResult(track, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void trackInvitesThePhoneByItsNumber() throws Exception {
        OtherPhoneTrackActivity screen = launch(OtherPhoneTrackActivity.class, bob());
        assertEquals("Setup Tracking", text(screen, R.id.up_button));
        // Continue with an empty number only shows the enter-phone toast and starts nothing.
        screen.findViewById(R.id.continue_btn).performClick();
        assertEquals(app.getString(R.string.invite_enter_phone), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.phone_number)).setText("4155550123");
        screen.findViewById(R.id.continue_btn).performClick();
        // The invite goes to the server off the main thread, so the test waits for the next screen
        // to start.
        TestApp.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent requested = started(screen);
        assertEquals(OtherPhoneRequestedActivity.class.getName(), requested.getComponent().getClassName());
        // The ten raw digits come back formatted as a US number.
        assertEquals("(415) 555-0123", requested.getStringExtra("com.miritec.ui.PHONE_NUMBER"));
        // A member count of 2 is the signed-up member plus the invited phone.
        assertEquals(2, Life360Platform.getInterface(app).getCircle(circleId).execute().body().getMemberCount());
    }

    @Test
    public void requestedOffersToLocateNow() throws Exception {
        OtherPhoneRequestedActivity screen = launch(OtherPhoneRequestedActivity.class, bob().putExtra("com.miritec.ui.PHONE_NUMBER", "4155550123"));
        assertEquals("Tracking Bob's phone was requested. Try to locate Bob now.", text(screen, R.id.txt_try_locate));
        screen.findViewById(R.id.btn_try_locate).performClick();
        assertEquals(LocateUserAlert.class.getName(), started(screen).getComponent().getClassName());
        screen.findViewById(R.id.btn_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void requestedShowsANameWithAPercentSign() throws Exception {
        OtherPhoneRequestedActivity screen = launch(OtherPhoneRequestedActivity.class, new Intent()
                .putExtra("com.miritec.ui.FIRST_NAME", "Bo%").putExtra("com.miritec.ui.USER_ID", "bob-id")
                .putExtra("com.miritec.ui.PHONE_NUMBER", "4155550123"));
        // The percent sign appears verbatim, so the name is put in as plain text rather than read
        // as a format specifier.
        assertEquals("Tracking Bo%'s phone was requested. Try to locate Bo% now.", text(screen, R.id.txt_try_locate));
    }

    @Test
    public void supportedCarrierAlertGoesBack() {
        OtherPhoneSupportedCarrierAlert alert = launch(OtherPhoneSupportedCarrierAlert.class, new Intent());
        // The carriers text has no ID of its own, so it is read as the first child of the back
        // button's parent layout.
        assertEquals(app.getString(R.string.supported_carriers), ((TextView) ((android.view.ViewGroup) alert.findViewById(R.id.btn_back).getParent()).getChildAt(0)).getText().toString());
        alert.findViewById(R.id.btn_back).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void onDemandSoonLeadsToInstantUpdates() throws Exception {
        OnDemandLocationSoon screen = launch(OnDemandLocationSoon.class, bob().putExtra("com.miritec.ui.INSTANT_UPDATE_COST", "$4.99"));
        assertEquals("Locating Bob on demand is coming soon.", text(screen, R.id.txt_info));
        screen.findViewById(R.id.txt_link).performClick();
        Intent upgrade = started(screen);
        assertEquals(UpgradeCcActivity.class.getName(), upgrade.getComponent().getClassName());
        // The cost extra reaches the upgrade screen unchanged.
        assertEquals("$4.99", upgrade.getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST"));
    }

    @Test
    public void tryOnDemandLocationLocatesNow() throws Exception {
        TryOnDemandLocation screen = launch(TryOnDemandLocation.class, bob());
        assertEquals("Try locating Bob now: free for 7 days.", text(screen, R.id.txt_info));
        screen.findViewById(R.id.btn_continue).performClick();
        assertEquals(LocateUserAlert.class.getName(), started(screen).getComponent().getClassName());
        // The screen finishes right after starting the locate alert.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherPhoneInstantOffersToLocateOrOpenTheProfile() throws Exception {
        OtherPhoneInstantActivity screen = launch(OtherPhoneInstantActivity.class, bob());
        // The screen shows its choices in an AlertDialog whose custom title view holds the
        // message.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bob is tracked by phone number.", ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.txt_message)).getText().toString());
        // The item at index 1 opens member preferences. The finish is posted, so the main looper
        // is idled before isFinishing is checked.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(MemberPreferencesActivity.class.getName(), started(screen).getComponent().getClassName());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
