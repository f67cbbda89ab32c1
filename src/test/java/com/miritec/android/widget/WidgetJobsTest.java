/*
 * Exercises the home-screen widget provider, its circle-picking configuration activity and the
 * member-action activity its rows open, using Robolectric's AppWidgetManager shadow. setUp makes
 * UpdateService bindable through a shared Host. Tests that need data call circleWithBob first,
 * which creates the account, the circle and a second member with a reported location, then caches
 * the circles. Widget views fill asynchronously, so settle and configure poll until the expected
 * circle name or dialog appears, and clicked reads the circle id from whatever screen a widget
 * button starts. Each widget's circle is kept in that widget's own preferences under a CIRCLE_ID
 * key, which several tests read back.
 */
package com.miritec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ui.RequestUserAlert;
import com.miritec.android.shared.ui.WidgetActionActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, its circle picker and the member actions its rows open. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Kept across each test so settle can pump pending service and network work.
     */
    private Host host;
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        // The widget updates through UpdateService, so it must be bindable before any widget is
        // created.
        host.bindable(UpdateService.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann's circle "Family", which Bob joined by its code and where he sent a location. */
    private void circleWithBob() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // The geo URI gives the member's position with uncertainty 10; that 10 is the accuracy in
        // the widget's "within" text below.
        backend.addMember(circleId, "Bob", "bob@example.com", "geo:37.77,-122.42;u=10");
        // The widget reads circles from CircleManager's cache, so the cache is filled after the
        // member has joined.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    /** Lets the widget's service and the circle fetch it asks for run until the view shows the circle. */
    private View settle(int widgetId, String circleName) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Wall-clock limit of 10 seconds. The loop pumps the host 100 ms at a time while the shown
        // circle name differs. On timeout it still returns the current view, so the caller's
        // asserts report the actual text.
        long end = System.currentTimeMillis() + 10_000;
        while (!circleName.equals(text(widgets.getViewFor(widgetId), R.id.circle_name)) && System.currentTimeMillis() < end) {
            host.settle(100);
        }
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void widgetShowsTheCirclesOtherMembersAndOpensTheirActions() throws Exception {
        circleWithBob();

        // Creating the widget instantiates LifeWidget and inflates its layout; the returned id
        // keys its view and preferences.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LifeWidget.class, R.layout.lifewidget);
        View widget = settle(widgetId, "Family");

        assertEquals("Family", text(widget, R.id.circle_name));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.row_member1).getVisibility());
        // 10f comes from the u=10 in the member's geo URI; "0 minutes ago" holds because the
        // location was sent moments earlier in setup.
        assertEquals(app.getString(R.string.within_locate, 10f, "0 minutes ago"), text(widget, R.id.txt_member1_when));
        // The provider recorded in the widget's preferences which circle it shows.
        assertEquals(circleId, LifeWidget.getWidgetPreferences(app, widgetId).getString("com.miritec.widget.CIRCLE_ID", null));

        // Bob's row opens the actions for Bob; asking him to check in opens the request.
        widget.findViewById(R.id.row_member1).performClick();
        // The row starts WidgetActionActivity from the application context, so the intent is taken
        // from the app's shadow.
        Intent action = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActionActivity.class.getName(), action.getComponent().getClassName());
        // Building the activity from that intent shows a dialog titled with the member's name and
        // listing his actions.
        Activity actions = Robolectric.buildActivity(WidgetActionActivity.class, action).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", shadowOf(dialog).getTitle().toString());
        ListView items = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        assertTrue(labels.contains(app.getString(R.string.widget_view_on_map)));
        int request = labels.indexOf(app.getString(R.string.widget_request_checkin));
        shadowOf(items).performItemClick(request);
        // Idling the main looper runs the work the item click posted before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestUserAlert.class.getName(), shadowOf(actions).getNextStartedActivity().getComponent().getClassName());
        // The actions screen finishes once it has opened the request.
        assertTrue(actions.isFinishing());
    }

    @Test
    public void signedOutWidgetAsksToSignIn() throws Exception {
        // Nobody is signed in here, so the logged-out message appears without any settling and the
        // member row stays hidden.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LifeWidget.class, R.layout.lifewidget);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals(app.getString(R.string.widget_logged_out), text(widget, R.id.message));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.row_member1).getVisibility());
    }

    private Activity configure(int widgetId) throws Exception {
        // Mirrors the launcher's configure intent; the widget-id extra tells the picker which
        // widget to set.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetCircleActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(WidgetCircleActivity.class, intent).setup().get();
        // Waits for either outcome: the picker finishing at once, as when signed out, or its
        // circle list dialog appearing.
        TestApp.waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return activity;
    }

    @Test
    public void circlePickerStoresTheChosenCircleForTheWidget() throws Exception {
        circleWithBob();
        // A second circle gives the picker a real choice.
        String work = backend.createCircle("Work");
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LifeWidget.class, R.layout.lifewidget);

        Activity picker = configure(widgetId);

        // Two circles: the user picks one by name.
        ListView names = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, names.getAdapter().getCount());
        // The list's order is not fixed by the test, so the position is chosen by label.
        int position = "Work".equals(names.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(names).performItemClick(position);
        // Runs the selection handler, which stores the choice and finishes the picker.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result echoes the widget id; the default of -1 makes a missing extra fail.
        assertEquals(widgetId, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(work, LifeWidget.getWidgetPreferences(app, widgetId).getString("com.miritec.widget.CIRCLE_ID", null));
    }

    @Test
    public void twoWidgetsOnTwoCirclesCheckInAndPanicEachIntoItsOwnCircle() throws Exception {
        circleWithBob();
        String work = backend.createCircle("Work");
        // Recaches after Work exists, so the widgets can show either circle.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        int familyWidget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LifeWidget.class, R.layout.lifewidget);
        // An unconfigured widget shows Family, so settle waits for that name.
        settle(familyWidget, "Family");
        int workWidget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LifeWidget.class, R.layout.lifewidget);
        configure(workWidget);
        ListView names = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Configures the second widget onto Work, again choosing the item by its label.
        shadowOf(names).performItemClick("Work".equals(names.getAdapter().getItem(0)) ? 0 : 1);
        settle(workWidget, "Work");
        // Extra pumping so both widgets' buttons carry their own circle before they are clicked.
        host.settle(300);

        // Each button opens its screen for its own widget's circle, never the other widget's.
        assertEquals(circleId, clicked(familyWidget, R.id.btn_checkin));
        assertEquals(work, clicked(workWidget, R.id.btn_checkin));
        assertEquals(circleId, clicked(familyWidget, R.id.btn_panic));
        assertEquals(work, clicked(workWidget, R.id.btn_panic));
    }

    /** Taps the widget's button; the circle the screen it opens is for. */
    private String clicked(int widgetId, int button) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each click reads only the
        // intent it caused.
        return shadowOf(app).getNextStartedActivity().getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
    }

    @Test
    public void circlePickerWithoutSignInCancels() throws Exception {
        // Widget id 3 with no signed-in user.
        Activity picker = configure(3);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // A cancelled picker stores no circle for the widget.
        assertFalse(LifeWidget.getWidgetPreferences(app, 3).contains("com.miritec.widget.CIRCLE_ID"));
    }

    @Test
    public void memberActionsOfTheUserOfferNoCheckInRequest() throws Exception {
        circleWithBob();
        Circle circle = CircleManager.getInstance(app).getCircle(circleId);

        // Opens the actions for the signed-in user's own member entry.
        Robolectric.buildActivity(WidgetActionActivity.class,
                WidgetActionActivity.createIntent(app, circle, circle.getFamilyMember(SettingsPrefs.getUserId(app)))).setup();

        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        assertTrue(labels.contains(app.getString(R.string.widget_call)));
        // Calling is offered, but not asking oneself to check in.
        assertFalse(labels.contains(app.getString(R.string.widget_request_checkin)));
    }
}
