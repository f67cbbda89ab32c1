/*
 * Checks where the launcher and the fragment host MainFragmentActivity send a user, depending on
 * sign-in state and on the koko flag. Every test resets TestApp and gets its own Backend. Sign-in
 * comes from backend.signUp, and flag values are set directly with Features.initialize so that no
 * fetch runs while the test goes on. launch builds the launcher from the package's launch intent
 * and returns the intent of the screen it started. The fragment-host tests build
 * MainFragmentActivity from createIntent, with setup, so the full lifecycle runs before the
 * assertions.
 */
package com.miritec.android.shared.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.history.screens.HistoryScreen;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;
import com.miritec.koko.root.RootActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (MAIN/LAUNCHER) and the fragment host: where each sends a signed-out or signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Launches the manifest's start screen; answers the screen it starts. */
    private Intent launch() {
        // The launch intent is resolved from the manifest, so the test follows whatever activity
        // the manifest names as the entry point.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create() runs: the launcher has to decide, start the next screen and finish while
        // still in onCreate.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        // The launcher finishes itself, so it never stays in the back stack behind the screen it
        // opens.
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherSendsASignedOutUserToTheIntro() {
        Intent next = launch();
        assertEquals(FueIntroCarouselActivity.class.getName(), next.getComponent().getClassName());
        // The flags must match exactly: new task plus clear task, so the intro replaces any
        // existing task. Any extra flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void launcherSendsASignedInUserToTheMapOrWithKokoToTheRootScreen() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        // The flags as the app keeps them (else the start fetches them while the test goes on).
        Features.initialize(app, new JSONObject("{\"koko\": {\"user\": 0}}"));
        // With koko's user value at 0, the launcher opens the main map.
        assertEquals(MainMapActivity.class.getName(), launch().getComponent().getClassName());

        // Re-initializing with user set to 1 and launching a new launcher switches the target to
        // RootActivity. This shows the flag is read on every start.
        Features.initialize(app, new JSONObject("{\"koko\": {\"user\": 1}}"));
        assertEquals(RootActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void fragmentHostShowsTheNamedFragmentOrElseTheMap() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        // The arguments name circle c1 and member m1. The trailing true is the option that the
        // comment before onBackPressed refers to.
        Intent intent = MainFragmentActivity.createIntent(app, HistoryScreen.class,
                HistoryScreen.createArguments("c1", "m1"), true);
        // setup runs the host through resume, so the fragment is attached when getCurrentFragment
        // is called.
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        HistoryScreen shown = (HistoryScreen) host.getCurrentFragment();
        // The fragment's arguments reach it unchanged through the host.
        assertEquals("m1", shown.getArguments().getString("HistoryScreen.ARG_MEMBER_ID"));
        // The back button was disabled for this start.
        host.onBackPressed();
        // With back disabled, onBackPressed leaves the host running.
        assertFalse(host.isFinishing());

        // An intent that names no fragment class makes the host forward to the main map.
        host = Robolectric.buildActivity(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)).setup().get();
        assertEquals(MainMapActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fragmentHostSendsASignedOutUserToTheIntroEvenForAFragment() {
        // No one is signed in here, and the arguments are null.
        Intent intent = MainFragmentActivity.createIntent(app, HistoryScreen.class, null);
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // The host finishes before it attaches any fragment, so no fragment is current. The intro
        // is started instead.
        assertTrue(host.isFinishing());
        assertNull(host.getCurrentFragment());
        assertEquals(FueIntroCarouselActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
