package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.belroria.android.c.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.places.checkin.CheckInService;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The older main map's screens and parts: the check-in trampoline, the blocked-until-invite screen, the pillar cards. */
@RunWith(RobolectricTestRunner.class)
public class OldMapJobsTest {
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

    /** What Play services' place picker hands back: one place. */
    static class PickedPlace implements Place, Parcelable {
        @Override public String getId() { return "g-cafe"; }
        @Override public CharSequence getName() { return "Blue Cafe"; }
        @Override public CharSequence getAddress() { return "1 Main St"; }
        @Override public LatLng getLatLng() { return new LatLng(37.5, -122.2); }
        @Override public List<Integer> getPlaceTypes() { return Collections.singletonList(15); }
        @Override public int getPriceLevel() { return 2; }
        @Override public Uri getWebsiteUri() { return null; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    }

    @Test
    public void checkInTrampolineOpensThePickerAndChecksInAtThePickedPlace() throws Exception {
        String userId = backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");

        Activity activity = Robolectric.buildActivity(CheckInActivity.class,
                new Intent(app, CheckInActivity.class).putExtra("EXTRA_CIRCLE_ID", circleId)).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.intent.getAction());
        assertEquals(app.getResources().getColor(R.color.primary), picker.intent.getIntExtra("primary_color", 0));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new PickedPlace()));
        assertTrue(activity.isFinishing());
        Intent checkin = shadowOf(app).peekNextStartedService();
        assertEquals(CheckInService.class.getName(), checkin.getComponent().getClassName());
        new Host(app).runStartedServices();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.you_checked_in_at_address, "Blue Cafe"), ShadowToast.getTextOfLatestToast());
        Life360Api api = Life360Platform.getInterface(app);
        assertEquals("Blue Cafe", api.getCircle(circleId).execute().body().getFamilyMember(userId).getLocation().placeName);
    }

    @Test
    public void checkInTrampolineClosesWithoutACheckInWhenThePickerIsCancelled() {
        Activity activity = Robolectric.buildActivity(CheckInActivity.class,
                new Intent(app, CheckInActivity.class).putExtra("EXTRA_CIRCLE_ID", "c1")).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
