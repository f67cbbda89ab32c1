/*
 * Exercises app-wide jobs under Robolectric against a fake backend: reading, refreshing and
 * clearing feature flags through Features, and how the app's receiver reacts to foreground,
 * background, locale-change and package-replaced broadcasts. Every test calls TestApp.reset and
 * builds a new Backend in setUp, then stops it in tearDown, so server flags and accounts never
 * carry over between tests. The broadcast helper sends a package-scoped intent and idles the main
 * looper, so the receiver has already run when the test asserts. startedServiceActions then drains
 * the shadow application's queue of started services, which makes each later check see only what
 * the most recent broadcast started.
 */
package com.miritec.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.map.MapIntents;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {
    /**
     * Every app-specific action string below is built from pkg, because the receiver's actions
     * carry the package name as their prefix.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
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

    private void broadcast(String action) {
        // setPackage keeps delivery inside this app. Idling the main looper runs the queued
        // onReceive before the caller asserts; without it the started services and state changes
        // would not be visible yet.
        app.sendBroadcast(new Intent(action).setPackage(pkg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns from the shadow queue. The
        // loop therefore collects and empties the queue in one pass, and the next call sees only
        // services started after this one.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void featureProviderServesTheServersFlags() throws Exception {
        // The two-argument setFlag gives no circle, which matches the null circle id read below.
        // The three-argument form targets circle c9 only.
        backend.server.setFlag("mapOptions", 1);
        backend.server.setFlag("koko", "c9", 2);
        backend.signUp("Ann", "ann@example.com", "secret1");

        // An unloaded flag reads -1 and asks the provider for an update.
        TestApp.waitFor(() -> Features.get(app, "mapOptions", null) == 1);
        // Once the first read has returned 1, the flags are loaded, so the provider reports itself
        // initialized.
        assertTrue(Features.isInitialized(app));
        assertTrue(Features.isEnabled(app, "koko", "c9", 2));
        // koko is set only for c9, so circle c1 reads -3. A flag that is set nowhere reads 0
        // instead, as the next line shows.
        assertEquals(-3, Features.get(app, "koko", "c1"));
        assertEquals(0, Features.get(app, "unknownFlag", null));
    }

    @Test
    public void flagsRefreshOnlyWhenForcedOrStaleAndClearForgetsThem() throws Exception {
        backend.server.setFlag("hats", "c1", 3);
        backend.server.setFlag("hats", "c2", 1);
        backend.server.setFlag("hats", "user", 0);
        backend.signUp("Ann", "ann@example.com", "secret1");
        // With c1 at 3, c2 at 1 and user at 0, the circle-less read waits for the smallest
        // positive value, which is 1.
        TestApp.waitFor(() -> Features.get(app, "hats", null) == 1);

        // The smallest positive value over all circles counts for "any circle".
        assertTrue(Features.isEnabledForAnyCircle(app, "hats"));
        // c3 has no entry of its own and the user entry is 0, so the flag is off there.
        assertFalse(Features.isEnabled(app, "hats", "c3"));

        backend.server.setFlag("hats", "c2", 0);
        // An update that is not forced must not refetch flags that were just loaded. The sleep and
        // the idle give a stray fetch time to land, so a value still at 1 proves that none
        // happened.
        Features.update(app, false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Features.get(app, "hats", null));
        // A forced update refetches. With c2 now 0, the only positive value left is c1's 3, so the
        // circle-less read moves from 1 to 3.
        Features.update(app, true);
        TestApp.waitFor(() -> Features.get(app, "hats", null) == 3);

        // clear drops the stored flags, so isInitialized goes back to false.
        Features.clear(app);
        assertFalse(Features.isInitialized(app));
    }

    @Test
    public void appStatusBroadcastsReachTheReceiver() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");

        // Signed in without stored circles: the circles are asked for, without waiting on them.
        broadcast(pkg + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND");
        // contains is used instead of comparing the whole list, because the foreground broadcast
        // may start other services too and their order is not part of the contract.
        List<String> actions = startedServiceActions();
        assertTrue(actions.contains(pkg + ".CustomIntent.ACTION_METRICS_USER"));
        assertTrue(actions.contains(pkg + ".CustomIntent.ACTION_GET_ALL_CIRCLES"));
        assertTrue(actions.contains(pkg + ".MessagingService.ACTION_START"));

        // active is set to true first, so the false read afterwards can only come from the
        // background broadcast.
        MapIntents.active = true;
        broadcast(pkg + ".Life360BaseApplication.ACTION_APP_TO_BACKGROUND");
        assertFalse(MapIntents.active);

        broadcast(Intent.ACTION_LOCALE_CHANGED);
        // The queue was drained at 108, so the next started service must come from the locale
        // broadcast.
        assertEquals(pkg + ".CustomIntent.ACTION_UPDATE_LOCALE", shadowOf(app).getNextStartedService().getAction());

        // After an update the circles are read again from their file.
        CircleManager circles = CircleManager.getInstance(app);
        circles.setCircles(new Circles(Collections.singletonList(
                Life360Platform.getGson().fromJson("{\"id\":\"c1\",\"name\":\"Home\"}", Circle.class))));
        // This removes c1 only from the in-memory collection. Only the reload triggered by the
        // package-replaced broadcast can bring "Home" back.
        circles.getCircles().remove("c1");
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("Home", circles.getCircle("c1").getName());

        // Signed out, coming to the foreground starts none of that.
        SettingsPrefs.clear(app);
        // Drain the services that are still queued, so the assertions below see only what the
        // signed-out foreground broadcast starts.
        startedServiceActions();
        broadcast(pkg + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND");
        actions = startedServiceActions();
        assertFalse(actions.contains(pkg + ".CustomIntent.ACTION_METRICS_USER"));
        assertFalse(actions.contains(pkg + ".CustomIntent.ACTION_GET_ALL_CIRCLES"));
        assertFalse(actions.contains(pkg + ".MessagingService.ACTION_START"));
    }
}
