/*
 * Robolectric tests for the places screens and services, run against the local Backend. Each test
 * starts from TestApp.reset with a fresh Backend and a Host that runs services the app has
 * started. annsCircle builds the common state: a signed-in user, a circle with the place School
 * and an optional second member. It also saves the circle into CircleManager, makes it active and
 * fills the circleId, schoolId and bobId fields. Activities are built one by one, each started
 * intent is handed to the next activity built, and results are returned with receiveResult, so a
 * whole flow runs in one test. Work done by a started service only happens after
 * host.runStartedServices, often followed by TestApp.waitFor before asserting.
 */
package com.miritec.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.checkin.CheckInService;
import com.miritec.android.places.checkin.CheckinPlacePickerActivity;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.places.geofences.GeofenceAlertsService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The places screens (list, details, add with the address picker) and the places services: the
 * sync into PlacesProvider, geofence alerts and checking a member in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    /**
     * circleId, bobId and schoolId are set by annsCircle and stay null in tests that do not call
     * it; bobId is set only when a second member is asked for.
     */
    private String circleId;
    private String bobId;
    private String schoolId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // Host runs the services queued through startService, which Robolectric does not run on
        // its own.
        host = new Host(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Fetched on every call instead of being kept in a field, so the test never holds its own copy
     * of the interface.
     */
    private Life360Api api() {
        return Life360Platform.getInterface(app);
    }

    /** Ann's circle with the place School; with Bob, he joined it by its code. Ann is signed in. */
    private String annsCircle(boolean withBob) throws Exception {
        // Returns the signed-up user's id. The place id is read from the create response, and
        // School gets a 150 radius.
        String annId = backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        schoolId = api().createPlace(circleId, "School", 37.001, -122.001, 150f, 0).execute().body().id;
        if (withBob) {
            bobId = backend.addMember(circleId, "Bob", "bob@example.com");
        }
        // The circle fetched from the server is saved and made active because the screens and
        // services read the circle from CircleManager.
        CircleManager.getInstance(app).saveCircle(api().getCircle(circleId).execute().body());
        CircleManager.getInstance(app).setActiveCircle(circleId);
        return annId;
    }

    /**
     * Measuring and laying out at 480 by 2000 makes the RecyclerView create a child view per
     * visible row; without this getChildCount is 0. Texts come back in display order.
     */
    private static List<String> rowTexts(RecyclerView list, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Waits until a start is queued, since a click handler may start the service later, then runs
     * it.
     */
    private void awaitStartedService() throws Exception {
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        host.runStartedServices();
    }

    /**
     * Reads through the circle-scoped provider URI with the activity's own projection. Returns
     * null when the place is not stored.
     */
    private PlaceInfo storedPlace(String placeId) {
        try (Cursor cursor = app.getContentResolver().query(PlacesProvider.buildPlacesUri(circleId), PlacesActivity.PROJECTION,
                "place_id = ?", new String[]{placeId}, null)) {
            return cursor.moveToFirst() ? PlaceInfo.fromCursor(cursor) : null;
        }
    }

    /**
     * Fetches the place's alerts from the server and returns the entry for that member, or null
     * when the member has none.
     */
    private JSONObject alertsOf(String placeId, String memberId) throws Exception {
        JSONArray alerts = new JSONObject(api().getPlaceAlerts(circleId, placeId).execute().body().string()).getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            if (memberId.equals(alerts.getJSONObject(i).getString("memberId"))) {
                return alerts.getJSONObject(i);
            }
        }
        return null;
    }

    // region Jobs

    @Test
    public void placesListShowsTheCirclesPlacesAndAddsOneAtAPickedAddress() throws Exception {
        annsCircle(false);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, PlacesActivity.createIntent(app, circleId))
                .setup().get();
        // Running started services performs the sync the list depends on; until then the adapter
        // is empty.
        host.runStartedServices();
        RecyclerView list = places.findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[School]", rowTexts(list, R.id.place_name).toString());
        // Once a place is shown, both the progress overlay and the empty view are hidden.
        assertEquals(View.GONE, places.findViewById(R.id.progress_overlay).getVisibility());
        assertEquals(View.GONE, places.findViewById(R.id.empty).getVisibility());

        // Add: the new place is named, and its address is picked (typed into the picker here).
        shadowOf(places).clickMenuItem(R.id.action_add);
        // The editor's intent is kept so its result can be returned to the list later under the
        // same request.
        Intent edit = shadowOf(places).getNextStartedActivity();
        PlaceEditActivity editor = Robolectric.buildActivity(PlaceEditActivity.class, edit).setup().get();
        Location here = new Location("fused");
        here.setLatitude(37.01);
        here.setLongitude(-122.01);
        // The saved place's latitude is later checked to equal this snapshot's 37.01, so the typed
        // address takes the snapshot's coordinates.
        PolicyStore.saveLocationSnapshot(app, here, null, "fore", null);
        editor.findViewById(R.id.place_location).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(AddressPicker.class.getName(), pick.getComponent().getClassName());
        AddressPicker picker = Robolectric.buildActivity(AddressPicker.class, pick).setup().get();
        EditText search = picker.findViewById(R.id.edittext);
        search.setText("1 Main St");
        // DONE on the search field finishes the picker with the typed text as its result.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(picker.isFinishing());
        // Each activity was built on its own, so the picker's result is handed to the editor by
        // hand.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1 Main St", ((TextView) editor.findViewById(R.id.place_location)).getText().toString());
        ((EditText) editor.findViewById(R.id.place_name)).setText("Gym");
        editor.findViewById(R.id.save_place).performClick();
        TestApp.waitFor(editor::isFinishing);
        // The editor finishes with 777, the code the list receives at the next step.
        assertEquals(777, shadowOf(editor).getResultCode());

        // The list syncs again on that result and shows both places.
        shadowOf(places).receiveResult(edit, 777, shadowOf(editor).getResultIntent());
        // Receiving the result queues a new sync, which runs here.
        host.runStartedServices();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Rows sort by name, so Gym comes before School, and the first row's address is the picked
        // one.
        assertEquals("[Gym, School]", rowTexts(list, R.id.place_name).toString());
        assertEquals("1 Main St", rowTexts(list, R.id.place_address).get(0));
        // On the server Gym is second, after School, which was created first.
        Place gym = api().getGeofences(circleId).execute().body().get(1);
        assertEquals(37.01, gym.latitude, 1e-9);
    }

    @Test
    public void addressPickerOffersManualEntryAndHomeAndReturnsTheHomeAddress() {
        // The home address is padded with spaces: the row shows " 5 Home Rd" with the leading
        // space kept, while the result extra is trimmed on both sides.
        Intent intent = new Intent(app, AddressPicker.class).putExtra("EXTRA_MANUAL_ADDRESS_OPTION", true)
                .putExtra("EXTRA_HOME_ADDRESS", " 5 Home Rd ");
        AddressPicker picker = Robolectric.buildActivity(AddressPicker.class, intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Two rows: manual entry first, then the home address.
        assertEquals(2, list.getChildCount());
        assertEquals(app.getString(R.string.enter_address_manually), ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(" 5 Home Rd", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(1);
        // Clicking the home row finishes the picker with code 1002 and the trimmed address.
        assertEquals(1002, shadowOf(picker).getResultCode());
        assertEquals("5 Home Rd", AddressPicker.getAddressExtra(shadowOf(picker).getResultIntent()));

        // Nothing typed: the picker closes without an address.
        AddressPicker empty = Robolectric.buildActivity(AddressPicker.class).setup().get();
        ((EditText) empty.findViewById(R.id.edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty search finishes with RESULT_CANCELED and no result intent.
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertNull(shadowOf(empty).getResultIntent());
    }

    @Test
    public void placeDetailsTurnsOnAMembersAlertAndRemovesThePlace() throws Exception {
        annsCircle(true);
        // Syncing into the provider first lets storedPlace find School, since the details screen
        // takes a PlaceInfo.
        PlacesSyncService.startPlacesSync(app, circleId, null);
        host.runStartedServices();
        PlaceInfo school = storedPlace(schoolId);

        PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class,
                PlaceDetailsActivity.createIntent(app, school, circleId)).setup().get();
        ListView alerts = details.findViewById(R.id.alert_list_view);
        // The progress bar going away marks the alerts as loaded.
        TestApp.waitFor(() -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        shadowOf(alerts).populateItems();
        // Bob's row (the user has none), then the remove button
        assertEquals(2, alerts.getChildCount());
        // The first child is the other member's row; the signed-in user has no row here.
        View bobRow = alerts.getChildAt(0);
        assertEquals("Bob Tester", ((TextView) bobRow.findViewById(R.id.alert_member_name)).getText().toString());
        assertEquals("School", details.getSupportActionBar().getTitle().toString());

        // The switch change is saved by a service started after the click. The server then reports
        // arrives true and leaves false for that member.
        bobRow.findViewById(R.id.switch_arrives).performClick();
        awaitStartedService();
        assertTrue(alertsOf(schoolId, bobId).getBoolean("arrives"));
        assertFalse(alertsOf(schoolId, bobId).getBoolean("leaves"));

        // Repopulated because the rows may have been rebuilt after the change.
        shadowOf(alerts).populateItems();
        alerts.getChildAt(1).findViewById(R.id.button_remove_place).performClick();
        // The latest dialog is the delete confirmation, whose message is formatted with the place
        // name.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_place_confirm, "School"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(details::isFinishing);
        // Finishing with 778 follows the delete, which removes the place both on the server and
        // from the provider.
        assertEquals(778, shadowOf(details).getResultCode());
        assertEquals(0, api().getGeofences(circleId).execute().body().size());
        assertNull(storedPlace(schoolId));
    }

    @Test
    public void geofenceAlertsServiceTakesInACreatedPlaceAndReportsAViolation() throws Exception {
        annsCircle(false);
        // The same "gf-1" string is passed again as EXTRA_MESSAGE in the violation below.
        GeofenceAlertsService.startGeofenceCreated(app, circleId, schoolId, "gf-1");
        host.runStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification says the place was added, and School is now in the circle held by
        // CircleManager.
        TestApp.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.place_x_added, "School"),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        assertEquals("School", CircleManager.getInstance(app).getCircle(circleId).getPlaces().getById(schoolId).name);

        // The violation intent is built by hand: the action is the package name plus
        // ".CustomIntent.ACTION_GEOFENCE_VIOLATION", and the extras use the keys exactly as
        // written.
        Intent violation = new Intent(app, GeofenceAlertsService.class)
                .setAction(app.getPackageName() + ".CustomIntent.ACTION_GEOFENCE_VIOLATION")
                .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId).putExtra(".CustomIntent.EXTRA_PLACE_ID", schoolId)
                .putExtra(".CustomIntent.EXTRA_MESSAGE", "gf-1");
        app.startService(violation);
        host.runStartedServices();
        // The only visible outcome is this log line under the tag GeofenceCircleHandler, holding a
        // 200 status.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("GeofenceCircleHandler").stream()
                .anyMatch(log -> log.msg.equals("Violation sent: 200")));
    }

    @Test
    public void checkInServiceNamesTheLocationOfAMember() throws Exception {
        annsCircle(true);
        Location bobsFix = new Location("fused");
        // The member's fix is about 0.0002 degrees of latitude and 0.0001 of longitude from
        // School, some 20 m.
        bobsFix.setLatitude(37.0012);
        bobsFix.setLongitude(-122.0011);
        CheckinPlacePickerActivity.PlaceSelection school = new CheckinPlacePickerActivity.PlaceSelection();
        school.source = "l";
        school.sourceId = schoolId;
        school.name = "School";
        school.latitude = 37.001;
        school.longitude = -122.001;
        school.priceLevel = -1;
        CheckInService.startMemberCheckIn(app, circleId, bobId, new MapLocation(bobsFix), school);
        host.runStartedServices();
        // The toast marks the check-in as done; after it the server reports School as the member's
        // place name.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.location_added), ShadowToast.getTextOfLatestToast());
        assertEquals("School", api().getCircle(circleId).execute().body().getFamilyMember(bobId).getLocation().placeName);
    }

    // endregion

    // region Rules

    @Test
    public void alertsSyncUploadsEditsEachTimeAndDownloadsOnceADayUnlessForced() throws Exception {
        annsCircle(true);
        // A dirty local alert with arrives true and leaves false for the second member; it is
        // inserted again later for the signed-out case.
        ContentValues edit = new ContentValues();
        edit.put("circle_id", circleId);
        edit.put("member_id", bobId);
        edit.put("place_id", schoolId);
        edit.put("place_name", "School");
        edit.put("arrives", true);
        edit.put("leaves", false);
        edit.put("dirty", true);
        app.getContentResolver().insert(PlacesProvider.alertUri, edit);

        // Even an unforced sync uploads the dirty edit, after which no row is dirty.
        PlacesSyncService.startAlertsSync(app, circleId, false);
        host.runStartedServices();
        assertTrue(alertsOf(schoolId, bobId).getBoolean("arrives"));
        assertEquals(0, dirtyAlerts());

        // Changed elsewhere: an unforced sync within the day keeps the stored alerts, a forced one fetches.
        Map<String, String> leaves = new HashMap<>();
        // Form fields are keyed alerts[0][memberId] and alerts[0][leaves]; this changes the server
        // directly, bypassing the provider.
        leaves.put("alerts[0][memberId]", bobId);
        leaves.put("alerts[0][leaves]", "1");
        api().putPlaceAlerts(circleId, schoolId, leaves).execute();
        PlacesSyncService.startAlertsSync(app, circleId, false);
        host.runStartedServices();
        // The unforced sync within the day leaves the stored leaves at 0, while the forced one
        // reads the server's 1.
        assertEquals(0, storedLeaves(bobId));
        PlacesSyncService.startAlertsSync(app, circleId, true);
        host.runStartedServices();
        assertEquals(1, storedLeaves(bobId));

        // Signed out, an edit the server refuses (401) is dropped.
        app.getContentResolver().insert(PlacesProvider.alertUri, edit);
        // With these credentials and the interfaces cleared, the upload meets a 401. The dirty
        // count still falls to 0, which is the dropped edit.
        SettingsPrefs.saveCredentials(app, "nobody", "expired", "Bearer");
        Life360Platform.setInterfaces(null, null);
        PlacesSyncService.startAlertsSync(app, circleId, false);
        host.runStartedServices();
        assertEquals(0, dirtyAlerts());
    }

    /**
     * Counts dirty rows in every circle, not just the test's.
     */
    private int dirtyAlerts() {
        try (Cursor cursor = app.getContentResolver().query(PlacesProvider.alertUri, null, "dirty = 1", null, null)) {
            return cursor.getCount();
        }
    }

    private int storedLeaves(String memberId) {
        // Newest row first by _id in case several rows exist for this member and place. assertTrue
        // fails when there is none.
        try (Cursor cursor = app.getContentResolver().query(PlacesProvider.alertUri, new String[]{"leaves"},
                "member_id = ? AND place_id = ?", new String[]{memberId, schoolId}, "_id DESC")) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }

    @Test
    public void placesListWithoutACircleSaysSoAndCloses() {
        // No circle id is given, and only create runs: the activity finishes at once and shows the
        // generic error toast.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, new Intent(app, PlacesActivity.class))
                .create().get();
        assertTrue(places.isFinishing());
        assertEquals(app.getString(R.string.plus_generic_error), ShadowToast.getTextOfLatestToast());
    }

    // endregion
}
