/*
 * Drives the check-in flow against a local Backend that every test starts after resetting the app
 * and stops afterwards. The first test signs up a user, creates a circle with one place and
 * reports a location near it. It then opens the place picker before any circle is stored, feeds
 * the circle in through UpdateService and waits for the list. Clicking the place starts
 * CheckInService; the test runs it by hand and checks both the toast and the place name the server
 * keeps for the member. The second test checks that an empty member id gives a map intent and an
 * error toast.
 */
package com.miritec.android.places.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.common.ConnectionResult;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Checking in: the place picker and the service that posts the check-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test reads the application afresh.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the Backend is built, so nothing a previous test stored reaches
        // the new server or the app.
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so the next setUp always starts a fresh
        // backend.
        backend.stop();
    }

    /**
     * Casts whatever view has the id to TextView, so an id that is missing from the row or is not
     * a TextView fails the test with an exception rather than an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pickerListsNearbyPlacesAndChecksInAtTheChosenOne() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        Life360Api api = Life360Platform.getInterface(app);
        String circleId = backend.createCircle("Family");
        // The place is at 37.001,-122.001 with a 100 m radius. The reported fix at 37.0,-122.0 is
        // about 111 m north and 89 m west of it, roughly 140 m in all: outside the radius, yet the
        // picker still lists it as nearby.
        api.createPlace(circleId, "School", 37.001, -122.001, 100f, 0).execute();
        // A geo URI with a 10 m uncertainty; it becomes the user's last location, which the picker
        // uses when no device fix arrives.
        api.sendLocation(null, "geo:37.0,-122.0,0;u=10", null).execute();
        // Granting fine location keeps the picker from stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Opened before the circles are loaded: the list waits for the user's circle (UpdateService
        // saves it on the network thread), then shows the places near the user's last location.
        // There is no device fix: Play services is missing here (its answer comes later).
        CheckinPlacePickerActivity picker = Robolectric.buildActivity(CheckinPlacePickerActivity.class,
                CheckinPlacePickerActivity.createIntent(app, "test")).setup().get();
        // A SERVICE_MISSING result means there is no device fix, so the list can rest only on the
        // last location stored on the server.
        picker.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        // The loading text stays visible for as long as no circle is stored.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.txt_loading).getVisibility());
        UpdateService.requestCircleUpdate(app, circleId);
        new Host(app).runStartedServices();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Two rows are expected: a first row labelled check_in, then the School place.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(app.getString(R.string.check_in), text(list.getChildAt(0), R.id.place_name));
        assertEquals("School", text(list.getChildAt(1), R.id.place_name));

        // Clearing the queue makes the next started service the one started by the click.
        shadowOf(app).clearStartedServices();
        list.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        Intent checkin = shadowOf(app).getNextStartedService();
        assertEquals(CheckInService.class.getName(), checkin.getComponent().getClassName());
        // handleIntent runs the service's work straight away instead of waiting for the system to
        // start it.
        Robolectric.buildIntentService(CheckInService.class, checkin).create().handleIntent();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.you_checked_in_at_address, "School"), ShadowToast.getTextOfLatestToast());
        // Reads the circle back from the server, so the check-in must have reached the backend and
        // not only the toast.
        assertEquals("School", api.getCircle(circleId).execute().body().getFamilyMember(userId).getLocation().placeName);
    }

    @Test
    public void pickerForAnEmptyMemberIdGivesTheMapAndSaysSo() {
        // The map intent comes back and the toast is shown while the intent is being built, before
        // anything is started.
        Intent intent = CheckinPlacePickerActivity.createIntent(app, "test", "");
        assertEquals(MainMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.generic_processing_error), ShadowToast.getTextOfLatestToast());
    }
}
