/*
 * Drives the sign-in, sign-up, invitation and password-reset screens one at a time in Robolectric,
 * against a Backend that each test makes fresh and stops afterwards. Each test launches a screen
 * with the extras it reads, fills fields and clicks. It then checks the Intent the screen started,
 * the toast it showed, its result code and whether it is finishing, and sometimes asks the
 * platform interface what the server now holds. Helpers such as annSignedOut and kimInvited seed
 * accounts through the server and then clear the stored token, so the screens always start from a
 * signed-out app.
 */
package com.miritec.android.ui.reg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.started;
import static com.miritec.android.testing.TestApp.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.LauncherActivity;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.DeviceContacts;
import com.miritec.android.testing.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The oldest registration and sign-in screens, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // TestApp.reset runs before the Backend is made, and tearDown stops that Backend, so every
        // test gets its own server.
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann has an account; the app is signed out. */
    private void annSignedOut() throws Exception {
        // The account is made on the server. Clearing the auth token afterwards leaves that
        // account in place but the app signed out, which is where every sign-in test has to start.
        backend.signUp("Ann", "ann@example.com", "secret1");
        SettingsPrefs.clearAuthToken(app);
    }

    private static String toast() throws Exception {
        // Toasts that carry a server reply appear only after an asynchronous call, so this waits
        // until some toast exists before reading its text.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginAsksTheKnownUserForAPassword() throws Exception {
        annSignedOut();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_id)).setText("ann@example.com");
        // The server knows this address, so connect looks it up and hands over to the password
        // screen with the first name the server returned, Ann.
        login.findViewById(R.id.btn_connect).performClick();

        Intent next = started(login);
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann", next.getStringExtra("com.miritec.ui.FIRST_NAME"));
    }

    @Test
    public void loginOpensSignUpForAnUnknownEmailAndRefusesAnEmptyOne() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // With the field empty, the toast is read without waiting, so it has to be shown within
        // the click itself, before any request.
        login.findViewById(R.id.btn_connect).performClick();
        assertEquals(app.getString(R.string.reg_enter_email_or_phone), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_id)).setText("new@example.com");
        // No account was made in this test, so the address is unknown and the screen opens
        // sign-up, passing the typed text on as EMAIL_OR_ID.
        login.findViewById(R.id.btn_connect).performClick();
        Intent next = started(login);
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new@example.com", next.getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
    }

    @Test
    public void passwordSignsInAndOpensTheApp() throws Exception {
        annSignedOut();
        PasswordActivity screen = launch(PasswordActivity.class, new Intent()
                .putExtra("com.miritec.ui.EMAIL_OR_ID", "ann@example.com").putExtra("com.miritec.ui.FIRST_NAME", "Ann"));
        // The title is built from the FIRST_NAME extra.
        assertEquals("Welcome back Ann, please enter your password", text(screen, R.id.txt_title));
        ((EditText) screen.findViewById(R.id.edit_password)).setText("secret1");
        // A right password stores an auth token, starts LauncherActivity, sets RESULT_OK and
        // finishes; each of these is checked below.
        screen.findViewById(R.id.btn_login).performClick();

        assertEquals(LauncherActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(SettingsPrefs.isAuthenticated(app));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersAnswer() throws Exception {
        annSignedOut();
        // No FIRST_NAME extra is given here, and the wrong-password path does not need one.
        PasswordActivity screen = launch(PasswordActivity.class, new Intent().putExtra("com.miritec.ui.EMAIL_OR_ID", "ann@example.com"));
        ((EditText) screen.findViewById(R.id.edit_password)).setText("wrong!");
        screen.findViewById(R.id.btn_login).performClick();

        // The toast shows the server's error text, and the screen stays open with no token saved
        // so the user can try again.
        assertEquals("The email, phone number or password is wrong", toast());
        assertFalse(SettingsPrefs.isAuthenticated(app));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void createAccountSignsUpThenInvitesAndShowsTheRecommendedMembers() throws Exception {
        // Three device contacts: one with only an email, one with only a phone number, one with
        // neither.
        DeviceContacts contacts = DeviceContacts.install();
        contacts.add("Mia", "Kim", null, "mia@example.com");
        contacts.add("Noah", "Kim", "+14155550102", null);
        contacts.add("Ivy", "Kim", null, null);
        CreateAccountActivity form = launch(CreateAccountActivity.class, new Intent().putExtra("com.miritec.ui.EMAIL_OR_ID", "dora@example.com"));
        // The EMAIL_OR_ID extra prefills the email field.
        assertEquals("dora@example.com", text(form, R.id.edit_email));
        ((EditText) form.findViewById(R.id.edit_first_name)).setText("Dora");
        ((EditText) form.findViewById(R.id.edit_last_name)).setText("Kim");
        ((EditText) form.findViewById(R.id.edit_password)).setText("secret1");
        // Continue signs up, invites the contacts it can reach, then opens MembersAddedActivity.
        form.findViewById(R.id.btn_continue).performClick();

        Intent next = started(form);
        assertEquals(MembersAddedActivity.class.getName(), next.getComponent().getClassName());
        // Ivy has no email and no phone, so only two names are passed on, in the order the
        // contacts were added.
        assertArrayEquals(new String[] {"Mia Kim", "Noah Kim"}, next.getStringArrayExtra("com.miritec.ui.ADDED_NAMES"));
        assertTrue(SettingsPrefs.isAuthenticated(app));
        assertEquals("Dora", Life360Platform.getInterface(app).getUser().execute().body().getFirstName());
        Circle family = Life360Platform.getInterface(app).getCircles().execute().body().get(0);
        // The new circle is named after the last name typed, Kim. It holds three members: the new
        // user plus the two contacts that had an email or a phone.
        assertEquals("Kim", family.getName());
        assertEquals(3, family.getMemberCount());
    }

    @Test
    public void membersAddedListsTheNamesAndDoneOpensTheApp() throws Exception {
        MembersAddedActivity screen = launch(MembersAddedActivity.class,
                new Intent().putExtra("com.miritec.ui.ADDED_NAMES", new String[] {"Joe Lee", "Mia Lee"}));
        // Every name ends in a newline, the last one included, so two names give two lines and a
        // trailing newline.
        assertEquals("Joe Lee\nMia Lee\n", text(screen, R.id.txt_members));
        screen.findViewById(R.id.btn_done).performClick();

        // Done starts LauncherActivity and returns RESULT_OK.
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void membersAddedWithoutNamesSaysSo() {
        MembersAddedActivity screen = launch(MembersAddedActivity.class, new Intent());
        // With no ADDED_NAMES extra, the text falls back to a fixed message instead of staying
        // empty.
        assertEquals("No members added", text(screen, R.id.txt_members));
    }

    /** Ann invited kim@example.com, who has no account yet; the app is signed out. */
    private void kimInvited() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        Map<String, String> share = new HashMap<>();
        // The shares value is one string holding a JSON array; each entry has a name and a list of
        // emails.
        share.put("shares", "[{\"name\":\"Kim Lee\",\"email\":[\"kim@example.com\"]}]");
        // A 200 here confirms the invitation exists on the server before any screen asks about it.
        // The token is cleared after it, so the app is signed out.
        assertEquals(200, Life360Platform.getInterface(app).shareLife360(share).execute().code());
        SettingsPrefs.clearAuthToken(app);
    }

    /**
     * These are the extras the invitation screens share: the invitee's address and name, and the
     * inviting admin's name.
     */
    private static Intent invite() {
        return new Intent().putExtra("com.miritec.ui.EMAIL_OR_ID", "kim@example.com")
                .putExtra("com.miritec.ui.FIRST_NAME", "Kim").putExtra("com.miritec.ui.LAST_NAME", "Lee")
                .putExtra("com.miritec.ui.ADMIN_FIRST_NAME", "Ann").putExtra("com.miritec.ui.ADMIN_LAST_NAME", "Tester");
    }

    @Test
    public void inviteFoundSendsTheInviteMail() throws Exception {
        kimInvited();
        InviteFoundActivity screen = launch(InviteFoundActivity.class, invite());
        assertEquals("Invitation Found", text(screen, R.id.top_bar_title));
        // The question uses ADMIN_LAST_NAME, so Tester becomes the family name.
        assertEquals("Would you like to join the Tester family?", text(screen, R.id.txt_title2));
        // Continue asks the server to send the invite mail and, on success, opens
        // InviteSentActivity with the same address.
        screen.findViewById(R.id.btn_continue).performClick();

        Intent next = started(screen);
        assertEquals(InviteSentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kim@example.com", next.getStringExtra("com.miritec.ui.EMAIL_OR_ID"));
    }

    @Test
    public void inviteFoundForAnUnknownEmailShowsTheServersAnswer() throws Exception {
        // kimInvited is not called here, so the server has no invitation for the address and the
        // screen shows its error as a toast.
        InviteFoundActivity screen = launch(InviteFoundActivity.class, invite());
        screen.findViewById(R.id.btn_continue).performClick();
        assertEquals("No account has this email or phone number", toast());
    }

    @Test
    public void pickMemberSendsTheInviteForThePickedName() throws Exception {
        kimInvited();
        PickMemberActivity screen = launch(PickMemberActivity.class, invite()
                .putStringArrayListExtra("com.miritec.ui.FAMILY_NAMES", new ArrayList<>(Arrays.asList("Kim Lee", "Joe Lee"))));
        ListView list = (ListView) screen.findViewById(R.id.spinner_members);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is Joe Lee. The screen passes on that name's first word, Joe, as FIRST_NAME.
        list.performItemClick(null, 1, 1);

        Intent next = started(screen);
        assertEquals(InviteSentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Joe", next.getStringExtra("com.miritec.ui.FIRST_NAME"));
    }

    @Test
    public void inviteSentSaysWhereTheMailWentAndCloses() {
        InviteSentActivity screen = launch(InviteSentActivity.class, invite());
        // The title joins FIRST_NAME and LAST_NAME from the extras, and the address line shows
        // EMAIL_OR_ID as given.
        assertEquals("We sent an email to verify that you are Kim Lee:", text(screen, R.id.txt_title));
        assertEquals("kim@example.com", text(screen, R.id.txt_email));
        screen.findViewById(R.id.btn_close).performClick();
        // Close returns RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordMailsAReset() throws Exception {
        annSignedOut();
        // The EMAIL extra prefills the address field.
        ForgotPasswordActivity screen = launch(ForgotPasswordActivity.class, new Intent().putExtra("com.miritec.ui.EMAIL", "ann@example.com"));
        assertEquals("ann@example.com", text(screen, R.id.email));
        screen.findViewById(R.id.submit).performClick();

        // Submit asks for the reset mail, shows the sent message as a toast and finishes.
        assertEquals(app.getString(R.string.forgot_password_sent), toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void introShowsItsSlidesAndSignsInByEmail() throws Exception {
        annSignedOut();
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.signinPager);
        // There are seven slides, and the indicator container holds one view per slide.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(7, ((android.view.ViewGroup) intro.findViewById(R.id.pager_indicator_container)).getChildCount());
        ((EditText) intro.findViewById(R.id.txt_email)).setText("ann@example.com");
        // The account exists, so continuing with its address leads to the password screen, just as
        // the login screen does.
        intro.findViewById(R.id.btn_continue).performClick();

        assertEquals(PasswordActivity.class.getName(), started(intro).getComponent().getClassName());
    }
}
