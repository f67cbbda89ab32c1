/*
 * Drives the add/edit place screen and the place-alert settings screen through Robolectric,
 * against a backend holding one signed-up user and one circle. setUp creates the account and
 * circle, takes the API interface and saves a location snapshot. Each test then creates the places
 * or members it needs through the API or backend. Only after that does it call ready, directly or
 * through launch, so the cached circles and the bindable family service match that data before the
 * screen is built. Results are checked on screen and by reading the server back through the same
 * interface.
 */
package com.miritec.android.ui.zonealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.foound.widget.AmazingListView;
import com.google.android.maps.ItemizedOverlay;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.settings.PlaceAlertsSettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The oldest place screen and place-alert settings, for Ann's circle "Family" on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPlaceAlertsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Life360Api api;
    /**
     * Id of the circle made in setUp; every place and alert call in these tests targets it.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        // Runs first, so each test starts from TestApp's reset state before a new backend and
        // account exist.
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // Taken after sign-up; tests use it both to create places and to read back what the
        // screens saved.
        api = Life360Platform.getInterface(app);
        Location here = new Location("fused");
        here.setLatitude(37.77);
        here.setLongitude(-122.42);
        // Saves 37.77, -122.42 as the last known position. The add screen places a new zone where
        // the phone is, so the first test expects latitude 37.77 on the server.
        PolicyStore.saveLocationSnapshot(app, here, null, "fused", null);
    }

    /** The circles as they now are, and the family service, which the screens bind. */
    private void ready() throws Exception {
        // The screens read CircleManager's cached circles, so this copy must be taken after the
        // places and members a test needs already exist.
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
        new Host(app).bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private AddPlaceActivity launch(Intent extras) throws Exception {
        ready();
        // Calls ready first so the screen sees current data; setup() drives the activity through
        // create, start and resume.
        return Robolectric.buildActivity(AddPlaceActivity.class, new Intent(app, AddPlaceActivity.class).putExtras(extras)).setup().get();
    }

    private Place home() throws Exception {
        // 304.8 m is the radius the add screen starts with, so a place made here shows the same
        // "0.2 mi" label.
        return api.createPlace(circleId, "Home", 37.77, -122.42, 304.8f, 1).execute().body();
    }

    private GeofencePlace editable(Place place) {
        Location location = new Location("place");
        location.setLatitude(place.latitude);
        location.setLongitude(place.longitude);
        // Turns the server's Place into the GeofencePlace the screen takes as its PLACE_OBJECT
        // extra. Passing one switches the screen to edit mode, which the edit title and the
        // visible delete button show.
        return new GeofencePlace(place.id, place.name, location, place.radius, place.ownerId);
    }

    @Test
    public void addPlaceSavesANewPlaceWhereThePhoneIs() throws Exception {
        AddPlaceActivity screen = launch(new Intent());
        assertEquals(app.getString(R.string.geofence_add_your_place), screen.getTitle().toString());
        // 304.8 m / 1609.344 m per mile = 0.189 mi, shown to one decimal as 0.2 mi; the saved
        // radius checked below is that same 304.8.
        assertEquals("0.2 mi", text(screen, R.id.txt_radius));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.deleteButton).getVisibility());

        ((EditText) screen.findViewById(R.id.edit_zone_name)).setText("Home");
        screen.findViewById(R.id.saveButton).performClick();
        // Saving goes to the server asynchronously, so the result is read only once the screen has
        // finished.
        TestApp.waitFor(screen::isFinishing);
        // A new place ends with result code 112; the delete test expects 204 instead.
        assertEquals(112, shadowOf(screen).getResultCode());
        GeofencePlace saved = shadowOf(screen).getResultIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
        // The circle holds only this place, so the first geofence returned is the one just saved.
        Place onServer = api.getGeofences(circleId).execute().body().iterator().next();
        assertEquals(onServer.id, saved.getPlaceId());
        assertEquals("Home", onServer.name);
        assertEquals(37.77, onServer.latitude, 1e-6);
        assertEquals(304.8f, onServer.radius, 0.01f);
    }

    @Test
    public void addPlaceNeedsAName() throws Exception {
        AddPlaceActivity screen = launch(new Intent());
        // No name was typed, so the save is refused with a toast and the screen stays open.
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals(app.getString(R.string.place_needs_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void addPlaceOpensWithoutAKnownLocationAndSavesNothingWithoutOne() throws Exception {
        // Clears the snapshot saved in setUp, so the screen opens with no known position.
        PolicyStore.reset(app);
        AddPlaceActivity screen = launch(new Intent());
        assertEquals(app.getString(R.string.geofence_add_your_place), screen.getTitle().toString());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.edit_zone_name)).setText("Home");
        screen.findViewById(R.id.saveButton).performClick();
        // Even with a name, saving without a position shows the same toast, and the empty geofence
        // list below shows nothing was sent.
        assertEquals(app.getString(R.string.place_needs_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(api.getGeofences(circleId).execute().body().iterator().hasNext());
    }

    @Test
    public void editPlaceShowsTheOtherPlacesAndSavesANewRadius() throws Exception {
        Place home = home();
        // A second place gives the edit screen another place to draw on its map.
        api.createPlace(circleId, "School", 37.78, -122.41, 152.4f, 2).execute();
        AddPlaceActivity screen = launch(new Intent().putExtra("com.miritec.ui.PLACE_OBJECT", editable(home)));
        assertEquals(app.getString(R.string.geofence_edit_your_place), screen.getTitle().toString());
        assertEquals("Home", text(screen, R.id.edit_zone_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteButton).getVisibility());
        // The overlay is added once the other places load. It holds only School, never the place
        // being edited.
        TestApp.waitFor(() -> screen.mapView.getOverlays().contains(screen.resultsOverlay));
        assertEquals(1, screen.resultsOverlay.size());
        assertEquals("School", screen.resultsOverlay.getItem(0).getTitle());

        ((SeekBar) screen.findViewById(R.id.zone_seekbar)).setProgress(75);
        // Progress 75 sets a radius of 1609.344 m, exactly one mile, shown as 1.0 mi; the server
        // read below confirms the stored value.
        assertEquals("1.0 mi", text(screen, R.id.txt_radius));
        screen.findViewById(R.id.saveButton).performClick();
        TestApp.waitFor(screen::isFinishing);
        assertEquals(1609.344f, api.getPlace(circleId, home.id).execute().body().radius, 0.01f);

        // Reopens with a fresh server copy. The stored mile reads back as 1.0 mi, and renaming
        // alone leaves the radius at 1609.344.
        AddPlaceActivity again = launch(new Intent().putExtra("com.miritec.ui.PLACE_OBJECT", editable(api.getPlace(circleId, home.id).execute().body())));
        assertEquals("1.0 mi", text(again, R.id.txt_radius));
        ((EditText) again.findViewById(R.id.edit_zone_name)).setText("Pool");
        again.findViewById(R.id.saveButton).performClick();
        TestApp.waitFor(again::isFinishing);
        Place pool = api.getPlace(circleId, home.id).execute().body();
        assertEquals("Pool", pool.name);
        assertEquals(1609.344f, pool.radius, 0.01f);
    }

    @Test
    public void editPlaceDeletesItOnceConfirmed() throws Exception {
        AddPlaceActivity screen = launch(new Intent().putExtra("com.miritec.ui.PLACE_OBJECT", editable(home())));
        // Delete first asks for confirmation; nothing is removed until the positive button is
        // pressed.
        screen.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete Home?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(screen::isFinishing);
        // A delete ends with 204, unlike the 112 a save gives.
        assertEquals(204, shadowOf(screen).getResultCode());
        assertFalse(api.getGeofences(circleId).execute().body().iterator().hasNext());
    }

    @Test
    public void placeAlertsListTheOthersAtEachPlaceAndSaveAChange() throws Exception {
        home();
        // Adds a second member; the returned id picks his entry out of the alert list later.
        String bobId = backend.addMember(circleId, "Bob", "bob@example.com");
        // The interface is taken again after the member is added, and ready then caches circles
        // that include him.
        api = Life360Platform.getInterface(app);
        ready();

        PlaceAlertsSettingsActivity screen = Robolectric.buildActivity(PlaceAlertsSettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.geofence_alerts_settings_title), text(screen, R.id.top_bar_title));
        AmazingListView list = (AmazingListView) screen.findViewById(R.id.lsComposer);
        // Rows are filled once loading ends and the progress bar is hidden.
        TestApp.waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // One row: the other member at the only place. The signed-in user gets no row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Tester", ((TextView) row.findViewById(R.id.geofence_member_name)).getText().toString());
        assertEquals("Home", ((TextView) row.findViewById(R.id.geofence_place_name)).getText().toString());
        CheckBox arrive = (CheckBox) row.findViewById(R.id.chk_arrive);
        assertFalse(arrive.isChecked());

        // Ticking the box alone sends the change; the screen has no save step.
        arrive.setChecked(true);
        String placeId = api.getGeofences(circleId).execute().body().iterator().next().id;
        // Polls the place's alerts until the entry whose memberId matches the new member has
        // arrives set true. A missing entry or any read or parse error returns false, so polling
        // continues.
        TestApp.waitFor(() -> {
            try {
                JSONObject alerts = new JSONObject(api.getPlaceAlerts(circleId, placeId).execute().body().string());
                for (int i = 0; i < alerts.getJSONArray("alerts").length(); i++) {
                    JSONObject alert = alerts.getJSONArray("alerts").getJSONObject(i);
                    if (bobId.equals(alert.getString("memberId"))) {
                        return alert.getBoolean("arrives");
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void placeAlertsWithoutAnyoneElseAskToAddAMember() throws Exception {
        // The circle has only the signed-in user, so there is no one to list alerts for.
        home();
        ready();
        PlaceAlertsSettingsActivity screen = Robolectric.buildActivity(PlaceAlertsSettingsActivity.class).setup().get();
        // With no other members the empty-state layout shows in place of the list.
        TestApp.waitFor(() -> screen.findViewById(R.id.no_family_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.lsComposer).getVisibility());
        screen.findViewById(R.id.add_member_button).performClick();
        // The add-member button leads to AddFamilyActivity.
        assertEquals("com.miritec.android.ui.family.AddFamilyActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
