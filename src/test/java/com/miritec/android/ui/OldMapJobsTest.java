/*
 * Drives the older map's check-in trampoline, blocked-until-invite screen and pillar cards in
 * Robolectric against a local API server. Sign-ups and circles are real ones, made through the
 * app's own client. Each test starts from reset singletons and a fresh server, drives a screen
 * through setup, clicks and delivered activity results, then checks both what the screen started
 * and what the server recorded. Started services are run by hand through Host, and work on other
 * threads is awaited with TestApp.waitFor.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;

import com.belroria.android.c.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.places.checkin.CheckInService;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.DeviceContacts;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.map.pillar.AddHomePillarView;
import com.miritec.android.ui.map.pillar.InPersonSetupPillarView;
import com.miritec.android.ui.map.pillar.LogoutPillarView;
import com.miritec.android.ui.map.pillar.StartConversationPillarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The older main map's screens and parts: the check-in trampoline, the blocked-until-invite screen, the pillar cards. */
@RunWith(RobolectricTestRunner.class)
public class OldMapJobsTest {
    /**
     * RuntimeEnvironment hands out the Application built for the current test, a new one each
     * time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The reset must come before the new Backend, whose constructor points the freshly cleared
        // app at its own server.
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        // Waits for app threads still in flight before the server goes away.
        backend.stop();
    }

    /** What Play services' place picker hands back: one place. */
    static class PickedPlace implements Place, Parcelable {
        @Override public String getId() { return "g-cafe"; }
        @Override public CharSequence getName() { return "Blue Cafe"; }
        @Override public CharSequence getAddress() { return "1 Main St"; }
        @Override public LatLng getLatLng() { return new LatLng(37.5, -122.2); }
        @Override public List<Integer> getPlaceTypes() { return Collections.singletonList(15); }
        @Override public int getPriceLevel() { return 2; }
        @Override public Uri getWebsiteUri() { return null; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    }

    @Test
    public void checkInTrampolineOpensThePickerAndChecksInAtThePickedPlace() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");

        // CheckInActivity starts the picker for a result as soon as it is set up, so the request
        // is already queued when setup() returns.
        Activity activity = Robolectric.buildActivity(CheckInActivity.class,
                new Intent(app, CheckInActivity.class).putExtra("EXTRA_CIRCLE_ID", circleId)).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.intent.getAction());
        // The picker is expected to be themed with the app's primary color.
        assertEquals(app.getResources().getColor(R.color.primary), picker.intent.getIntExtra("primary_color", 0));

