/*
 * Checks the location history screen against a backend holding three location reports: one a day
 * old and two from the last minute. Each test opens the screen for the signed-up user through
 * launch(), which waits until loadTask becomes null. Only then does it read the map overlay, the
 * list adapter or the day buttons. A day button starts a new load, so each click is followed by
 * the same wait before anything is asserted.
 */
package com.miritec.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.google.android.maps.ItemizedOverlay;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.map.EnhancedMapView;
import com.miritec.android.ui.premium.PremiumCheckoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The oldest location history screen, for Ann, who was at two places today and one yesterday, on
 * the API stand-in (no premium: the free history keeps two days).
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyHistoryJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String annId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        annId = backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        Life360Api api = Life360Platform.getInterface(app);
        // Epoch seconds, taken once so that all three reports are offset from the same instant:
        // 86400 seconds back lands on the day before, while 60 seconds back and now land on the
        // current day.
        long now = System.currentTimeMillis() / 1000;
        // The timestamp travels inside the JSON as a string. Each call is executed synchronously,
        // so the reports exist before the screen loads.
        api.sendLocation("{\"timestamp\":\"" + (now - 86400) + "\"}", "geo:37.70,-122.40;u=10", "{}").execute();
        api.sendLocation("{\"timestamp\":\"" + (now - 60) + "\"}", "geo:37.77,-122.42;u=10", "{}").execute();
        api.sendLocation("{\"timestamp\":\"" + now + "\"}", "geo:37.80,-122.27;u=10", "{}").execute();
        // The circles are fetched only after the reports are sent, then handed to the circle
        // manager, so the screen finds an active circle on launch.
        CircleManager.getInstance(app).setCircles(api.getCircles().execute().body());
        new Host(app).bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The list/map switch is the first child of the comm bar, and its label names the view it
     * switches to.
     */
    private static Button toggle(Activity activity) {
        return (Button) ((ViewGroup) activity.findViewById(R.id.comm_bar)).getChildAt(0);
    }

    /**
     * Counts the markers in the map view's first overlay, one for each place shown for the
     * selected day.
     */
    private static int places(HistoryActivity history) {
        return ((ItemizedOverlay<?>) ((EnhancedMapView) history.findViewById(R.id.mapview)).getOverlays().get(0)).size();
    }

    private HistoryActivity launch() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("com.miritec.ui.USER_ID", annId)).setup().get();
        // loadTask is cleared once loading ends; an assertion made before that would see a map
        // that is not yet filled.
        TestApp.waitFor(() -> history.loadTask == null);
        return history;
    }

    @Test
    public void todaysPlacesShowOnTheMapAndInTheList() throws Exception {
        HistoryActivity history = launch();
        assertEquals(app.getString(R.string.today), text(history, R.id.txt_top_bar));
        assertEquals(2, places(history));
        // Today is the newest day, so stepping forward is disabled.
        assertFalse(history.findViewById(R.id.day_forward_button).isEnabled());

        toggle(history).performClick();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(app.getString(R.string.map_caps), toggle(history).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // The first row's latitude is above 37.79, so the report made now (37.80) is listed before
        // the one made a minute earlier (37.77).
        assertTrue(((com.miritec.android.history.HistoryRecord) list.getAdapter().getItem(0)).latitude > 37.79);

        // Clicking a row brings back the map, and the switch label flips back to list.
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, history.findViewById(R.id.mapview).getVisibility());
        assertEquals(app.getString(R.string.list_caps), toggle(history).getText().toString());
    }

    @Test
    public void tappingAPlaceAfterAnInactivePeriodSelectsThatPlace() throws Exception {
        // A fourth report at 0,0, thirty seconds old, falls between the two recent ones, so today
        // holds three records.
        Life360Platform.getInterface(app).sendLocation("{\"timestamp\":\"" + (System.currentTimeMillis() / 1000 - 30) + "\"}",
                "geo:0,0;u=10", "{}").execute();
        HistoryActivity history = launch();
        assertEquals(3, history.records.size());

        // The assertion expects overlay item 1 to resolve to the 37.77 record, so with the 0,0
        // record present the tapped index and the record index need not match.
        history.historyOverlay.onTap(1);
        assertEquals(37.77, history.getRecordAt(history.getIndexFromProgress()).latitude, 0.001);
    }

    @Test
    public void theDayBeforeShowsYesterdaysPlaceAndTwoDaysBackAsksForPremium() throws Exception {
        HistoryActivity history = launch();
        history.findViewById(R.id.day_back_button).performClick();
        TestApp.waitFor(() -> history.loadTask == null);
        // One step back shows only the day-old report and makes stepping forward possible.
        assertEquals(1, places(history));
        assertTrue(history.findViewById(R.id.day_forward_button).isEnabled());
        assertEquals(View.GONE, history.findViewById(R.id.upgrade_history).getVisibility());

        history.findViewById(R.id.day_back_button).performClick();
        TestApp.waitFor(() -> history.loadTask == null);
        // A second step back leaves the free range: the upgrade panel appears and the back button
        // is disabled.
        assertEquals(View.VISIBLE, history.findViewById(R.id.upgrade_history).getVisibility());
        assertFalse(history.findViewById(R.id.day_back_button).isEnabled());

        history.findViewById(R.id.btn_upgrade).performClick();
        Intent checkout = shadowOf(history).getNextStartedActivity();
        assertEquals(PremiumCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // A RESULT_OK from checkout hides the panel and re-enables stepping back.
        shadowOf(history).receiveResult(checkout, Activity.RESULT_OK, null);
        assertEquals(View.GONE, history.findViewById(R.id.upgrade_history).getVisibility());
        assertTrue(history.findViewById(R.id.day_back_button).isEnabled());
    }
}
