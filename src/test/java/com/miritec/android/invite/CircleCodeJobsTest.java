/*
 * Drives the circle-code screens under Robolectric against the Backend test helper: a member's
 * share screen shows and sends the code, and another user's validate screen turns an entered or
 * linked code into a join. Each test starts from TestApp.reset and a fresh Backend, then builds
 * its users with annsCircleThenBob or signUp; the account signed up last is the one the app then
 * acts for. Results are read from started intents, toasts, result codes and the server's API, and
 * asynchronous work is awaited with TestApp.waitFor before any assertion on it.
 */
package com.miritec.android.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.invite.circle_codes.CircleCodeManager;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.invite.circle_codes.CircleCodeValidateActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ui.CodeInputView;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A circle's code: shown and shared by a member, entered by another user who confirms and joins. */
@RunWith(RobolectricTestRunner.class)
public class CircleCodeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String circleId;
    private String code;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // Feature flags start from an empty JSON object, so each test begins from the same empty
        // flag set.
        Features.initialize(app, new JSONObject());
    }

    @After
    public void tearDown() {
        // Pairs with the Backend made in setUp, so each test gets its own.
        backend.stop();
    }

    /** Ann's circle "Family" and its code; then Bob signs up and is signed in. */
    private void annsCircleThenBob() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // The code is asked for while the first user is still signed in as the circle's member;
        // the sign-up on the next line switches the app to the second user.
        code = Life360Platform.getInterface(app).generateCircleCode(circleId).execute().body().code;
        backend.signUp("Bob", "bob@example.com", "secret1");
    }

    /** The code screen, from the side menu or in onboarding, with the code entered and submitted. */
    private Activity enterCode(boolean onboarding, String entered) throws Exception {
        // EXTRA_IS_ONBOARDING picks the flow: the side-menu flow hands off to a confirmation
        // screen, while the onboarding flow joins at once and opens the map, as the tests below
        // show.
        Intent intent = new Intent(app, CircleCodeValidateActivity.class).putExtra("EXTRA_IS_ONBOARDING", onboarding);
        Activity screen = Robolectric.buildActivity(CircleCodeValidateActivity.class, intent).setup().get();
        ((CodeInputView) screen.findViewById(R.id.circle_code_input_view)).setCode(entered);
        // The lookup is not done when performClick returns, so callers wait on isFinishing or on a
        // toast.
        screen.findViewById(R.id.submit_button).performClick();
        return screen;
    }

    @Test
    public void shareShowsTheCircleCodeAndSendsItsMessage() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        Activity share = Robolectric.buildActivity(CircleCodeShareActivity.class,
                CircleCodeShareActivity.createIntent(app, circleId, false)).setup().get();
        TextView codeText = share.findViewById(R.id.circle_code_text);
        // The code text is filled in only after the code is fetched, so the test waits for
        // non-empty text before reading the code back from the API.
        TestApp.waitFor(() -> codeText.getText().length() > 0);

        code = Life360Platform.getInterface(app).getActiveCircleCode(circleId).execute().body().code;
        // The screen puts a dash after the third character, so a code ABC123 would read ABC-123.
        assertEquals(code.substring(0, 3) + "-" + code.substring(3), codeText.getText().toString());
        // A new code lasts 7 days: just under 7 whole days are left.
        assertEquals(app.getString(R.string.this_code_will_be_active_for, 6L), ((TextView) share.findViewById(R.id.expiration_text)).getText().toString());
        // RESULT_OK is already set once the code is shown, before anything is sent.
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        share.findViewById(R.id.btn_send).performClick();
        // The send button starts a chooser, and the ACTION_SEND intent it wraps is in the
        // chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message is the string resource filled with the circle name and the raw code, without
        // the dash.
        assertEquals(app.getString(R.string.circle_code_share_message, "Family", code), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void enteredCodeLeadsToTheCircleWhichTheUserConfirmsAndJoins() throws Exception {
        annsCircleThenBob();
        Activity screen = enterCode(false, code);
        // Outside onboarding the validate screen carries the join-a-circle title.
        assertEquals(app.getString(R.string.circles_join_a_circle), screen.getTitle().toString());
        TestApp.waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The side-menu flow does not join yet; it only hands the found circle's id to the next
        // screen.
        assertEquals(circleId, next.getStringExtra("EXTRA_JOIN_CIRCLE_ID"));

        Activity confirm = Robolectric.buildActivity(CircleJoinConfirmationActivity.class, next).setup().get();
        // The first avatar on the confirmation screen is the inviter, who is so far the circle's
        // only member.
        TextView inviter = confirm.findViewById(R.id.member_avatar_1).findViewById(R.id.name_text);
        assertEquals("Ann", inviter.getText().toString());
        confirm.findViewById(R.id.btn_continue).performClick();

        TestApp.waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // The server now lists two members, and on the device the joined circle has become the
        // active one.
        assertEquals(2, Life360Platform.getInterface(app).getCircle(circleId).execute().body().getFamilyMembers().size());
        assertEquals(circleId, CircleManager.getInstance(app).getActiveCircleId());
    }

    @Test
    public void decliningTheCircleLeavesItAsItWas() throws Exception {
        annsCircleThenBob();
        Activity screen = enterCode(false, code);
        TestApp.waitFor(screen::isFinishing);
        Activity confirm = Robolectric.buildActivity(CircleJoinConfirmationActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        // Backing out of the confirmation is the decline. The screen finishes at once with
        // RESULT_CANCELED, and the server still refuses the circle to the second user with HTTP
        // 403, so no membership was made.
        confirm.onBackPressed();
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertEquals(403, Life360Platform.getInterface(app).getCircle(circleId).execute().code());
    }

    @Test
    public void linkCodeArrivingAfterTheUserCameBackIsJoined() throws Exception {
        annsCircleThenBob();
        ActivityController<CircleCodeValidateActivity> screen = Robolectric.buildActivity(CircleCodeValidateActivity.class,
                new Intent(app, CircleCodeValidateActivity.class).putExtra("EXTRA_WAIT_FOR_BRANCH", true)).setup();
        // Going through pause, stop, restart and resume mimics the user leaving and coming back
        // while the screen is still waiting for the link's code.
        screen.pause().stop().restart().resume();

        // The code arrives only after the return, and the screen must still pick it up and hand on
        // the circle id.
        CircleCodeManager.getInstance(app).setInvite(code, circleId, null);
        TestApp.waitFor(screen.get()::isFinishing);
        // No fragment is left attached once the screen finishes with the linked code.
        assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(circleId, shadowOf(screen.get()).getNextStartedActivity().getStringExtra("EXTRA_JOIN_CIRCLE_ID"));
    }

    @Test
    public void unknownCodeGetsTheCodesMessage() throws Exception {
        annsCircleThenBob();
        // Picks whichever of the two fixed codes differs from the real one, so the entered code
        // can never match the circle's.
        Activity screen = enterCode(false, "ZZZ222".equals(code) ? "ZZZ333" : "ZZZ222");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.circle_code_not_found), ShadowToast.getTextOfLatestToast());
        // An unknown code keeps the user on the screen, and no other screen is started.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void ownCirclesCodeMakesItActiveInstead() throws Exception {
        annsCircleThenBob();
        Life360Api bobs = Life360Platform.getInterface(app);
        // Created while the second user is signed in, so that user owns this circle.
        String bobsCircle = backend.createCircle("Bob's");
        String bobsCode = bobs.generateCircleCode(bobsCircle).execute().body().code;
        // The device's circle list must hold this circle for the screen to see the code as one of
        // the user's own.
        CircleManager.getInstance(app).setCircles(bobs.getCircles().execute().body());

        Activity screen = enterCode(false, bobsCode);
        TestApp.waitFor(screen::isFinishing);
        // Instead of a join, a toast names the circle, and the screen finishes with that circle
        // made active.
        assertEquals(app.getString(R.string.you_are_already_in_circle, "Bob's"), ShadowToast.getTextOfLatestToast());
        assertEquals(bobsCircle, CircleManager.getInstance(app).getActiveCircleId());
    }

    @Test
    public void newUserInOnboardingJoinsAtOnceAndGoesToTheMap() throws Exception {
        annsCircleThenBob();
        Activity screen = enterCode(true, code);
        // In onboarding the screen has the your-circle title instead.
        assertEquals(app.getString(R.string.your_circle), screen.getTitle().toString());

        TestApp.waitFor(screen::isFinishing);
        // Onboarding skips the confirmation: the screen joins and goes straight to the map,
        // leaving the user signed in with the circle active.
        assertEquals(MainMapActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(circleId, CircleManager.getInstance(app).getActiveCircleId());
        assertTrue(SettingsPrefs.isLoggedIn(app));
    }

    @Test
    public void newUserWithoutACodeCreatesACircleOverTheMap() throws Exception {
        // A user with no circle and no code to enter.
        backend.signUp("Bob", "bob@example.com", "secret1");
        Activity screen = Robolectric.buildActivity(CircleCodeValidateActivity.class,
                new Intent(app, CircleCodeValidateActivity.class).putExtra("EXTRA_IS_ONBOARDING", true)).setup().get();

        screen.findViewById(R.id.create_new_circle_button).performClick();
        // The click finishes the screen right away, without waiting for any server answer.
        assertTrue(screen.isFinishing());
        // The map and, over it, creating a circle (one back stack).
        Set<String> started = new HashSet<>();
        // Drains every intent the screen started. They go into a set because the order in which
        // they were started is not checked.
        for (Intent intent = shadowOf(screen).getNextStartedActivity(); intent != null; intent = shadowOf(screen).getNextStartedActivity()) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(MainMapActivity.class.getName(), OnboardingAddCircleOverviewActivity.class.getName())), started);
    }
}
