/*
 * Opens each settings screen the way the app does, through MainFragmentActivity.createIntent with
 * a fragment class, then taps its rows through the screen's ListView so the real click path runs.
 * Setup signs Ann up, creates a "Family" circle and loads the circles into CircleManager before
 * any screen opens, so screens that list circles have data. Work that finishes off the main thread
 * is awaited with TestApp.waitFor, polling toasts, preference state or server state read back
 * through Life360Platform. Navigation is checked by reading EXTRA_FRAGMENT_CLASS from the next
 * started activity and reopening that intent with open(Intent), because a started activity is not
 * launched on its own here.
 */
package com.miritec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.settings.ui.AccountSettingsFragment;
import com.miritec.android.settings.ui.AlertOptionsFragment;
import com.miritec.android.settings.ui.CircleListFragment;
import com.miritec.android.settings.ui.CirclePreferencesFragment;
import com.miritec.android.settings.ui.ConfirmDeleteAccountFragment;
import com.miritec.android.settings.ui.DeleteAccountFragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.base.PreferenceFragment;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;
import com.miritec.android.ui.settings.CircleManageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, each hosted by MainFragmentActivity as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    /**
     * Id of the circle created in setUp, which pushPreference reads back from the server.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        // Makes UpdateService bindable through the host before any screen opens.
        host.bindable(UpdateService.class);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // execute() is a blocking call, so CircleManager already holds the new circle when setUp
        // returns.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private MainFragmentActivity open(Class<? extends Fragment> fragment) {
        // No extra arguments are passed to the fragment.
        return open(MainFragmentActivity.createIntent(app, fragment, null));
    }

    private MainFragmentActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs posted work such as fragment transactions.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the preference's row in the screen's list. */
    private static void tap(MainFragmentActivity activity, String key) {
        // Works only on preference screens; any other current fragment throws ClassCastException.
        PreferenceFragment fragment = (PreferenceFragment) activity.getCurrentFragment();
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Finds the row by identity with the preference object and clicks it through the list,
        // which is how a real tap reaches the preference's click handling.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Runs whatever the click posted before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when the key has no row on the screen, for example a preference that is not shown.
        throw new AssertionError("no row for " + key);
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Polls the text of the latest toast, since results of server calls arrive later.
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog changePassword(MainFragmentActivity activity, String current, String changed) {
        // Taps the "changepassword" row to open the dialog.
        tap(activity, "changepassword");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText(changed);
        // Returns the dialog so callers can check whether it stayed open; rejected input keeps it
        // showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void accountSettingsChangeThePassword() throws Exception {
        MainFragmentActivity activity = open(AccountSettingsFragment.class);
        // The action bar title shows which screen the fragment class opened.
        assertEquals(app.getString(R.string.my_account), activity.getSupportActionBar().getTitle());

        AlertDialog dialog = changePassword(activity, "secret1", "secret2");

        // Valid input closes the dialog before the server call finishes.
        assertFalse(dialog.isShowing());
        // The success toast comes only after the server has accepted the change.
        waitForToast(app.getString(R.string.password_changed));
        // The new password works on the server and the old one no longer does.
        assertTrue(SessionManager.verifyPassword(app, "ann@example.com", "secret2"));
        assertFalse(SessionManager.verifyPassword(app, "ann@example.com", "secret1"));
    }

    @Test
    public void changePasswordNeedsBothFieldsAndTheRightCurrentPassword() throws Exception {
        MainFragmentActivity activity = open(AccountSettingsFragment.class);

        AlertDialog dialog = changePassword(activity, "", "secret2");
        // An empty current password is caught locally: the dialog stays open and the toast is
        // already there, so no waiting is needed.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.please_enter_current_pswd), ShadowToast.getTextOfLatestToast());

        // Dismissed so that the next attempt's dialog is the latest one.
        dialog.dismiss();
        changePassword(activity, "wrong", "secret2");
        // The server's wrong-password message is shown as it is in the toast.
        waitForToast("The current password is wrong");
        // A refused change leaves the old password in force.
        assertTrue(SessionManager.verifyPassword(app, "ann@example.com", "secret1"));
    }

    @Test
    public void locationFeedbackUploadsTheLogFile() throws Exception {
        MainFragmentActivity activity = open(AccountSettingsFragment.class);

        tap(activity, "sendlocationfeedback");

        // The success toast appears once the log file has been uploaded.
        waitForToast(app.getString(R.string.successful_upload));
    }

    @Test
    public void alertOptionsSaveTheCrimeAlertAndOpenACirclesPreferences() throws Exception {
        MainFragmentActivity activity = open(AlertOptionsFragment.class);
        assertEquals(app.getString(R.string.alert_options), activity.getSupportActionBar().getTitle());
        PreferenceFragment fragment = (PreferenceFragment) activity.getCurrentFragment();
        // The key comes from a string resource, not a literal.
        CheckBoxPreference crime = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.pref_alert_crime));
        // Without a change listener the tap would flip the box but run none of the screen's save
        // code, so the test waits for one.
        TestApp.waitFor(() -> crime.getOnPreferenceChangeListener() != null);
        boolean before = crime.isChecked();

        tap(activity, app.getString(R.string.pref_alert_crime));

        // The box being enabled again is taken as the save having finished.
        TestApp.waitFor(crime::isEnabled);
        assertEquals(!before, crime.isChecked());
        // Reads the user back from the server to prove the change was saved, not just shown.
        User user = Life360Platform.getInterface(app).getUser().execute().body();
        assertEquals(!before, user.areCrimeAlertsEnabled());

        // The circles category lists the circle; its row opens that circle's preferences.
        tap(activity, findCircleRow(fragment));
        // The circle row starts a new activity instead of swapping fragments.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CirclePreferencesFragment.class.getName(), next.getStringExtra("EXTRA_FRAGMENT_CLASS"));
        // The started activity is opened by hand because Robolectric does not launch it.
        MainFragmentActivity circle = open(next);
        assertEquals("Family", circle.getSupportActionBar().getTitle());
        // The circle's push preference under the "push" key.
        CheckBoxPreference push = (CheckBoxPreference) ((PreferenceFragment) circle.getCurrentFragment()).findPreference("push");
        TestApp.waitFor(push::isEnabled);
        assertTrue(push.isChecked());

        tap(circle, "push");

        // The box unchecks at once, before the save is done.
        assertFalse(push.isChecked());
        // The server's push value becomes 0 once the save lands.
        TestApp.waitFor(() -> pushPreference() == 0);
    }

    /**
     * Wraps IOException in AssertionError so the call fits in a waitFor lambda.
     */
    private int pushPreference() {
        try {
            return Life360Platform.getInterface(app).getMemberPreferences(circleId).execute().body().getPush();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The key given to the circle's row: its title, so tap() can find it. */
    private static String findCircleRow(PreferenceFragment fragment) {
        // Takes the first row of the circles category; with one circle it is the only row.
        Preference row = ((android.preference.PreferenceCategory) fragment.findPreference(
                fragment.getString(R.string.pref_circles))).getPreference(0);
        assertEquals("Family", row.getTitle());
        // The row has no key of its own, so one is set here for tap() to find it through
        // findPreference.
        row.setKey("circle-row");
        return "circle-row";
    }

    @Test
    public void circleListOpensTheCirclesMembers() throws Exception {
        MainFragmentActivity activity = open(CircleListFragment.class);
        assertEquals(app.getString(R.string.circles_preference_item_title), activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.cpc_circleList);
        // setUp created exactly one circle.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Family", ((TextView) row.findViewById(R.id.circle_name)).getText().toString());

        // Clicking the first row with id 0 goes to that circle's management screen.
        list.performItemClick(row, 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CircleManageFragment.class.getName(), next.getStringExtra("EXTRA_FRAGMENT_CLASS"));
        MainFragmentActivity manage = open(next);
        ListView members = (ListView) manage.findViewById(R.id.cl_family_listview);
        // The first member row is the current user, labelled with the "me" string.
        View me = members.getAdapter().getView(0, null, members);
        assertEquals(app.getString(R.string.me), ((TextView) me.findViewById(R.id.cmu_userName)).getText().toString());
    }

    private Dialog confirmPassword(MainFragmentActivity activity, String password) {
        // The continue button opens the password dialog.
        activity.findViewById(R.id.da_continue_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // Confirming sends the password for checking.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void deleteAccountChecksThePasswordThenDeletesAndReturnsToTheIntro() throws Exception {
        MainFragmentActivity activity = open(DeleteAccountFragment.class);
        assertEquals(app.getString(R.string.delete_account), activity.getSupportActionBar().getTitle());

        // A wrong password asks again, saying so.
        Dialog first = confirmPassword(activity, "wrong");
        // Waits for a newer dialog that has a password field, which is the retry prompt rather
        // than the first dialog or some other alert.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password) != null);
        // The retry prompt shows the wrong-password error.
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error_wrong_password).getVisibility());
        // A wrong password starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        confirmPassword(activity, "secret1");
        // peek leaves the intent queued so that the get in the next line can still take it.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        MainFragmentActivity reasons = open(shadowOf(activity).getNextStartedActivity());
        assertTrue(reasons.getCurrentFragment() instanceof ConfirmDeleteAccountFragment);
        RadioGroup group = (RadioGroup) reasons.findViewById(R.id.cancelAccountRadioGroup);
        // Six reasons, the last one being "other".
        assertEquals(6, group.getChildCount());
        assertEquals(app.getString(R.string.delete_reason_other), ((RadioButton) group.getChildAt(5)).getText().toString());

        // Without a reason nothing is asked.
        reasons.findViewById(R.id.deleteAccountButton).performClick();
        // With no reason chosen the button only shows a toast and asks nothing.
        assertEquals(app.getString(R.string.delete_account_select_first), ShadowToast.getTextOfLatestToast());

        ((RadioButton) group.getChildAt(5)).setChecked(true);
        reasons.findViewById(R.id.deleteAccountButton).performClick();
        // Confirms the final warning dialog, which starts the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Gives the deletion up to 10 seconds, letting the host settle in 100 ms steps until the
        // activity finishes.
        long end = System.currentTimeMillis() + 10_000;
        while (!reasons.isFinishing() && System.currentTimeMillis() < end) {
            host.settle(100);
        }
        assertTrue(reasons.isFinishing());
        // The session is cleared on the device.
        assertFalse(SettingsPrefs.isLoggedIn(app));
        Intent intro = shadowOf(reasons).getNextStartedActivity();
        assertNotNull(intro);
        // After deletion the app returns to the intro carousel.
        assertEquals(FueIntroCarouselActivity.class.getName(), intro.getComponent().getClassName());
        // Logging in with the old password now gets 403, showing the account is gone on the
        // server.
        assertEquals(403, Life360Platform.getInterface(app).loginUser(java.util.Map.of("grant_type", "password",
                "username", "ann@example.com", "password", "secret1")).execute().code());
    }
}
