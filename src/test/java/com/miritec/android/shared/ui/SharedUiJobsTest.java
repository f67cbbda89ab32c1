/*
 * Exercises shared UI under Robolectric: the main map reached from the launcher intent, the pillar
 * cards, a custom view's disabled drawing, sign-out on an expired session, the invitee avatar list
 * with its photo picking, and the rules for ordering members and wording their status. setUp
 * resets TestApp and makes a Backend and a Host, with UpdateService registered through
 * host.bindable. Tests that need the server call circleWithBob first. launch follows the app's own
 * chain of started screens, and texts, map and nextRefresh read the views, map markers and
 * scheduled alarms that result.
 */
package com.miritec.android.shared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.first_user_experience.ui.OnboardingPictureCropperActivity;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.pillar.PillarAdapter;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.views.MemberStatusTextView;
import com.miritec.android.shared.views.StackedAnimationView;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SharedUiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        host.bindable(UpdateService.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann's circle "Family", which Bob joined by its code and where he sent a location. */
    private void circleWithBob() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        // Bob is added with a location given as a geo URI, and its latitude, 37.77, is the one the
        // map marker is checked against.
        backend.addMember(circleId, "Bob", "bob@example.com", "geo:37.77,-122.42;u=10");
    }

    /** Starts the activity as Android would, runs what it starts, and follows the next ones. */
    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        Activity activity = null;
        // Makes at most three hops. It stops early when a screen starts nothing, or starts an
        // intent with no component. It returns the last screen built, or null if the first intent
        // already fails the check.
        for (int i = 0; i < 3 && intent != null && intent.getComponent() != null; i++) {
            // Each hop builds the activity class named by the intent's component, so a screen that
            // forwards elsewhere is followed to its target.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            host.settle(1500);
            // setup does not report window focus, so focus is given by hand. The main looper is
            // then idled to run whatever that posted.
            activity.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first pending started intent is followed, and any later ones are left
            // unread.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Walks the views depth-first in child order and collects the text of every TextView with the
     * given id, so the list follows the layout order of those views. The list passed in is
     * returned, so callers can start with a new one inline.
     */
    private static List<String> texts(View view, int id, List<String> into) {
        if (view.getId() == id && view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
        return into;
    }

    private static GoogleMap map(Activity activity) {
        MapIntents fragment = (MapIntents) ((MainMapActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // A one-slot array holds the map because the callback lambda cannot assign a local. Idling
        // the main looper runs the callback, and null is returned if it never ran.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapFragment().getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private Activity launchMap() throws Exception {
        // The package's launcher intent is the app's entry point. launch follows it through any
        // forwarding screens, and the chain must end on the main map, which needs the signed-in
        // user from circleWithBob.
        Activity map = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(map instanceof MainMapActivity);
        return map;
    }

    @Test
    public void mainMapShowsTheCircleItsMembersAndTheirLocations() throws Exception {
        circleWithBob();

        Activity map = launchMap();

        View root = map.getWindow().getDecorView();
        // The others first, the user last (the family list's order).
        assertEquals(List.of("Bob", "Ann"), texts(root, R.id.name, new ArrayList<>()));
        assertEquals(List.of("Family"), texts(map.findViewById(R.id.toolbar), android.R.id.text1, new ArrayList<>()));
        // Only Bob gets a marker, so exactly one is expected, and it sits at his latitude.
        List<Marker> markers = map(map).getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Bob", markers.get(0).getTitle());
        assertEquals(37.77, markers.get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void pillarKeepsItsCardsUntilAReloadHasThemAll() throws Exception {
        circleWithBob();
        Activity map = launchMap();
        PillarAdapter adapter = (PillarAdapter) ((RecyclerView) map.findViewById(R.id.pillar)).getAdapter();
        // The card count as first bound, which is compared again right after invalidate and once
        // more after the host settles.
        int shown = adapter.getItemCount();
        assertTrue(shown > 0);

        // The list only changes when the reload tells the RecyclerView so.
        adapter.invalidate();
        assertEquals(shown, adapter.getItemCount());
        host.settle(500);
        assertEquals(shown, adapter.getItemCount());
    }

    @Test
    public void disabledStackedAnimationViewDrawsItsPartsDimmed() {
        FrameLayout parent = new FrameLayout(app);
        StackedAnimationView view = new StackedAnimationView(app);
        parent.addView(view);
        // The view is disabled before layout and drawing, so the draw pass sees the disabled
        // state.
        view.setEnabled(false);
        // An exact 100 by 100 size gives the view non-empty bounds to draw into.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        List<Integer> layers = new ArrayList<>();

        // A Canvas subclass records the alpha of every saveLayerAlpha call and still draws
        // normally.
        parent.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
                layers.add(alpha);
                return super.saveLayerAlpha(bounds, alpha, saveFlags);
            }
        });
        // Exactly one layer is saved, at alpha 64 out of 255, about a quarter of full opacity. Any
        // second layer, or a layer without dimming, fails the check.
        assertEquals(List.of(64), layers);
    }

    /** The circles' next refresh, which the app set as an alarm. */
    private void nextRefresh() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        String refresh = app.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES";
        // Finds the scheduled alarm whose PendingIntent carries the refresh action and fires it
        // directly instead of waiting for its time. findFirst().get() throws if the app scheduled
        // no such alarm.
        shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> refresh.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().get().operation.send();
        // The host is settled so the refresh's request and its answer are handled before the
        // caller asserts.
        host.settle(1500);
    }

    @Test
    public void expiredTokenSignsTheUserOutToTheIntro() throws Exception {
        circleWithBob();
        Activity map = launchMap();

        // The server ends the session; the next call of the app gets 401.
        Life360Platform.getInterface(app).deleteUserAuthToken(null).execute();
        nextRefresh();

        // The 401 on the refresh clears the login and the device's circles, closes the map and
        // opens the intro carousel.
        assertFalse(SettingsPrefs.isLoggedIn(app));
        assertFalse(CircleManager.getInstance(app).hasCircles());
        assertTrue(map.isFinishing());
        assertEquals(FueIntroCarouselActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unauthorizedBroadcastWithoutA401KeepsTheUserSignedIn() throws Exception {
        circleWithBob();
        Activity map = launchMap();

        // Sends the unauthorized action by hand, with no 401 from the server behind it. The user
        // must stay signed in and the map must stay open.
        app.sendBroadcast(new Intent(app.getPackageName() + ".Life360BaseApplication.ACTION_USER_UNAUTHORIZED"));
        host.settle(500);

        assertTrue(SettingsPrefs.isLoggedIn(app));
        assertFalse(map.isFinishing());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void inviteeAvatarListListsTheCircleMembers() throws Exception {
        circleWithBob();
        // The device's circle list is filled before the screen is built; the waits-for-the-circle
        // test below builds the screen first instead.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());

        InviteeAvatarListActivity activity = Robolectric.buildActivity(InviteeAvatarListActivity.class).setup().get();

        View root = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.add_profile_photos), activity.getSupportActionBar().getTitle());
        // Here Ann, the user, comes first, unlike the main map's list, where she is last.
        assertEquals(List.of("Ann", "Bob"), texts(root, R.id._member_name_text, new ArrayList<>()));
        // Each of the two member rows offers the tap-to-add action.
        assertEquals(List.of(activity.getString(R.string.tap_to_add), activity.getString(R.string.tap_to_add)),
                texts(root, R.id.action_text, new ArrayList<>()));
    }

    @Test
    public void inviteeAvatarPickedFromTheGalleryGoesToTheCropper() throws Exception {
        circleWithBob();
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        InviteeAvatarListActivity activity = Robolectric.buildActivity(InviteeAvatarListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.family_member_list);
        // The shadow ListView creates its rows so that an item can be clicked.
        shadowOf(list).populateItems();

        // No camera app: the chooser offers the gallery of the user's own (external) pictures.
        shadowOf(list).performItemClick(1);
        // The chooser is started for a result, and the intent it wraps in EXTRA_INTENT is the
        // gallery pick aimed at external images.
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Delivers the picked image as the chooser's result, as the system would after a pick, and
        // that result starts the cropper.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the cropper is started", started);
        Intent cropper = started.intent;
        assertEquals(OnboardingPictureCropperActivity.class.getName(), cropper.getComponent().getClassName());
        assertEquals(picked, cropper.getParcelableExtra("EXTRA_PICTURE_URI"));
        // Row 1 is the circle's second family member, and that member's id goes to the cropper
        // along with the picture.
        assertEquals(CircleManager.getInstance(app).getActiveCircle().getFamilyMembers().get(1).getId(),
                cropper.getStringExtra("EXTRA_MEMBER_ID"));
    }

    @Test
    public void inviteeAvatarListWaitsForTheCircle() throws Exception {
        circleWithBob();
        InviteeAvatarListActivity activity = Robolectric.buildActivity(InviteeAvatarListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // No circles are set on the device yet, so no member names are shown.
        assertTrue(texts(root, R.id._member_name_text, new ArrayList<>()).isEmpty());

        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // The list fills in once the circles are set, without the screen being rebuilt.
        TestApp.waitFor(() -> texts(root, R.id._member_name_text, new ArrayList<>()).size() == 2);
    }

    private static String member(String id, String more) {
        // Builds a member's JSON whose first name equals its id. The more text is pasted in raw,
        // so it must be empty or start with a comma for the JSON to stay valid.
        return "{\"id\":\"" + id + "\",\"firstName\":\"" + id + "\"" + more + "}";
    }

    @Test
    public void familyListPutsSharersFirstByAgeTheUserLastThenPausedThenStale() {
        // Makes Ann the signed-in user, which decides who is placed at the end of the sharers.
        SettingsPrefs.saveCredentials(app, "Ann", "token", "Bearer");
        String off = ",\"features\":{\"shareLocation\":false}";
        // Worked through: Cat (createdAt 200) and Bob (300) share location and come first, oldest
        // first. Ann, the user, ends that group even though her createdAt is 1. Dan, whose sharing
        // is off, follows. The two disconnected members come last, Fay before Eve, although Eve
        // comes earlier in the JSON.
        String json = "{\"id\":\"c1\",\"name\":\"Family\",\"members\":["
                + member("Ann", ",\"createdAt\":1") + "," + member("Eve", ",\"issues\":{\"disconnected\":true,\"type\":\"lo\"}") + ","
                + member("Dan", off) + "," + member("Bob", ",\"createdAt\":300") + ","
                + member("Fay", ",\"issues\":{\"disconnected\":true,\"type\":\"bd\"}") + "," + member("Cat", ",\"createdAt\":200") + "]}";
        Circle circle = Life360Platform.getGson().fromJson(json, Circle.class);

        circle.sortFamily(app, false);
        List<String> order = new ArrayList<>();
        // Each entry joins the id with the position the sort wrote, so the check covers both the
        // order and the numbering from 0.
        circle.getFamilyMembers().forEach(m -> order.add(m.id + m.position));
        assertEquals(List.of("Cat0", "Bob1", "Ann2", "Dan3", "Fay4", "Eve5"), order);
        // With true, the user moves to the front instead.
        circle.sortFamily(app, true);
        assertEquals("Ann", circle.getFamilyMembers().get(0).id);
    }

    @Test
    public void memberStatusTellsWhereAMemberIsOrWhyNot() {
        SettingsPrefs.saveCredentials(app, "Ann", "token", "Bearer");
        // Server timestamps are in seconds, so the clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        String located = ",\"location\":{\"latitude\":\"37.7\",\"longitude\":\"-122.4\",\"timestamp\":\"" + now + "\"";
        MemberStatusTextView status = new MemberStatusTextView(app);

        // With a place name and a since time, the status reads At Home followed by the time since
        // then.
        status.setFamilyMember(FamilyMember.fromJson(member("Bob", located + ",\"name\":\"Home\",\"since\":\"" + now + "\",\"address1\":\"1 Main St\"}")));
        assertTrue(status.getText().toString().startsWith("At Home\nSince "));
        // A since of -1 drops the place line and shows the two address lines instead.
        status.setFamilyMember(FamilyMember.fromJson(member("Bob", located + ",\"since\":\"-1\",\"address1\":\"1 Main St\",\"address2\":\"Springfield\"}")));
        assertTrue(status.getText().toString().startsWith("1 Main St\nSpringfield - "));
        // With sharing off and an off timestamp, the status reads Location paused with when it was
        // last updated.
        status.setFamilyMember(FamilyMember.fromJson(member("Bob", ",\"features\":{\"shareLocation\":false,\"shareOffTimestamp\":" + now + "}")));
        assertTrue(status.getText().toString().startsWith("Location paused\nLast updated "));
        // A disconnected member with an issue type shows only that state, here Logged out, with no
        // second line.
        status.setFamilyMember(FamilyMember.fromJson(member("Eve", ",\"issues\":{\"disconnected\":true,\"type\":\"lo\"}")));
        assertEquals("Logged out", status.getText().toString());
        // The user is shown as active even when disconnected.
        status.setFamilyMember(FamilyMember.fromJson(member("Ann", ",\"issues\":{\"disconnected\":true,\"type\":\"lo\"}")));
        assertEquals(app.getString(R.string.unknown_address), status.getText().toString());
    }
}
