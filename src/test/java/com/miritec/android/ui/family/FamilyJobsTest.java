/*
 * Robolectric tests for the family-invite screens: the add-family form, the phone chooser, the
 * invite-sent confirmation, the already-in-a-family screen and the resend screen. setUp signs up,
 * creates one circle and loads it into CircleManager; invitations go to the backend, so the tests
 * confirm them by re-fetching the circle and counting its members. Screens hand off by starting
 * the next activity, which TestApp.started reads back and some tests then launch with the same
 * intent. The lifecycle test uses a controller so that a typed value can be checked across a stop
 * and restart.
 */
package com.miritec.android.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.launch;
import static com.miritec.android.testing.TestApp.started;
import static com.miritec.android.testing.TestApp.text;
import static com.miritec.android.testing.TestApp.type;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The oldest family-invite screens, for Ann's circle on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Id returned by createCircle; circle() always re-fetches this circle from the backend.
     */
    private String circleId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
        circleId = backend.createCircle("Family");
        // Fills CircleManager before any form opens; it is called again after an invitation
        // changes the server.
        refreshCircles();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void refreshCircles() throws Exception {
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
    }

    /**
     * Reads the circle from the backend rather than from CircleManager, so member counts reflect
     * invitations just sent.
     */
    private Circle circle() throws Exception {
        return Life360Platform.getInterface(app).getCircle(circleId).execute().body();
    }

    @Test
    public void addFamilyInvitesTheMemberToTheCircle() throws Exception {
        // With no extras, the form opens empty under the invite title.
        AddFamilyActivity form = launch(AddFamilyActivity.class, new Intent());
        assertEquals("Invite Family", text(form, R.id.top_bar_title));
        type(form, R.id.edit_first_name, "Kim");
        type(form, R.id.edit_last_name, "Lee");
        type(form, R.id.edit_email, "kim@example.com");
        form.findViewById(R.id.send_invitation_btn).performClick();

        // Sending starts InviteSentActivity with the typed first name and the signed-up user's
        // email as the admin email.
        Intent sent = started(form);
        assertEquals(InviteSentActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("Kim", sent.getStringExtra("com.miritec.ui.FIRST_NAME"));
        assertEquals("ann@example.com", sent.getStringExtra("com.miritec.ui.ADMIN_EMAIL"));
        // The creator plus the invitee gives 2, which shows the invitation reached the server.
        assertEquals(2, circle().getMemberCount());
    }

    @Test
    public void addFamilyKeepsATypedAddressWhenTheScreenComesBack() throws Exception {
        // The member is added on the backend and then read back, so its object can be passed as
        // FAMILY_MEMBER for the form to prefill from.
        String kimId = backend.addMember(circleId, "Kim", "kim@example.com");
        FamilyMember kim = circle().getFamilyMember(kimId);
        ActivityController<AddFamilyActivity> form = Robolectric.buildActivity(AddFamilyActivity.class,
                new Intent(app, AddFamilyActivity.class).putExtra("com.miritec.ui.FAMILY_MEMBER", kim)).setup();
        assertEquals("kim@example.com", text(form.get(), R.id.edit_email));

        type(form.get(), R.id.edit_email, "kim.lee@example.com");
        // An address typed after the prefill must survive stop and restart instead of being
        // replaced by the member's stored one.
        form.pause().stop().restart().resume();
        assertEquals("kim.lee@example.com", text(form.get(), R.id.edit_email));
    }

    @Test
    public void addFamilyNeedsANameAndAnAddress() throws Exception {
        AddFamilyActivity form = launch(AddFamilyActivity.class, new Intent());
        // The first name is checked before the email or phone; each missing field shows its own
        // toast and nothing is sent.
        form.findViewById(R.id.send_invitation_btn).performClick();
        assertEquals(app.getString(R.string.invite_enter_name), ShadowToast.getTextOfLatestToast());
        type(form, R.id.edit_first_name, "Kim");
        form.findViewById(R.id.send_invitation_btn).performClick();
        assertEquals(app.getString(R.string.invite_enter_email_or_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutASmartphoneTheFormAsksForThePhoneToLocate() throws Exception {
        AddFamilyActivity form = launch(AddFamilyActivity.class, new Intent());
        type(form, R.id.edit_first_name, "Kim");
        type(form, R.id.edit_phone, "4155550100");
        // The no-smartphone button reveals a warning; with a phone number entered, send then opens
        // ChoosePhoneActivity for a result under request code 109 instead of sending directly.
        form.findViewById(R.id.no_smartphone_btn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.no_smartphone_warning).getVisibility());
        form.findViewById(R.id.send_invitation_btn).performClick();

        ShadowActivity.IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ChoosePhoneActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(109, choose.requestCode);
    }

    @Test
    public void choosePhoneSendsTheInvitationForAPhoneWithoutTheApp() throws Exception {
        // The full name and phone number are passed in, and the phone fills the field.
        ChoosePhoneActivity chooser = launch(ChoosePhoneActivity.class, new Intent()
                .putExtra("com.miritec.ui.FULL_NAME", "Kim Lee").putExtra("com.miritec.ui.PHONE_NUMBER", "4155550100"));
        assertEquals("4155550100", text(chooser, R.id.edit_phone));
        chooser.findViewById(R.id.btn_continue).performClick();

        Intent sent = started(chooser);
        assertEquals(InviteSentActivity.class.getName(), sent.getComponent().getClassName());
        // IS_FEATURE_PHONE is the string "1", not a boolean, and the member count shows the
        // invitation reached the server.
        assertEquals("1", sent.getStringExtra("com.miritec.ui.IS_FEATURE_PHONE"));
        assertEquals(2, circle().getMemberCount());
    }

    @Test
    public void choosePhoneBackReturnsWhatWasEntered() {
        ChoosePhoneActivity chooser = launch(ChoosePhoneActivity.class, new Intent().putExtra("com.miritec.ui.EMAIL", "kim@example.com"));
        // Back gives RESULT_CANCELED but still returns the email extra, so the caller can restore
        // what was entered.
        chooser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertEquals("kim@example.com", shadowOf(chooser).getResultIntent().getStringExtra("com.miritec.ui.EMAIL"));
    }

    @Test
    public void inviteSentShowsTheStepsAndDoneCloses() {
        // The REQUEST_CODE and SHOW_INSTRUCTIONS extras are what make the add-another button
        // visible.
        InviteSentActivity screen = launch(InviteSentActivity.class, new Intent()
                .putExtra("com.miritec.ui.FIRST_NAME", "Kim").putExtra("com.miritec.ui.ADMIN_EMAIL", "ann@example.com")
                .putExtra("com.miritec.ui.REQUEST_CODE", 10).putExtra("com.miritec.ui.SHOW_INSTRUCTIONS", true));
        assertEquals("Member Added", text(screen, R.id.top_bar_title));
        assertEquals("Kim was invited to your family.", text(screen, R.id.txt_title2));
        // The second step names the admin email passed in the extras.
        assertEquals("2. They sign in with the invitation sent by ann@example.com.", text(screen, R.id.txt_bullet2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_add).getVisibility());
        ((ViewGroup) screen.findViewById(R.id.comm_bar)).getChildAt(0).performClick();
        // The first child of the bottom bar acts as done: it sets RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void partOfFamilyCanStillInviteOrGiveUp() throws Exception {
        // The same extras are used for two screens, one for each button.
        Intent extras = new Intent().putExtra("com.miritec.ui.FIRST_NAME", "Kim").putExtra("com.miritec.ui.EMAIL", "kim@example.com")
                .putExtra("com.miritec.ui.ADMIN_FULL_NAME", "Joe Lee").putExtra("com.miritec.ui.ADMIN_FIRST", "Joe");
        PartOfFamilyActivity screen = launch(PartOfFamilyActivity.class, extras);
        assertEquals("Kim is already part of a family.", text(screen, R.id.txt_title));
        // The message is built from ADMIN_FULL_NAME and ADMIN_FIRST.
        assertEquals("Kim is in the family of Joe Lee. Ask Joe to send an invitation to join.", text(screen, R.id.txt_message));
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals(InviteSentActivity.class.getName(), started(screen).getComponent().getClassName());

        PartOfFamilyActivity other = launch(PartOfFamilyActivity.class, extras);
        // Close finishes with result code 110, not one of the standard Activity results.
        other.findViewById(R.id.btn_close).performClick();
        assertEquals(110, shadowOf(other).getResultCode());
    }

    @Test
    public void resendInviteFillsTheMembersAddressAndSendsAgain() throws Exception {
        AddFamilyActivity form = launch(AddFamilyActivity.class, new Intent());
        type(form, R.id.edit_first_name, "Kim");
        type(form, R.id.edit_email, "kim@example.com");
        form.findViewById(R.id.send_invitation_btn).performClick();
        // started() clears the InviteSent intent from the queue, and refreshCircles then picks up
        // the new member.
        started(form);
        refreshCircles();
        FamilyMember kim = null;
        // Keeps the last member whose first name matches; if none matches, kim stays null and the
        // resend screen gets a null member.
        for (FamilyMember member : circle().getFamilyMembers()) {
            kim = "Kim".equals(member.getFirstName()) ? member : kim;
        }

        // The resend screen prefills the email from the member extra.
        ResendInviteActivity screen = launch(ResendInviteActivity.class, new Intent()
                .putExtra("com.miritec.ui.FAMILY_MEMBER", kim).putExtra("com.miritec.ui.FIRST_NAME", "Kim"));
        assertEquals("kim@example.com", text(screen, R.id.edit_email));
        assertEquals("A new invitation will be sent to kim@example.com.", text(screen, R.id.resend_copy));
        // Tapping no-smartphone before add makes the invite-sent screen use the text-message
        // wording in its first title, while INVITE_RESENT marks the send as a resend.
        screen.findViewById(R.id.no_smartphone_btn).performClick();
        screen.findViewById(R.id.btn_add).performClick();

        Intent sent = started(screen);
        assertEquals(InviteSentActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("com.miritec.ui.INVITE_RESENT", false));
        // The screen is built from the started intent itself, so its extras arrive unchanged.
        InviteSentActivity shown = Robolectric.buildActivity(InviteSentActivity.class, sent).setup().get();
        assertEquals("Kim will get a text message to join your family.", text(shown, R.id.txt_title1));
        assertEquals("Kim was invited to your family.", text(shown, R.id.txt_title2));
    }
}
