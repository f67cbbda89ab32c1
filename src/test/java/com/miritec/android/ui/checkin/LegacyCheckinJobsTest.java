/*
 * Robolectric tests for the check-in and help-alert chain: the option picker, the pre-check-in
 * message, the countdown, the sending screen that starts CheckInService or PanicService, and the
 * success or failure screen after it. setUp signs up, creates a circle with a second member,
 * reports one location and loads the circles, so later screens have a member to name and a
 * position to show. Each screen hands off by starting the next with an intent, which the tests
 * read from the shadow queue and often launch in turn. Services asked for by the sending screen do
 * not run until host.runStartedServices is called, and waitFor then polls for the asynchronous
 * outcome.
 */
package com.miritec.android.ui.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.emergency_contacts.PanicService;
import com.miritec.android.places.checkin.CheckInService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.map.MapWidgetRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The oldest check-in and help-alert screens, for Ann's circle "Family" with Bob, on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCheckinJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    private String circleId;
    /**
     * Id of the second member, used as the asker in the check-in picker.
     */
    private String bobId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        bobId = backend.addMember(circleId, "Bob", "bob@example.com");
        // Reports one location before the circles are loaded; the geo URI's u=10 is a 10-metre
        // accuracy, which the success screen later shows in feet.
        Life360Platform.getInterface(app).sendLocation("{}", "geo:37.77,-122.42;u=10", "{}").execute();
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        host.bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Takes the next started activity off the shadow's queue, so a second call returns the one
     * after it; it returns null when nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Checks every start request the application received, including services that have already
     * run.
     */
    private boolean startedService(Class<?> type) {
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    /** Runs the countdown's animation as the display's frames do: one frame every 100 ms for the given time. */
    private static void showFor(CountingAlert counting, long millis) {
        // The countdown's text view carries an animation; when it has none, the loop body never
        // runs.
        android.view.animation.Animation fade = counting.findViewById(R.id.txt_countdown).getAnimation();
        // Each pass advances the main looper clock 100 ms and then asks the animation for its
        // transformation at the current time, which is what moves it and fires its listeners under
        // Robolectric; 3550 ms gives 36 passes.
        for (long t = 0; t < millis && fade != null; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            fade.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
        }
    }

    @Test
    public void checkinSelectAsksIfTheUserIsSafeAndChecksIn() throws Exception {
        // The asker's user id is resolved to the member's name in the dialog title.
        CheckinSelectActivity screen = launch(CheckinSelectActivity.class, new Intent().putExtra("com.miritec.push.USER_ID", bobId));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bob wants to know if you are safe", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.checkin_option_safe), dialog.getListView().getAdapter().getItem(0));

        // Picking the first, safe option goes through PreCheckinAlert, which carries the
        // SendingAlert intent in NEXT_DIALOG with status type 1, the check-in type.
        shadowOf(dialog).clickOnItem(0);
        Intent pre = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreCheckinAlert.class.getName(), pre.getComponent().getClassName());
        Intent next = pre.getParcelableExtra("com.miritec.ui.NEXT_DIALOG");
        assertEquals(SendingAlert.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("com.life369.ui.STATUS_TYPE", 0));
    }

    @Test
    public void anUnknownAskerGetsTheFamilyTitle() throws Exception {
        // An id that matches no member falls back to the generic family wording.
        launch(CheckinSelectActivity.class, new Intent().putExtra("com.miritec.push.USER_ID", "nobody"));
        assertEquals("Your family wants to know if you are safe",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void countingAlertCountsDownThenSendsThePanic() throws Exception {
        // Status type 2 is the panic case, and the circle id is passed on to the sending screen.
        CountingAlert counting = launch(CountingAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 2)
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId));
        // 3.55 s of frames leaves the display at 7; a further 8 s runs the countdown out, after
        // which SendingAlert starts with the same status type and the countdown finishes.
        showFor(counting, 3550);
        assertEquals("7", text(counting, R.id.txt_countdown));

        showFor(counting, 8000);
        Intent sending = shadowOf(counting).getNextStartedActivity();
        assertEquals(SendingAlert.class.getName(), sending.getComponent().getClassName());
        assertEquals(2, sending.getIntExtra("com.life369.ui.STATUS_TYPE", 0));
        assertTrue(counting.isFinishing());
    }

    @Test
    public void countingAlertCancelSendsNothing() throws Exception {
        CountingAlert counting = launch(CountingAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 2));
        // Cancel is pressed before any frames run; 12 s of frames, longer than the full run in the
        // previous test, must then still start nothing.
        counting.findViewById(R.id.cancel_btn).performClick();
        showFor(counting, 12000);
        assertTrue(counting.isFinishing());
        assertEquals(null, started(counting));
    }

    @Test
    public void preCheckinShowsItsMessageUntilTheUserOptsOut() throws Exception {
        // The intent for the following screen is handed to the pre-check-in screen ready-made.
        Intent next = new Intent(app, SendingAlert.class);
        PreCheckinAlert pre = launch(PreCheckinAlert.class, new Intent().putExtra("com.miritec.ui.NEXT_DIALOG", next));
        // The message is read as the first child of the background group.
        assertEquals(app.getString(R.string.precheckin_message), ((TextView) ((android.view.ViewGroup) pre.findViewById(R.id.prechekin_background)).getChildAt(0)).getText().toString());
        ((CheckBox) pre.findViewById(R.id.prechekin_dont_show)).setChecked(true);
        // Continuing with "don't show" ticked starts the given intent and stores
        // show_message_alert as false in SettingsPrefs.
        pre.findViewById(R.id.continue_btn).performClick();
        assertEquals(SendingAlert.class.getName(), started(pre));
        assertFalse(SettingsPrefs.getBoolean(app, "show_message_alert", true));

        // A second launch reads that stored false and skips the message: it finishes at once and
        // starts the next intent directly.
        PreCheckinAlert skipped = launch(PreCheckinAlert.class, new Intent().putExtra("com.miritec.ui.NEXT_DIALOG", next));
        assertTrue(skipped.isFinishing());
        assertEquals(SendingAlert.class.getName(), started(skipped));
    }

    @Test
    public void sendingAChecknInSendsItAndShowsItWasSent() throws Exception {
        // Status type 1 picks the check-in title and asks for CheckInService, which only runs once
        // runStartedServices is called.
        SendingAlert sending = launch(SendingAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 1));
        assertEquals(app.getString(R.string.sending_checkin_title), text(sending, R.id.sending_title));
        assertTrue(startedService(CheckInService.class));

        host.runStartedServices();
        // peek leaves the intent in the queue, so started() below can still read it.
        TestApp.waitFor(() -> shadowOf(sending).peekNextStartedActivity() != null);
        assertEquals(SuccessSentAlert.class.getName(), started(sending));
        assertTrue(sending.isFinishing());
    }

    @Test
    public void sendingAPanicTellsTheCircle() throws Exception {
        // Status type 2 picks the panic title and asks for PanicService for the given circle.
        SendingAlert sending = launch(SendingAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 2)
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId));
        assertEquals(app.getString(R.string.sending_panic_title), text(sending, R.id.sending_title));
        assertTrue(startedService(PanicService.class));

        host.runStartedServices();
        TestApp.waitFor(() -> shadowOf(sending).peekNextStartedActivity() != null);
        Intent success = shadowOf(sending).getNextStartedActivity();
        assertEquals(SuccessSentAlert.class.getName(), success.getComponent().getClassName());
        // The status type is forwarded, so the success screen shows its panic version.
        assertEquals(2, success.getIntExtra("com.life369.ui.STATUS_TYPE", 0));
    }

    @Test
    public void stoppingAndRestartingTheSendingScreenSendsThePanicOnce() throws Exception {
        // Built with a controller so the lifecycle can be driven by hand after setup.
        ActivityController<SendingAlert> screen = Robolectric.buildActivity(SendingAlert.class,
                new Intent(app, SendingAlert.class).putExtra("com.life369.ui.STATUS_TYPE", 2)
                        .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId)).setup();
        // Stopping and restarting must not ask for PanicService again; the count below covers
        // every start request made so far.
        screen.pause().stop().restart().resume();

        long panics = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(PanicService.class.getName()))
                .count();
        assertEquals(1, panics);
    }

    @Test
    public void aRefusedPanicShowsTheFailureAndTriesAgain() throws Exception {
        // The backend has no circle with this id, so the panic is refused and the chain ends in
        // FailedSentAlert.
        SendingAlert sending = launch(SendingAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 2)
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", "no-such-circle"));
        host.runStartedServices();
        TestApp.waitFor(() -> shadowOf(sending).peekNextStartedActivity() != null);
        Intent failed = shadowOf(sending).getNextStartedActivity();
        assertEquals(FailedSentAlert.class.getName(), failed.getComponent().getClassName());

        // The failed screen is built from the exact intent the sending screen started, so try
        // again can pass the same circle id on to a new SendingAlert.
        FailedSentAlert alert = Robolectric.buildActivity(FailedSentAlert.class, failed).setup().get();
        alert.findViewById(R.id.try_again_btn).performClick();
        Intent again = shadowOf(alert).getNextStartedActivity();
        assertEquals(SendingAlert.class.getName(), again.getComponent().getClassName());
        assertEquals("no-such-circle", again.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
    }

    @Test
    public void successShowsWhereTheCheckinWasSentFrom() throws Exception {
        // Points the static-map URL preference at the test backend by swapping "/v3" in its base
        // URL for the map path, so the map image is fetched from there.
        SettingsPrefs.putStrings(app, MapWidgetRenderer.PREF_STATIC_MAP_URL, backend.server.baseUrl().replace("/v3", "/maps/api/staticmap"));
        SuccessSentAlert success = launch(SuccessSentAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 1));
        assertEquals(app.getString(R.string.nice_work_eclamation), text(success, R.id.header));
        assertEquals(app.getString(R.string.your_checkin_is_complete), text(success, R.id.title));
        // For a check-in (status type 1), the call button is hidden.
        assertEquals(View.GONE, success.findViewById(R.id.btnCallPolice).getVisibility());
        // The 10-metre accuracy from setUp, in feet: 10 × 3.28 = 32.8, shown rounded as 33 ft.
        assertEquals("33 ft", text(success, R.id.accuracy));
        // The progress bar goes invisible once the map request is done, and the image view then
        // holds a drawable.
        TestApp.waitFor(() -> success.findViewById(R.id.success_progress_bar).getVisibility() == View.INVISIBLE);
        assertNotNull(((ImageView) success.findViewById(R.id.viewanim)).getDrawable());
    }

    @Test
    public void panicSuccessOffersToCallForHelp() throws Exception {
        SuccessSentAlert success = launch(SuccessSentAlert.class, new Intent().putExtra("com.life369.ui.STATUS_TYPE", 2));
        assertEquals(app.getString(R.string.success_panic_title), text(success, R.id.header));
        // The call button starts ACTION_DIAL with a tel: URI, which opens the dialer with the
        // number filled in but places no call.
        success.findViewById(R.id.btnCallPolice).performClick();
        Intent dial = shadowOf(success).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());
    }
}
