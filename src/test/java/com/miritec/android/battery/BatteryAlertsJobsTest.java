/*
 * Drives BatteryAlertsActivity against the Backend. circle() signs a user up, creates a circle,
 * optionally with a second member, and loads it into CircleManager. open() creates the activity
 * and waits for its data before running the rest of the lifecycle. The tests check three things:
 * another member's low-battery switch starts off and is saved on the server when clicked; a circle
 * without others shows the empty view; and a start without a circle id closes the screen with an
 * error toast.
 */
package com.miritec.android.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.MemberAlerts;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlertsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Set by circle() and read by open() and lowBatteryAlert(), so circle() must run before them.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // UpdateService is made bindable for every test before any activity is built.
        new Host(app).bindable(UpdateService.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * With withBob false, the signed-up user is alone in the circle.
     */
    private void circle(boolean withBob) throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        if (withBob) {
            backend.addMember(circleId, "Bob", "bob@example.com");
        }
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    /**
     * Opens the screen once the alerts are in: under the JVM Retrofit answers on its own thread,
     * which may change the views only before they are shown.
     */
    private BatteryAlertsActivity open() throws Exception {
        // Only create() runs here; the remaining lifecycle steps wait until the data has arrived.
        ActivityController<BatteryAlertsActivity> controller = Robolectric.buildActivity(BatteryAlertsActivity.class,
                BatteryAlertsActivity.createIntent(app, circleId)).create();
        BatteryAlertsActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Any of three outcomes ends the wait: rows in the list, the empty view shown, or the text
        // view shown.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() > 0 || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.text_view).getVisibility() == View.VISIBLE);
        // The remaining lifecycle steps run only after the views hold their data.
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    private boolean lowBatteryAlert() throws Exception {
        // Reads what the server saved, not what the switch shows; only the first alerts entry is
        // read.
        MemberAlerts alerts = Life360Platform.getInterface(app).getMemberAlerts(circleId).execute().body();
        return alerts.alerts.get(0).lowBattery;
    }

    @Test
    public void eachOtherMembersLowBatteryAlertIsShownAndSaved() throws Exception {
        circle(true);
        BatteryAlertsActivity activity = open();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create the child rows that
        // getChildAt returns.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // One row: the other member, not the signed-up user.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.alert_switch);
        // A new member's low-battery alert starts off.
        assertFalse(toggle.isChecked());

        toggle.performClick();

        // Polls the server until the low-battery flag is true; a failed call is rethrown as an
        // AssertionError instead of counting as false.
        TestApp.waitFor(() -> {
            try {
                return lowBatteryAlert();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(toggle.isChecked());
    }

    @Test
    public void aCircleWithoutOthersOffersAnInvite() throws Exception {
        circle(false);
        BatteryAlertsActivity activity = open();

        // A user alone in the circle gets the empty view, and the text view stays gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view).getVisibility());
    }

    @Test
    public void withoutACircleTheScreenCloses() {
        // Built without an intent, so no circle id reaches the activity.
        BatteryAlertsActivity activity = Robolectric.buildActivity(BatteryAlertsActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.plus_generic_error), ShadowToast.getTextOfLatestToast());
    }
}
