/*
 * Runs the oldest settings screens under Robolectric against a Backend that, before each test,
 * holds a signed-up Ann, her circle "Family" and Bob as a second member. setUp copies the circles
 * into CircleManager and makes FamilyServiceHost bindable, so screens see the circle and can reach
 * the family service. Each test launches a screen, drives clicks or lifecycle steps, then polls
 * with TestApp.waitFor for asynchronous work. Results are checked in the views and again in the
 * backend through the Life360Platform interface. assertBackAtTheIntro is the shared check for the
 * logout and delete-account flows.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.service.FamilyServiceHost;
import com.miritec.android.core.services.UserService;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.settings.ui.LogoutDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The oldest settings screens, for Ann's circle "Family" with Bob, on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacySettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Host host;
    /**
     * Ids come from the backend created in setUp, so each test gets a fresh circle and fresh ids.
     */
    private String circleId;
    private String bobId;

    @Before
    public void setUp() throws Exception {
        // Reset runs first, before this test's backend or host is created.
        TestApp.reset();
        backend = new Backend(app);
        host = new Host(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        bobId = backend.addMember(circleId, "Bob", "bob@example.com", "geo:37.77,-122.42;u=10");
        // Loads the circles from the backend through the API into CircleManager;
        // theSignedInUserEditsTheirOwnName reads Ann from it as the active member.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // Without this the family screens could not bind the service;
        // familyListensForUpdatesOnlyWhileInFront waits for getFamilyService to become non-null.
        host.bindable(FamilyServiceHost.class);
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp build a new backend.
        backend.stop();
    }

    private Circle circle() throws Exception {
        // Fetched anew on each call, so it shows changes the screens made, such as the member
        // count after a removal.
        return Life360Platform.getInterface(app).getCircle(circleId).execute().body();
    }

    private FamilyMember bob() throws Exception {
        return circle().getFamilyMember(bobId);
    }

    /** Runs the services started meanwhile (the sign-out) until the intro starts. */
    private void assertBackAtTheIntro() throws Exception {
        // Robolectric records started services without running them, so the test first waits until
        // a UserService start appears and only then runs it with host.runStartedServices; the
        // intro activity is expected after that.
        TestApp.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(UserService.class.getName())));
        host.runStartedServices();
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent in place, while getNextStartedActivity
        // consumes it for this check.
        assertEquals(FueIntroCarouselActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SettingsPrefs.isAuthenticated(app));
    }

    @Test
    public void settingsShowsWhoIsLoggedInAndLogsOut() throws Exception {
        // The ADMIN_NAME extra supplies the name that the logout summary shows.
        SettingsActivity settings = launch(SettingsActivity.class, new Intent().putExtra("com.miritec.ui.ADMIN_NAME", "Ann Tester"));
        assertEquals("Settings", text(settings, R.id.top_bar_title));
        Preference logout = settings.findPreference("logout");
        assertEquals("Logged in as Ann Tester", logout.getSummary().toString());

        ((LogoutDialog) logout).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertBackAtTheIntro();
    }

    @Test
    public void deleteAccountListsTheFamilyAndDeletesTheAccount() throws Exception {
        DeleteAccountActivity screen = launch(DeleteAccountActivity.class, new Intent());
        assertEquals("Delete Account", text(screen, R.id.top_bar_title));
        TableLayout table = (TableLayout) screen.findViewById(R.id.memberListTableLayout);
        // Rows fill in asynchronously; 2 means one each for Ann and Bob.
        TestApp.waitFor(() -> table.getChildCount() == 2);

        screen.findViewById(R.id.yesContinueButton).performClick();
        assertBackAtTheIntro();
        // Once the account is deleted, logging in with Ann's old credentials gets 403 from the
        // backend.
        assertEquals(403, Life360Platform.getInterface(app).loginUser(java.util.Map.of(
                "grant_type", "password", "username", "ann@example.com", "password", "secret1")).execute().code());
    }

    @Test
    public void deleteAccountListsEachMemberOnceAfterComingBack() throws Exception {
        ActivityController<DeleteAccountActivity> screen = Robolectric.buildActivity(DeleteAccountActivity.class,
                new Intent(app, DeleteAccountActivity.class)).setup();
        TableLayout table = (TableLayout) screen.get().findViewById(R.id.memberListTableLayout);
        TestApp.waitFor(() -> table.getChildCount() == 2);

        // Leaving the foreground and coming back must not add the rows again: the count has to
        // stay 2, not become 4.
        screen.pause().stop().restart().resume();
        TestApp.waitFor(() -> true);
        assertEquals(2, table.getChildCount());
        assertEquals("Ann Tester", text(table.getChildAt(0), R.id.txt_family_member_name));
        assertEquals("Bob Tester", text(table.getChildAt(1), R.id.txt_family_member_name));
    }

    @Test
    public void familyListsTheSignedInUserFirstAndOpensAMember() throws Exception {
        FamilyPreferencesActivity screen = launch(FamilyPreferencesActivity.class, new Intent());
        assertEquals("Family Members", text(screen, R.id.top_bar_title));
        // The list loads asynchronously; 2 preferences means Ann and Bob.
        TestApp.waitFor(() -> screen.getPreferenceScreen().getPreferenceCount() == 2);
        Preference ann = screen.getPreferenceScreen().getPreference(0);
        Preference bob = screen.getPreferenceScreen().getPreference(1);
        assertEquals("Ann Tester", ann.getTitle());
        // Ann has no location, so her summary is the no_location string, while Bob was added with
        // a geo position and shows a last-update time.
        assertEquals(app.getString(R.string.no_location), ann.getSummary().toString());
        assertTrue(bob.getSummary().toString().startsWith("Last Updated: "));

        // Calls the listener directly rather than clicking the list, then expects
        // MemberPreferencesActivity to start with Bob as a parcel.
        bob.getOnPreferenceClickListener().onPreferenceClick(bob);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.miritec.android.ui.settings.MemberPreferencesActivity", details.getComponent().getClassName());
        assertEquals(bobId, ((FamilyMember) details.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER")).getId());
    }

    @Test
    public void familyListensForUpdatesOnlyWhileInFront() throws Exception {
        ActivityController<FamilyPreferencesActivity> screen = Robolectric.buildActivity(FamilyPreferencesActivity.class,
                new Intent(app, FamilyPreferencesActivity.class)).setup();
        TestApp.waitFor(() -> screen.get().getFamilyService() != null);
        screen.pause().resume();
        TestApp.waitFor(() -> screen.get().getFamilyService() != null);
        // After a pause and a resume, exactly 1 receiver shows that pausing unregisters it and
        // resuming registers it once, not twice.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof FamilyUpdateReceiver).count());

        screen.pause().stop().destroy();
        // After destroy, no FamilyUpdateReceiver is left registered.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof FamilyUpdateReceiver).count());
    }

    @Test
    public void mapOptionsShowAndSaveTheUsersMapSettings() throws Exception {
        // Syncs the user first, so the screen starts from the backend's map settings: hospitals
        // off and crime "OFF".
        SessionManager.getInstance(app).syncUser();
        MapOptionsActivity screen = launch(MapOptionsActivity.class, new Intent());
        CheckBoxPreference hospitals = (CheckBoxPreference) screen.findPreference("pref_map_hospital");
        assertFalse(hospitals.isChecked());
        assertEquals("OFF", screen.crimePref.getSummary().toString());
        // The "other" preference only exists for premium users, and Ann is not premium.
        assertTrue("not premium: no advisor", screen.findPreference("other") == null);

        ((PreferenceActivity) screen).getListView().performItemClick(null, 0, 0);
        assertTrue(hospitals.isChecked());
        // Polls the backend until the saved user has map hospitals on; a failed request counts as
        // not yet.
        TestApp.waitFor(() -> {
            try {
                return Life360Platform.getInterface(app).getUser().execute().body().getMapHospital();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void editMemberLetsAnAdminMakeAMemberAdmin() throws Exception {
        // Bob is read from the backend, so the editor gets his stored name and email.
        EditFamilyMemberActivity editor = launch(EditFamilyMemberActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        assertEquals("Bob", text(editor, R.id.edit_name_first));
        assertEquals("bob@example.com", text(editor, R.id.edit_email));
        CheckBox admin = (CheckBox) editor.findViewById(R.id.chk_admin);
        // The admin checkbox is enabled only after asynchronous work, so the test waits before
        // checking it; Ann, who created the circle, also gets the delete icon.
        TestApp.waitFor(admin::isEnabled);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.img_delete_this_family_member).getVisibility());

        admin.setChecked(true);
        editor.findViewById(R.id.btn_save).performClick();
        TestApp.waitFor(editor::isFinishing);
        // On save the editor returns RESULT_OK with the updated member, and the backend is checked
        // as well.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(((FamilyMember) shadowOf(editor).getResultIntent().getParcelableExtra("com.miritec.ui.FAMILY_MEMBER")).isAdmin());
        assertTrue(bob().isAdmin());
    }

    @Test
    public void editMemberRemovesAMemberOnceConfirmed() throws Exception {
        EditFamilyMemberActivity editor = launch(EditFamilyMemberActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", bob()));
        editor.findViewById(R.id.img_delete_this_family_member).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remove Bob Tester from the family?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.waitFor(editor::isFinishing);
        // A removal finishes with result code 204 rather than RESULT_OK, and the circle is left
        // with Ann alone.
        assertEquals(204, shadowOf(editor).getResultCode());
        assertEquals(1, circle().getMemberCount());
    }

    @Test
    public void theSignedInUserEditsTheirOwnName() throws Exception {
        // Ann is the active member loaded into CircleManager in setUp.
        FamilyMember ann = CircleManager.getInstance(app).getActiveMember();
        EditFamilyMemberActivity editor = launch(EditFamilyMemberActivity.class, new Intent().putExtra("com.miritec.ui.FAMILY_MEMBER", ann));
        ((EditText) editor.findViewById(R.id.edit_name_first)).setText("Anna");
        editor.findViewById(R.id.btn_save).performClick();

        TestApp.waitFor(editor::isFinishing);
        // Editing one's own entry changes the user record, read back here through getUser.
        assertEquals("Anna", Life360Platform.getInterface(app).getUser().execute().body().getFirstName());
    }
}
