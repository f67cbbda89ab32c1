/*
 * Exercises the member details screen, the settings fragment hosted in MainFragmentActivity and
 * the tracking options preference dialog. Setup signs up a user, creates a circle with a place
 * named Home, and adds a second member located at that place's coordinates. It then loads the
 * server's circles into CircleManager so the screens read what the server holds. Member objects
 * are fetched fresh from the server on each use, so a test may change its copy freely. Sign-out is
 * followed through the UserService it starts, which Host runs, until the intro carousel opens.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.core.services.UserService;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.settings.ui.LogoutDialog;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The oldest member details, settings fragment and tracking options, for Ann's circle "Family" with Bob, on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMemberSettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    private String circleId;
    private String bobId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // The place sits at the coordinates Bob is added with below, which is why his location
        // line on the details screen starts with Home.
        Life360Platform.getInterface(app).createPlace(circleId, "Home", 37.77, -122.42, 100f, 0).execute();
        bobId = backend.addMember(circleId, "Bob", "bob@example.com", "geo:37.77,-122.42;u=10");
        // CircleManager is seeded with the circles as the server now returns them, Bob included.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        host.bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private FamilyMember bob() throws Exception {
        // A fresh copy is fetched on every call, so changes made to a returned member never reach
        // the server or a later call.
        Circle circle = Life360Platform.getInterface(app).getCircle(circleId).execute().body();
        return circle.getFamilyMember(bobId);
    }

    @Test
    public void memberDetailsShowTheMemberAndTheirActions() throws Exception {
        MemberPreferencesActivity screen = launch(MemberPreferencesActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        assertEquals("Family Member Info", text(screen, R.id.top_bar_title));
        assertEquals("Bob Tester", text(screen, R.id.txt_name));
        assertEquals("bob@example.com", text(screen, R.id.txt_email));
        // Bob was added without a phone number, so the phone line shows the add prompt instead.
        assertEquals("+ Mobile Number", text(screen, R.id.txt_phone));
        assertTrue(text(screen, R.id.txt_location).startsWith("Home\n"));
        // The expected 33 ft is the u=10 radius of Bob's location read as metres: 10 m is about
        // 32.8 ft, which rounds to 33.
        assertEquals("Within 33 ft", text(screen, R.id.txt_distance));
        assertEquals("Bob does not have an emergency profile yet.", text(screen, R.id.txt_does_not_have_emergency_profile_yet));
        // The connection status row stays hidden while Bob's location is recent.
        assertEquals(View.GONE, screen.findViewById(R.id.connection_status_relative_layout).getVisibility());
        // The action buttons become enabled after the screen has loaded, so the test waits before
        // clicking.
        TestApp.waitFor(() -> screen.findViewById(R.id.btnHistory).isEnabled());

        screen.findViewById(R.id.btnHistory).performClick();
        // Each getNextStartedActivity call takes the Intent it returns off the list, so the three
        // clicks below are checked one after another.
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(bobId, history.getStringExtra("com.miritec.ui.USER_ID"));

        screen.findViewById(R.id.btnUpdate).performClick();
        Intent update = shadowOf(screen).getNextStartedActivity();
        assertEquals(TryOnDemandLocation.class.getName(), update.getComponent().getClassName());
        assertEquals("Bob", update.getStringExtra("com.miritec.ui.FIRST_NAME"));

        screen.findViewById(R.id.editTextView).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditFamilyMemberActivity.class.getName(), edit.getComponent().getClassName());
        FamilyMember renamed = bob();
        renamed.firstName = "Robert";
        // The timestamp counts seconds here: 48 * 3600 = 172800 moves the fix two days back, and
        // that old fix makes the status row visible.
        renamed.location.timestamp -= 48 * 3600;
        // This simulates the edit screen returning a changed member. The name shown becomes Robert
        // even though the server still has Bob, so the screen redraws from the returned member.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", renamed));
        assertEquals("Robert Tester", text(screen, R.id.txt_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connection_status_relative_layout).getVisibility());
    }

    @Test
    public void memberDetailsRequestACheckIn() throws Exception {
        MemberPreferencesActivity screen = launch(MemberPreferencesActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        // Request check-in is clicked once it is enabled, and its confirmation toast names the
        // member.
        TestApp.waitFor(() -> screen.findViewById(R.id.btnRequest).isEnabled());
        screen.findViewById(R.id.btnRequest).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
    }

    @Test
    public void memberDetailsCloseForAMemberNoLongerInTheCircle() throws Exception {
        FamilyMember gone = bob();
        // An id that is not in the circle makes the screen close itself. Its history button never
        // gets a click listener, so it closes before wiring its actions.
        gone.id = "someone-else";
        MemberPreferencesActivity screen = launch(MemberPreferencesActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", gone));
        TestApp.waitFor(screen::isFinishing);
        assertFalse(screen.findViewById(R.id.btnHistory).hasOnClickListeners());
    }

    @Test
    public void settingsFragmentShowsInItsHostAndSignsOut() throws Exception {
        // A bare activity acts as the caller so the Intent that SettingsFragment.start sends can
        // be captured and then used to build the host.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MainFragmentActivity screen = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // MainFragmentActivity shows the fragment that Intent names, with settings_title as its
        // title.
        SettingsFragment settings = (SettingsFragment) screen.getCurrentFragment();
        assertEquals(app.getString(R.string.settings_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.pref_profile_title), settings.findPreference("profile_link").getTitle().toString());

        ((LogoutDialog) settings.findPreference("logout")).onClick(null, DialogInterface.BUTTON_POSITIVE);
        // Confirming logout starts UserService, which Robolectric records but does not run. The
        // test waits for that start and has Host run it; the screen then finishes and opens the
        // intro carousel with the token gone.
        TestApp.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(UserService.class.getName())));
        host.runStartedServices();
        TestApp.waitFor(screen::isFinishing);
        assertEquals(FueIntroCarouselActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SettingsPrefs.isAuthenticated(app));
    }

    @Test
    public void trackingOptionsKeepTheChosenFrequency() {
        // The preference is built from an attribute set naming the tracking_options layout. The
        // view is inflated and bound by hand because no dialog is shown.
        TrackingOptionsDialog dialog = new TrackingOptionsDialog(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.dialogLayout, "@layout/tracking_options").build());
        View view = View.inflate(app, R.layout.tracking_options, null);
        dialog.onBindDialogView(view);
        SeekBar frequency = (SeekBar) view.findViewById(R.id.seek_frequency);
        // With nothing saved, progress 0 stands for 15 minutes.
        assertEquals(0, frequency.getProgress());
        assertEquals(app.getString(R.string.min_15), ((TextView) view.findViewById(R.id.txt_time)).getText().toString());

        // Progress 2 shows 60 minutes, and closing with true saves INTERVAL_HOUR under the key
        // frequency.
        frequency.setProgress(2);
        assertEquals(app.getString(R.string.min_60), ((TextView) view.findViewById(R.id.txt_time)).getText().toString());
        dialog.onDialogClosed(true);
        assertEquals(TrackingOptionsDialog.INTERVAL_HOUR, SettingsPrefs.getInt(app, "frequency", 0));

        View again = View.inflate(app, R.layout.tracking_options, null);
        // Binding a new view reads the saved value back as progress 2.
        dialog.onBindDialogView(again);
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seek_frequency)).getProgress());
        ((SeekBar) again.findViewById(R.id.seek_frequency)).setProgress(3);
        // Closing with false drops the move to progress 3, so the saved value stays INTERVAL_HOUR.
        dialog.onDialogClosed(false);
        assertEquals(TrackingOptionsDialog.INTERVAL_HOUR, SettingsPrefs.getInt(app, "frequency", 0));
    }

    @Test
    public void trackingOptionsTellTheLocationTimerTheNewFrequency() {
        TrackingOptionsDialog dialog = new TrackingOptionsDialog(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.dialogLayout, "@layout/tracking_options").build());
        View view = View.inflate(app, R.layout.tracking_options, null);
        dialog.onBindDialogView(view);

        ((SeekBar) view.findViewById(R.id.seek_frequency)).setProgress(2);
        dialog.onDialogClosed(true);

        // The location timer's receiver is told the new interval, one hour.
        Intent changed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(".update.FREQUENCY_CHANGED")).findFirst().get();
        // The broadcast is addressed to the app's own package only.
        assertEquals(app.getPackageName(), changed.getPackage());
        // The extra is in milliseconds: 60 * 60 * 1000 = 3600000 for the hour that was picked.
        assertEquals(60 * 60 * 1000L, changed.getLongExtra("update_freqency", 0L));
    }
}
