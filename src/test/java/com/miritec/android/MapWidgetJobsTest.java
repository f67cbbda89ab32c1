/*
 * Exercises the map widget against the Backend. setUp signs a user up, creates a circle with a
 * second member at a fixed location, and loads the server's circles into CircleManager, so both
 * tests start from one known circle. The configure test picks the second member in
 * LifeWidgetMapConfigure and checks that the member id lands in that widget's own preferences with
 * an OK result. The widget test writes that preference directly and triggers an update. It then
 * runs the family-service intent the provider starts and waits for a 150-pixel map bitmap.
 */
package com.miritec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.map.MapWidgetRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The oldest map widget of one member, and its configuration, for Ann's circle with Bob. */
@RunWith(RobolectricTestRunner.class)
public class MapWidgetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Id the Backend gave the second member; both tests compare the widget's stored member id
     * against it.
     */
    private String bobId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        // The last argument is the member's location, in the form the Backend's addMember takes.
        bobId = backend.addMember(circleId, "Bob", "bob@example.com", "geo:37.77,-122.42;u=10");
        // Loads the server's circles so the configure list and the widget have a circle to read.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void configurePicksTheMemberTheWidgetShows() throws Exception {
        // FamilyServiceHost is made bindable before the configure activity is built.
        new Host(app).bindable(FamilyServiceHost.class);
        Activity configure = Robolectric.buildActivity(LifeWidgetMapConfigure.class, new Intent(app, LifeWidgetMapConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        ListView list = (ListView) configure.findViewById(R.id.list_family);
        // The member list fills in asynchronously, so the test polls until an adapter is set.
        TestApp.waitFor(() -> list.getAdapter() != null);
        // Two rows: the signed-up user and the second member.
        assertEquals(2, list.getAdapter().getCount());
        // Until a member is picked the result stays CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());

        // The row order is not relied on: the second member's display name is matched to find its
        // position, either 0 or 1.
        int bob = "Bob Tester".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(null, bob, bob);
        // The choice is stored per widget, in a preferences file whose name ends in the widget id
        // 7, under the USER_ID key.
        assertEquals(bobId, app.getSharedPreferences("com.miritec.widget.map.7", 0).getString("com.miritec.ui.USER_ID", null));
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result intent carries back the same widget id that was passed in.
        assertEquals(7, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void theWidgetShowsTheMembersMap() throws Exception {
        // Points the static map URL at the Backend's server by swapping the /v3 API path for the
        // static map path.
        SettingsPrefs.putStrings(app, MapWidgetRenderer.PREF_STATIC_MAP_URL,
                backend.server.baseUrl().replace("/v3", "/maps/api/staticmap"));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow creates a widget bound to this provider and layout and returns its new id.
        int widgetId = shadowOf(manager).createWidget(LifeWidgetMap.class, R.layout.lifewidget_map);
        // commit writes synchronously, so the member id is in place before onUpdate reads it.
        app.getSharedPreferences("com.miritec.widget.map." + widgetId, 0).edit().putString("com.miritec.ui.USER_ID", bobId).commit();
        // The widget's update, as the system hands it to this provider.
        shadowOf(manager).getAppWidgetProviderFor(widgetId).onUpdate(app, manager, new int[] {widgetId});
        // The provider asks for the family through a started service, so the test waits for that
        // intent to be queued.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent getFamily = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".service.GET_FAMILY", getFamily.getAction());

        // Robolectric does not run started services by itself, so the queued intent is run by
        // hand.
        Robolectric.buildService(FamilyServiceHost.class, getFamily).create().startCommand(0, 1);
        ImageView map = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.img_map);
        // Waits for a bitmap that is 150 wide; the height is checked once it is there.
        TestApp.waitFor(() -> map.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() == 150);
        assertEquals(150, ((BitmapDrawable) map.getDrawable()).getBitmap().getHeight());
    }
}
