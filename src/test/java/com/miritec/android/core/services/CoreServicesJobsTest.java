/*
 * Robolectric tests that run UserService, UpdateService, circle deletion and ApiErrorTracker
 * against the local Backend server, then check the stored session, the contents of CircleManager,
 * the broadcasts sent and the services started in turn. Each test starts from TestApp.reset with a
 * new Backend that is stopped afterwards. Services are run by hand: an intent service handles its
 * intent on the test thread, an UpdateService gets one start command, and the shadow application
 * records every broadcast and started service for the assertions.
 */
package com.miritec.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.ErrorType;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesJobsTest {
    /**
     * The Robolectric application, shared by the services, prefs and managers under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private Backend backend;
    private Life360Api api;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        api = Life360Platform.getInterface(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Signs Ann up, creates a Home circle on the server and stores the server's circles locally;
     * answers Ann's user id.
     */
    private String signUpWithCircle() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        // Taken again after signing up and used for every later api call of the test.
        api = Life360Platform.getInterface(app);
        backend.createCircle("Home");
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
        return userId;
    }

    private boolean broadcastSent(String action) {
        // Matches against every broadcast sent since the test began, not only the latest.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private UpdateService startUpdateService(String action) {
        return startUpdateService(new Intent(app, UpdateService.class).setAction(pkg + action));
    }

    private UpdateService startUpdateService(Intent intent) {
        // create, then a single start command with start id 1; the returned service lets a test
        // check whether it stopped itself.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void logoutClearsTheSessionAndEndsTheToken() throws Exception {
        String userId = signUpWithCircle();
        String token = SettingsPrefs.getAccessToken(app);
        // Starts at -1, so a receiver that is never called fails the check for 0.
        AtomicInteger result = new AtomicInteger(-1);
        Intent intent = new Intent(app, UserService.class).setAction(pkg + ".SharedIntents.ACTION_LOGOUT")
                .putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        result.set(resultCode);
                    }
                });

        // handleIntent runs the service's work on the test thread, so every assertion below sees
        // its result.
        Robolectric.buildIntentService(UserService.class, intent).create().handleIntent();

        assertEquals(0, result.get());
        assertFalse(SettingsPrefs.isLoggedIn(app));
        assertFalse(CircleManager.getInstance(app).hasCircles());
        // Signing out keeps the stored API address pointing at the test server.
        assertEquals(backend.server.baseUrl(), SettingsPrefs.getString(app, Life360Platform.PREF_API_URL, null));
        assertTrue(broadcastSent(pkg + ".sap.LOGOUT_SUCCEEDED"));
        // Signing out also starts UpdateService.
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The server no longer takes the old token.
        SettingsPrefs.saveCredentials(app, userId, token, "Bearer");
        // The credentials saved back just above carry the ended token, so the same user is now
        // refused with 401.
        assertEquals(401, Life360Platform.getInterface(app).getUser().execute().code());
    }

    @Test
    public void profileUpdateRenamesTheUserOnTheServerAndInTheCircle() throws Exception {
        String userId = signUpWithCircle();
        Intent intent = new Intent(app, UserService.class).setAction(pkg + ".UserService.ACTION_UPDATE_PROFILE")
                .putExtra("EXTRA_FIRSTNAME", "Anna").putExtra("EXTRA_LASTNAME", "Tester");

        Robolectric.buildIntentService(UserService.class, intent).create().handleIntent();

        assertEquals("Anna", api.getUser().execute().body().getFirstName());
        // Takes the first service started after the profile change; it carries the renamed member.
        Intent memberUpdate = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".UpdateService.ACTION_UPDATE_MEMBER", memberUpdate.getAction());
        FamilyMember member = memberUpdate.getParcelableExtra("EXTRA_MEMBER");
        assertEquals(userId, member.getId());
        assertEquals("Anna", member.getFirstName());
    }

    @Test
    public void aRefusedCallCarriesTheServersErrorTypeAndMessage() throws Exception {
        signUpWithCircle();
        Circle unknown = new Circle();
        unknown.setId("no-such-circle");
        // Deleting a circle the server does not know must throw ApiException; the AssertionError
        // is not caught by that clause, so reaching it fails the test.
        try {
            unknown.delete(app);
            throw new AssertionError("an unknown circle was deleted");
        } catch (ApiException e) {
            assertEquals(ErrorType.NOT_FOUND, e.getStatus());
            assertEquals("No such circle", e.getMessage());
        }
    }

    @Test
    public void getAllCirclesStoresTheServersCircles() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        // The circle is created straight through the API, so CircleManager can only learn of it
        // through the service.
        Circle home = Life360Platform.getInterface(app).createCircle("Home", "basic").execute().body();
        CircleManager circles = CircleManager.getInstance(app);

        startUpdateService(".CustomIntent.ACTION_GET_ALL_CIRCLES");

        // The service works off the test thread; its starting the next service marks that the
        // circles are stored.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(broadcastSent(pkg + ".CustomIntent.ACTION_CIRCLES_UPDATED"));
        assertEquals(1, circles.getCircles().size());
        assertEquals("Home", circles.getCircles().get(0).getName());
        // With one circle on the server, that circle becomes the active one.
        assertEquals(home.getId(), circles.getActiveCircleId());
        // After storing the list, the service asks for the active circle's details by its id.
        Intent fetchCircle = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".CustomIntent.ACTION_GET_CIRCLE", fetchCircle.getAction());
        assertEquals(home.getId(), fetchCircle.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
    }

    @Test
    public void activeCircleRequestWithoutStoredCirclesAnswersOnceTheyAreFetched() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Home");
        AtomicInteger result = new AtomicInteger();
        // Nothing is stored locally yet, so the service first has to fetch the circles.
        Intent request = UpdateService.createActiveCircleIntentWithReceiver(app, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result.set(resultCode);
            }
        });
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, request).create().startCommand(0, 1);

        // The service starts its fetch as another service call; feeding that intent back as start
        // id 2 lets it finish, and the receiver is then answered with code 1.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestApp.waitFor(() -> result.get() == 1);
    }

    @Test
    public void memberUpdateIsStoredInTheMembersCircles() throws Exception {
        String userId = signUpWithCircle();
        CircleManager circles = CircleManager.getInstance(app);
        // The member as the server has it, renamed only locally before the update is sent.
        FamilyMember me = api.getCircle(circles.getActiveCircleId()).execute().body().getFamilyMember(userId);
        me.firstName = "Anna";

        UpdateService.sendMemberUpdate(app, me);
        // sendMemberUpdate only starts the service; the intent it started is run here.
        startUpdateService(shadowOf(app).getNextStartedService());

        assertTrue(broadcastSent(pkg + ".UpdateService.ACTION_ACTIVE_MEMBER_UPDATED"));
        circles.release();
        assertEquals("Anna", circles.getActiveCircle().getFamilyMember(userId).getFirstName());
    }

    @Test
    public void expiredTokenLeadsToTheSignOutBroadcast() throws Exception {
        // A token the server never issued, for a user id it does not know.
        SettingsPrefs.saveCredentials(app, "u1", "expired", "Bearer");

        startUpdateService(".CustomIntent.ACTION_GET_ALL_CIRCLES");

        // The refused call marks the tracker unauthorized, and no circles are stored.
        TestApp.waitFor(() -> broadcastSent(pkg + ".Life360BaseApplication.ACTION_USER_UNAUTHORIZED"));
        assertTrue(ApiErrorTracker.isUnauthorized(app));
        assertFalse(CircleManager.getInstance(app).hasCircles());
    }

    @Test
    public void unauthorizedAnswersAreCountedUntilOneSucceeds() {
        // A 500 neither raises nor clears the 401 count: after 401, 401, 500 the count is 2 and
        // below the limit; the third 401 reaches it.
        ApiErrorTracker.onResponse(app, 401);
        ApiErrorTracker.onResponse(app, 401);
        ApiErrorTracker.onResponse(app, 500);
        assertEquals(2, ApiErrorTracker.getUnauthorizedCount(app));
        assertFalse(ApiErrorTracker.isUnauthorizedLimitReached(app));
        ApiErrorTracker.onResponse(app, 401);
        assertTrue(ApiErrorTracker.hasTooMany401Errors(app));

        // Any success, here a 204, resets the count to 0 and ends the need to notify.
        ApiErrorTracker.onResponse(app, 204);
        assertEquals(0, ApiErrorTracker.getUnauthorizedCount(app));
        assertFalse(ApiErrorTracker.shouldNotifyUnauthorized(app));
    }

    @Test
    public void signedOutUserGetsNoCirclesAndTheServiceStops() {
        // After TestApp.reset no one is signed in, so the service fetches nothing and stops
        // itself.
        UpdateService service = startUpdateService(".CustomIntent.ACTION_GET_ALL_CIRCLES");

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(CircleManager.getInstance(app).hasCircles());
    }
}
