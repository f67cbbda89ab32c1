/*
 * Robolectric tests that drive the old alert screens and the lonely-circle check against a backend
 * built fresh for each test. setUp resets TestApp, signs a user up, creates one circle and loads
 * the circles into the CircleManager singleton, so every screen opens with that circle already
 * known. Alert screens are started with intents whose extras carry their data, and the tests then
 * read views, dialogs, toasts and started activities through Robolectric shadows. The
 * lonely-circle tests rewrite the stored circle's creation time, broadcast a circles-updated
 * action, and then look for a posted notification or a scheduled alarm.
 */
package com.miritec.android.ui.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.belroria.android.c.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.map.PublicOffice;
import com.miritec.android.map.models.Offender;
import com.miritec.android.map.models.OffenderInfo;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.account.ActiveCircleFragment;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The oldest alerts and the lonely-circle notification, for Ann's circle "Family" on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAlertsJobsTest {
    /**
     * The application Robolectric builds for each test; every shadow lookup below (alarms,
     * notifications, started services, broadcasts) goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Id returned by createCircle in setUp; bob() adds members to this circle.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        // Runs first, so each test starts from TestApp's reset state rather than what an earlier
        // test left behind.
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // Loads the signed-up user's circles from the backend into the CircleManager singleton;
        // the lonely-circle helpers read and rewrite this copy, not the server's.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // Registers FamilyServiceHost with Host so it can be bound while the tests run.
        new Host(app).bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        // Stops the backend so the next test's setUp can build a new one.
        backend.stop();
    }

    /**
     * Adds a second member, then fetches the circle again and takes index 1, which relies on the
     * server listing the creator first and the new member second.
     */
    private FamilyMember bob() throws Exception {
        backend.addMember(circleId, "Bob", "bob@example.com");
        return Life360Platform.getInterface(app).getCircle(circleId).execute().body().getFamilyMembers().get(1);
    }

    @Test
    public void alertInputAsksForOneValueAndHandsItBack() {
        // Message, hint, button label and input type all arrive as extras, and each is checked on
        // its own view below.
        AlertInputDialog dialog = launch(AlertInputDialog.class, new Intent().putExtra("com.miritec.ui.MESSAGE", "Your phone number?")
                .putExtra("com.miritec.ui.HINT", "555").putExtra("btn_label", "Save").putExtra("com.miritec.ui.INPUT_TYPE", InputType.TYPE_CLASS_PHONE));
        assertEquals("Your phone number?", text(dialog, R.id.txt_message));
        EditText edit = (EditText) dialog.findViewById(R.id.edit_data);
        assertEquals("555", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
        assertEquals("Save", text(dialog, R.id.btn_send));

        // The typed value has a space at each end while the returned value has none, so the dialog
        // trims the text before handing it back.
        edit.setText(" 555-0123 ");
        dialog.findViewById(R.id.btn_send).performClick();
        // One click on send must both finish the dialog and set RESULT_OK, with the text under the
        // INFO extra.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("555-0123", shadowOf(dialog).getResultIntent().getStringExtra("com.miritec.ui.INFO"));
    }

    @Test
    public void alertInputWithoutExtrasKeepsItsLayoutAndTakesText() {
        // With no extras at all, the button falls back to the send string and the field to plain
        // text input.
        AlertInputDialog dialog = launch(AlertInputDialog.class, new Intent());
        assertEquals(app.getString(R.string.send), text(dialog, R.id.btn_send));
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.edit_data)).getInputType());
    }

    @Test
    public void notTrackedMemberGetsANewInvitation() throws Exception {
        // The member travels as the FAMILY_MEMBER extra; the alert shows an AlertDialog, which is
        // picked up as the latest dialog ShadowAlertDialog saw.
        FamilyMemberNotTrackedAlert alert = launch(FamilyMemberNotTrackedAlert.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bob has not connected to Circlewatch", shadowOf(dialog).getTitle().toString());
        assertEquals("bob@example.com", ((EditText) dialog.findViewById(R.id.edit_email)).getText().toString());

        // The positive button sends the invitation off the main thread, so waitFor polls until the
        // alert finishes and the confirming toast appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(alert::isFinishing);
        TestApp.waitFor(() -> "A new invitation was sent to Bob.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gpsDetailsBuyNowGoesToTheCheckout() {
        GpsDetailsAlert alert = launch(GpsDetailsAlert.class, new Intent());
        alert.findViewById(R.id.buy_now_btn).performClick();
        // Buy now starts the checkout with FLAG_ACTIVITY_FORWARD_RESULT, so a result from the
        // checkout goes to whatever started this alert, and the alert then finishes itself.
        Intent checkout = shadowOf(alert).getNextStartedActivity();
        assertEquals(GpsCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertTrue((checkout.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void offenderAlertShowsTheOffendersDetails() {
        Location where = new Location("test");
        where.setLatitude(37.77);
        where.setLongitude(-122.42);
        // The offender gets a location and a full info record; only address2 is set, and address1
        // is left empty.
        Offender offender = new Offender("John Doe", where);
        OffenderInfo info = new OffenderInfo();
        info.fullName = "John Doe";
        info.dateOfBirth = "1970-01-01";
        info.gender = "M";
        info.height = "6'0";
        info.weight = "180";
        info.charges = "Burglary";
        offender.setOffenderInfo(info);
        offender.address2 = "San Francisco, CA";

        OffenderAlert alert = launch(OffenderAlert.class, new Intent().putExtra("com.miritec.ui.offender", offender));
        assertEquals("John Doe", text(alert, R.id.full_name));
        // The description joins gender, height and weight with ", "; the date of birth is not part
        // of it.
        assertEquals("M, 6'0, 180", text(alert, R.id.description));
        assertEquals("Burglary", text(alert, R.id.charges));
        // The empty first address line hides its view, while the second line is shown as given.
        assertEquals(View.GONE, alert.findViewById(R.id.address_str1).getVisibility());
        assertEquals("San Francisco, CA", text(alert, R.id.address_str2));
        alert.findViewById(R.id.close_btn).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void officeAlertShowsTheOfficeAndItsAddress() {
        Location where = new Location("test");
        // The address is passed as one comma-separated string, with the type string choosing the
        // pin.
        PublicOffice office = new PublicOffice("Station 5", where, "fire_station", "1 Main St, Springfield, IL");
        office.phone = "555-0199";
        OfficeAlert alert = launch(OfficeAlert.class, new Intent().putExtra("com.miritec.ui.OFFICE", office));
        assertEquals("Station 5", text(alert, R.id.title));
        // The alert splits the address only at its first comma: the street goes on the first line
        // and the rest, later comma included, goes on the second.
        assertEquals("1 Main St\nSpringfield, IL", text(alert, R.id.txt_address));
        assertEquals("555-0199", text(alert, R.id.phone));
        // The fire-station type maps to the pin_fire drawable, checked by the resource id the
        // drawable was created from.
        assertEquals(R.drawable.pin_fire, shadowOf(((android.widget.ImageView) alert.findViewById(R.id.title_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateAlertOpensTheStoreAndIsNotAskedAgain() {
        // Built directly through setup, without TestApp.launch, so the controller's lifecycle
        // calls run exactly as Robolectric orders them.
        RateAlert alert = Robolectric.buildActivity(RateAlert.class).setup().get();
        alert.findViewById(R.id.bt_rate).performClick();
        Intent store = shadowOf(alert).getNextStartedActivity();
        // The store link uses the market scheme with this app's package name as the id.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // A second instance is taken through pause and stop; afterwards the default preference
        // pref_apprater_shown is true, and that flag is what keeps the prompt from being shown
        // again.
        Robolectric.buildActivity(RateAlert.class).setup().pause().stop();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_apprater_shown", false));
    }

    @Test
    public void sendInviteFillsTheMembersEmailAndSends() throws Exception {
        // The member's email fills the email field, and sending ends in the same toast as the
        // not-tracked alert.
        SendInviteAlert alert = launch(SendInviteAlert.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        assertEquals("bob@example.com", text(alert, R.id.email));
        alert.findViewById(R.id.send_invite).performClick();
        TestApp.waitFor(() -> "A new invitation was sent to Bob.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The circles as the app keeps them, the first one made two days ago. */
    private void circleMadeTwoDaysAgo() {
        // Serialises the stored circles through the platform's Gson into a tree, so that createdAt
        // can be written even though the model has no setter used here.
        JsonObject circles = Life360Platform.getGson().toJsonTree(CircleManager.getInstance(app).getCircles()).getAsJsonObject();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> field : circles.entrySet()) {
            if (field.getValue().isJsonArray()) {
                JsonArray list = field.getValue().getAsJsonArray();
                // createdAt is in seconds, so subtracting 2 * 86400 moves it two days back; for
                // example, 1,000,000 becomes 827,200.
                list.get(0).getAsJsonObject().addProperty("createdAt", System.currentTimeMillis() / 1000 - 2 * 86400);
            }
        }
        // Reads the tree back into Circles and stores it, so later readers of CircleManager see
        // the older date while the server copy is left unchanged.
        CircleManager.getInstance(app).setCircles(Life360Platform.getGson().fromJson(circles, Circles.class));
    }

    private void circlesUpdated() {
        // The action name is built from the package name and the broadcast is limited to this
        // package; idling the main looper then delivers it before the method returns.
        app.sendBroadcast(new Intent(app.getPackageName() + ".CustomIntent.ACTION_CIRCLES_UPDATED").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The alarm that runs the lonely-circle check again, if one is set. */
    private ShadowAlarmManager.ScheduledAlarm lonelyAlarm() {
        // Looks at the intent saved in each PendingIntent the shadow AlarmManager holds, and
        // returns the first one aimed at LonelyCircleNotification, or null when none is.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent cannot match and are skipped.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(LonelyCircleNotification.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void aLonelyCircleOlderThanADayGetsTheNotification() {
        // The backdating has to come before the broadcast, so that the check sees a circle more
        // than a day old.
        circleMadeTwoDaysAgo();
        circlesUpdated();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the class-name tag and the id 1019 it is posted under.
        Notification notification = shadowOf(manager).getNotification("com.miritec.android.ui.alerts.LonelyCircleNotification", 1019);
        assertEquals("Family is lonely. Invite someone to join!", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens MainFragmentActivity, with ActiveCircleFragment's
        // canonical name in EXTRA_FRAGMENT_CLASS.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ActiveCircleFragment.class.getCanonicalName(), open.getStringExtra("EXTRA_FRAGMENT_CLASS"));
    }

    @Test
    public void aNewLonelyCircleIsRemindedOfADayAfterItWasMade() {
        // Without backdating, the circle was just made, so the check schedules an alarm instead of
        // posting a notification.
        circlesUpdated();
        long due = lonelyAlarm().getTriggerAtMs();
        // createdAt is in seconds, so it is multiplied by 1000 to compare with the trigger time in
        // milliseconds; the alarm should fall 86,400,000 ms after creation, within 5 s for the
        // time that passes between creation and the check.
        long madeAt = CircleManager.getInstance(app).getCircles().get(0).getCreatedAt() * 1000L;
        assertTrue(Math.abs(due - (madeAt + 86400000L)) < 5000);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.miritec.android.ui.alerts.LonelyCircleNotification", 1019));
    }

    @Test
    public void aCircleWithTwoMembersIsNotLonely() throws Exception {
        // Called only to add the second member; the circles are then reloaded so that
        // CircleManager sees two members before the backdating.
        bob();
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        circleMadeTwoDaysAgo();
        circlesUpdated();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Even when older than a day, a circle with two members gets neither a notification nor a
        // follow-up alarm.
        assertNull(shadowOf(manager).getNotification("com.miritec.android.ui.alerts.LonelyCircleNotification", 1019));
        assertNull(lonelyAlarm());
    }
}