        // An OK result carrying a place is what makes the trampoline finish and queue the check-in
        // service.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new PickedPlace()));
        assertTrue(activity.isFinishing());
        // Only peeked, so runStartedServices below still finds and runs it.
        Intent checkin = shadowOf(app).peekNextStartedService();
        assertEquals(CheckInService.class.getName(), checkin.getComponent().getClassName());
        new Host(app).runStartedServices();
        // The toast shows only after the server's answer comes back on another thread, so it is
        // awaited.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.you_checked_in_at_address, "Blue Cafe"), ShadowToast.getTextOfLatestToast());
        Life360Api api = Life360Platform.getInterface(app);
        // Read back as the signed-in user: the member's stored location now names the picked
        // place.
        assertEquals("Blue Cafe", api.getCircle(circleId).execute().body().getFamilyMember(userId).getLocation().placeName);
    }

    @Test
    public void checkInTrampolineChecksInNowhereWhenCancelledOrWithoutACircle() throws Exception {
        // No one is signed in here and c1 names no circle on the server; the cancelled path must
        // not queue the service at all.
        Activity cancelled = Robolectric.buildActivity(CheckInActivity.class,
                new Intent(app, CheckInActivity.class).putExtra("EXTRA_CIRCLE_ID", "c1")).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // Null means nothing has been queued since the test began.
        assertNull(shadowOf(app).getNextStartedService());

        // Opened without its circle: the check-in service refuses it before asking the server,
        // and says nothing.
        backend.signUp("Ann", "ann@example.com", "secret1");
        // Built without an intent, so no circle id extra is present.
        Activity noCircle = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        picker = shadowOf(noCircle).getNextStartedActivityForResult();
        shadowOf(noCircle).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new PickedPlace()));
        assertTrue(noCircle.isFinishing());
        // Nothing is awaited after this run, so the missing toast holds only because the service
        // refuses on the calling thread.
        new Host(app).runStartedServices();
        assertNull(ShadowToast.getLatestToast());
    }

    private BlockedUntilInviteActivity blockedScreen() throws Exception {
        // One device contact with a mobile number and no email is in place before the screen
        // loads.
        DeviceContacts.install().add("Bob", "Tester", "+14155550101", null);
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        // CircleManager is filled from the server by hand, so its active circle is the one just
        // created.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        return Robolectric.buildActivity(BlockedUntilInviteActivity.class).setup().get();
    }

    @Test
    public void blockedUntilInviteScreenOpensTheMapOnceACircleCodeIsMade() throws Exception {
        BlockedUntilInviteActivity activity = blockedScreen();
        assertEquals(app.getString(R.string.blocked_until_invite_header), text(activity, R.id.header));
        assertEquals(app.getString(R.string.blocked_until_invite_body), text(activity, R.id.body));
        assertEquals(app.getString(R.string.blocked_until_invite_button), text(activity, R.id.btn_continue));

        activity.findViewById(R.id.btn_continue).performClick();
        // The share screen starts only after work off the main thread, so its start is awaited.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CircleCodeShareActivity.class.getName(), invite.intent.getComponent().getClassName());
        assertEquals(CircleManager.getInstance(app).getActiveCircleId(), invite.intent.getStringExtra("CIRCLE_ID"));

        // The for-result start is also in the plain started-activity queue; taking it out leaves
        // that queue empty, so the checks below see only what the results cause.
        shadowOf(activity).getNextStartedActivity();

        // Back without a new code: the screen stays.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only an OK result opens the map.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, null);
        assertEquals(MainMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedUntilInviteScreenLogsOutToTheIntro() throws Exception {
        BlockedUntilInviteActivity activity = blockedScreen();
        activity.findViewById(R.id.btn_logout).performClick();
        // The logout waits for UserService, which the host runs meanwhile.
        Host host = new Host(app);
        // BooleanSupplier cannot throw checked exceptions, so a failure while running services is
        // rethrown as an AssertionError and fails the test.
        TestApp.waitFor(() -> {
            try {
                host.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return activity.isFinishing();
        });
        // The stored session is gone as well as the screen.
        assertFalse(User.isAuthenticated(app));
        assertEquals(FueIntroCarouselActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderPillarCardsFollowTheBlockUntilActiveTest() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        CircleManager.getInstance(app).getActiveCircle().setHasPlacesData(true);
        // A bare activity hosts the cards, giving them a context and, for the in-person card, a
        // view tree to click in.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Ann is alone in a circle of the in-person cohort: blocked until someone joins.
        Features.initialize(app, new JSONObject("{\"block-until-active-v2\": {\"user\": 3}}"));
        // Each Features.initialize below changes this answer with no rebuild, so the test relies
        // on the flags being read at call time.
        assertTrue(SessionManager.getInstance(app).isBlocked());
        assertTrue(new LogoutPillarView(host).shouldShow());
        assertFalse(new AddHomePillarView(host).shouldShow());
        assertFalse(new StartConversationPillarView(host).shouldShow());
        InPersonSetupPillarView inPerson = new InPersonSetupPillarView(host);
        assertTrue(inPerson.shouldShow());
        // Making the card the content view puts its header and button within reach of the
        // activity's findViewById.
        host.setContentView(inPerson);
        assertEquals(app.getString(R.string.are_you_with_someone_youve_invited), text(host, R.id.header_text));
        host.findViewById(R.id.button_view).performClick();
        Intent setUp = shadowOf(host).getNextStartedActivity();
        assertEquals(CircleCodeShareActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals(circleId, setUp.getStringExtra("CIRCLE_ID"));

        // Outside the test the circle is not blocked, and the home card asks for the first place.
        Features.initialize(app, new JSONObject("{\"block-until-active-v2\": {\"user\": 0}}"));
        assertFalse(SessionManager.getInstance(app).isBlocked());
        assertFalse(new LogoutPillarView(host).shouldShow());
        assertTrue(new AddHomePillarView(host).shouldShow());

        // Once Bob joins, the circle is active and nothing blocks, whatever the cohort.
        Features.initialize(app, new JSONObject("{\"block-until-active-v2\": {\"user\": 5}}"));
        // addMember signs the new member in and then restores the first user's session, so the
        // circle fetch below runs as the owner.
        backend.addMember(circleId, "Bob", "bob@example.com");
        // CircleManager keeps the snapshot loaded earlier until it is reloaded, so the circles are
        // fetched again to include the new member.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        assertFalse(SessionManager.getInstance(app).isBlocked());
        // With a second member in the circle, the conversation card shows.
        assertTrue(new StartConversationPillarView(host).shouldShow());
    }
}
