/*
 * Tests on-demand locating of a circle member. setUp signs up one user with a circle, saves it in
 * CircleManager and calls requestLocation. It then runs the started InstantLocationService and
 * waits until the API log shows the member request returned 200. Each test then feeds an outcome,
 * either a location for that member or a failure push through startLocatingPush, and reads the
 * result from the last "updated" broadcast and from the posted notifications. The same
 * ServiceController is reused, so a later start command reaches the already created service.
 */
package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Locating a member on demand: the request to the API, its status, and what the user is told. */
@RunWith(RobolectricTestRunner.class)
public class InstantLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to read the notifications the service posts and removes.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Runs the services the app starts, for settleUntil.
     */
    private final Host host = new Host(app);
    private Backend backend;
    private Life360Api api;
    private String userId;
    /**
     * Kept so a test can deliver a second start intent to the same service instance.
     */
    private ServiceController<InstantLocationService> service;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        userId = backend.signUp("Ann", "ann@example.com", "secret1");
        api = Life360Platform.getInterface(app);
        String circleId = backend.createCircle("Family");
        CircleManager.getInstance(app).saveCircle(api.getCircle(circleId).execute().body());
        // Clears the queue so the next started service is the one requestLocation starts.
        shadowOf(app).clearStartedServices();

        InstantLocationService.requestLocation(app, userId, circleId);
        // Start id 1 here; a later command on this controller uses start id 2.
        service = Robolectric.buildService(InstantLocationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The request is on the server before the member answers it.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("Life360Api").stream()
                .anyMatch(log -> log.msg.contains("/members/" + userId + "/request -> 200")));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the services the app starts (the circles refresh it waits on) until the condition holds. */
    private void settleUntil(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds, then the assert fails rather than hanging
        // when the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.runStartedServices();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Scans every recorded broadcast and keeps the last one whose action is the package name plus
     * the updated suffix; null if there is none.
     */
    private Intent lastUpdate() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(app.getPackageName() + ".instantlocationservice.updated")) {
                last = intent;
            }
        }
        return last;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void locatingAMemberEndsWhenTheirLocationComesIn() throws Exception {
        // While the request is open, the member counts as locating and an ongoing notification
        // shows the locating text.
        assertTrue(InstantLocationService.isMemberLocating(userId));
        assertEquals(app.getString(R.string.notification_locating, "Ann"), text(shadowOf(notifications).getNotification(90901)));

        // The signed-in user is the requested member, so sending their own location answers the
        // request.
        api.sendLocation(null, "geo:37.0,-122.0,0;u=10", null).execute();
        settleUntil(() -> lastUpdate() != null);
        // The default is false, so this passes only when the broadcast marks success explicitly.
        assertTrue(lastUpdate().getBooleanExtra(".instantlocationservice.updated.didsucceed", false));
        assertEquals(userId, lastUpdate().getStringExtra(".instantlocationservice.updated.userId"));
        assertFalse(InstantLocationService.isMemberLocating(userId));
        // The locating notification is removed and a located note replaces it, tagged with the
        // prefix plus the user id.
        assertNull(shadowOf(notifications).getNotification(90901));
        assertEquals(app.getString(R.string.located_note, "Ann"),
                text(shadowOf(notifications).getNotification("com.miritec.ui.locatedprefix_" + userId, 90902)));
    }

    @Test
    public void aFailurePushEndsLocatingAsNotFound() throws Exception {
        // A request without a member is not started.
        InstantLocationService.requestLocation(app, "", null);
        // The blank user id is rejected before any service starts.
        assertNull(shadowOf(app).getNextStartedService());

        InstantLocationService.startLocatingPush(app, userId, true);
        // Delivers the failure push to the existing service with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        settleUntil(() -> lastUpdate() != null);
        // The default is true here, so only an explicit failure flag passes.
        assertFalse(lastUpdate().getBooleanExtra(".instantlocationservice.updated.didsucceed", true));
        assertEquals(app.getString(R.string.could_not_find_note, "Ann"),
                text(shadowOf(notifications).getNotification("com.miritec.ui.locatedprefix_" + userId, 90902)));
    }
}
