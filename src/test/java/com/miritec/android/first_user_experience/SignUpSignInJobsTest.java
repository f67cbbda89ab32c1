/*
 * Robolectric tests that walk the sign-up and sign-in screens in order against the in-process
 * backend. The helper next waits for each screen to start the following one and builds that screen
 * from the started intent, so a test follows the flow as a user would; intents without a component
 * are skipped. annWithCircle prepares an existing, signed-out account with a phone number and a
 * circle for the sign-in tests. Error paths are checked through toasts, dialogs, field contents,
 * the logged-in state and the lack of a further named screen.
 */
package com.miritec.android.first_user_experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritec.android.testing.TestApp.text;
import static com.miritec.android.testing.TestApp.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.login_screens.CreateAccountEmailActivity;
import com.miritec.android.first_user_experience.login_screens.CreateAccountPasswordActivity;
import com.miritec.android.first_user_experience.login_screens.CreateAccountPhoneActivity;
import com.miritec.android.first_user_experience.login_screens.CreateAccountProfileActivity;
import com.miritec.android.first_user_experience.login_screens.SignInPasswordActivity;
import com.miritec.android.first_user_experience.login_screens.UserProfileData;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.first_user_experience.ui.OnboardingSmsConfirmationActivity;
import com.miritec.android.invite.circle_codes.CircleCodeValidateActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ui.CodeInputView;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.views.PhoneEntryFlagView;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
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

/** Sign-up and sign-in from the intro, the SMS confirmation of a number, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignUpSignInJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        Features.initialize(app, new JSONObject());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Waits for the screen the activity starts and starts it as Android would (system screens aside). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity activity) throws Exception {
        // A one-element array carries the found intent out of the lambda.
        Intent[] started = new Intent[1];
        TestApp.waitFor(() -> {
            Intent intent;
            // Each poll drains the started-activity queue until a named screen turns up. Intents
            // without a component, such as those for system screens, leave the slot null, so the
            // loop moves on to the next one.
            while (started[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                started[0] = intent.getComponent() != null ? intent : null;
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        // The class is loaded by the component's name. The cast to T is unchecked, so a caller
        // expecting another screen fails with a ClassCastException at its assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the new screen through create, start and resume with the started intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Ann, with the phone 201-555-0123 and a circle "Family", signed out. */
    private void annWithCircle() throws Exception {
        // Sign-up leaves the user signed in, so the phone update and the circle below are made as
        // that user.
        backend.signUp("Ann", "ann@example.com", "secret1");
        Map<String, String> phone = new HashMap<>();
        // The national number and the country code are stored as separate fields.
        phone.put("phone", "2015550123");
        phone.put("countryCode", "1");
        Life360Platform.getInterface(app).updateUser(phone).execute();
        backend.createCircle("Family");
        // Clearing the token signs the user out on the device, while the account, its phone and
        // its circle stay on the server.
        SettingsPrefs.clearAuthToken(app);
    }

    /** The intro's "Log in": the phone screen in sign-in mode. */
    private CreateAccountPhoneActivity logIn() throws Exception {
        FueIntroCarouselActivity intro = Robolectric.buildActivity(FueIntroCarouselActivity.class).setup().get();
        intro.findViewById(R.id.login_text).performClick();
        CreateAccountPhoneActivity phone = next(intro);
        // In sign-in mode the phone screen's title reads sign in.
        assertEquals(app.getString(R.string.sign_in), phone.getTitle().toString());
        return phone;
    }

    /** Ann's number entered on the sign-in phone screen: the password screen. */
    private SignInPasswordActivity phoneSignIn() throws Exception {
        CreateAccountPhoneActivity phone = logIn();
        ((PhoneEntryFlagView) phone.findViewById(R.id.phone_entry_view)).setNationalNumber("2015550123");
        phone.findViewById(R.id.btn_continue).performClick();
        // For a registered number, the phone screen moves on to the password screen.
        return next(phone);
    }

    @Test
    public void signUpGoesFromTheIntroThroughPhonePasswordEmailAndProfileToTheCircleOnboarding() throws Exception {
        FueIntroCarouselActivity intro = Robolectric.buildActivity(FueIntroCarouselActivity.class).setup().get();
        // Get started opens the phone screen in sign-up mode, and the flow then runs through
        // phone, password, e-mail and profile.
        intro.findViewById(R.id.next_button).performClick();

        CreateAccountPhoneActivity phone = next(intro);
        ((PhoneEntryFlagView) phone.findViewById(R.id.phone_entry_view)).setNationalNumber("2015550123");
        phone.findViewById(R.id.btn_continue).performClick();

        CreateAccountPasswordActivity password = next(phone);
        type(password, R.id.password_edit_text, "secret1");
        password.findViewById(R.id.btn_continue).performClick();

        CreateAccountEmailActivity email = next(password);
        // The subheader is the recovery text, preceded by a fixed symbol and a space.
        assertEquals("\uD83D\uDD12 " + app.getString(R.string.add_your_email_to_recover_password), text(email, R.id.subheader_text));
        type(email, R.id.email_edit_text, "ann@example.com");
        email.findViewById(R.id.btn_continue).performClick();

        CreateAccountProfileActivity profile = next(email);
        type(profile, R.id.name_edit_text, "Ann Lee");
        profile.findViewById(R.id.btn_save).performClick();
        // No photo: the screen asks once; Skip creates the account without one.
        AlertDialog noPhoto = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.youre_missing_a_photo), shadowOf(noPhoto).getTitle().toString());
        // The negative button is Skip, which goes on to create the account without a photo.
        noPhoto.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Creating the account leads to the circle code screen, by which time the user is already
        // signed in.
        CircleCodeValidateActivity circle = next(profile);
        assertTrue(SettingsPrefs.isLoggedIn(app));
        Map<String, String> query = new HashMap<>();
        query.put("email", "ann@example.com");
        // The server lookup by e-mail shows the stored account. The full name typed as Ann Lee
        // lands as first name Ann, next to the national number typed on the phone screen.
        JSONObject ann = new JSONObject(Life360Platform.getInterface(app).lookupUser(query).execute().body().string());
        assertEquals("Ann", ann.getString("firstName"));
        assertEquals("2015550123", ann.getString("phone"));
        assertEquals(app.getString(R.string.your_circle), circle.getTitle().toString());
        // A new user with no circle sees the option to create one.
        assertTrue(circle.findViewById(R.id.create_new_circle_layout).isShown());
    }

    @Test
    public void logInWithPhoneAndPasswordOpensTheMainMapWithTheUsersCircles() throws Exception {
        annWithCircle();
        SignInPasswordActivity password = phoneSignIn();
        // For a registered number, the password screen greets the account's first name.
        assertEquals(app.getString(R.string.welcome_back_user, "Ann"), text(password, R.id.welcome_text));
        type(password, R.id.password_edit_text, "secret1");
        password.findViewById(R.id.btn_continue).performClick();

        MainMapActivity map = next(password);
        assertTrue(SettingsPrefs.isLoggedIn(app));
        // Signing in loads the user's circles, and the only circle, Family, becomes active.
        assertEquals("Family", CircleManager.getInstance(app).getActiveCircle().getName());
        assertTrue(map != null);
    }

    @Test
    public void logInWithEmailGoesThroughTheEmailScreen() throws Exception {
        annWithCircle();
        CreateAccountPhoneActivity phone = logIn();
        // The e-mail link on the sign-in phone screen leads to the e-mail screen, also in sign-in
        // mode.
        phone.findViewById(R.id.sign_in_email_txt).performClick();
        CreateAccountEmailActivity email = next(phone);
        assertEquals(app.getString(R.string.sign_in), email.getTitle().toString());
        type(email, R.id.email_edit_text, "ann@example.com");
        email.findViewById(R.id.btn_continue).performClick();

        SignInPasswordActivity password = next(email);
        // Reached by e-mail, the password screen shows no welcome line.
        assertFalse(password.findViewById(R.id.welcome_text).isShown());
        type(password, R.id.password_edit_text, "secret1");
        password.findViewById(R.id.btn_continue).performClick();
        assertEquals(MainMapActivity.class, next(password).getClass());
    }

    @Test
    public void wrongPasswordGivesTheCodesMessageAndKeepsTheUserSignedOut() throws Exception {
        annWithCircle();
        SignInPasswordActivity password = phoneSignIn();
        type(password, R.id.password_edit_text, "wrong-one");
        password.findViewById(R.id.btn_continue).performClick();

        // The toast appears only after the server answers, so the test waits for it.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.invalid_login_password_message), ShadowToast.getTextOfLatestToast());
        assertFalse(SettingsPrefs.isLoggedIn(app));
        // No screen follows; the phone screen's permission request may still arrive.
        Intent started;
        // Any intent still queued must be an implicit one, with no component; a named screen would
        // mean the flow had moved on.
        while ((started = shadowOf(password).getNextStartedActivity()) != null) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void newAccountAfterARefusedEmailSignInKeepsTheEnteredEmail() throws Exception {
        annWithCircle();
        CreateAccountPhoneActivity phone = logIn();
        phone.findViewById(R.id.sign_in_email_txt).performClick();
        CreateAccountEmailActivity email = next(phone);
        type(email, R.id.email_edit_text, "ann@example.com");
        email.findViewById(R.id.btn_continue).performClick();
        SignInPasswordActivity password = next(email);
        type(password, R.id.password_edit_text, "wrong-one");
        password.findViewById(R.id.btn_continue).performClick();

        // The e-mail and password are refused: the dialog offers a new account.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // This path shows the support library's dialog, so the wait checks for that type rather
        // than the framework AlertDialog.
        android.support.v7.app.AlertDialog refused = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.invalid_email_and_password_message),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The negative button opens sign-up on the e-mail screen, prefilled with the refused
        // address, and the user stays signed out.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        CreateAccountEmailActivity signUp = next(password);
        assertEquals("ann@example.com", text(signUp, R.id.email_edit_text));
        assertFalse(SettingsPrefs.isLoggedIn(app));
    }

    @Test
    public void signUpWithATakenNumberGoesToSignInWithIt() throws Exception {
        annWithCircle();
        FueIntroCarouselActivity intro = Robolectric.buildActivity(FueIntroCarouselActivity.class).setup().get();
        intro.findViewById(R.id.next_button).performClick();
        CreateAccountPhoneActivity phone = next(intro);
        ((PhoneEntryFlagView) phone.findViewById(R.id.phone_entry_view)).setNationalNumber("2015550123");
        phone.findViewById(R.id.btn_continue).performClick();

        // A number already taken during sign-up switches to the sign-in password screen, with a
        // toast and a greeting for the account's owner.
        SignInPasswordActivity password = next(phone);
        assertEquals(app.getString(R.string.phone_number_already_in_use), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.welcome_back_user, "Ann"), text(password, R.id.welcome_text));
    }

    @Test
    public void emailInUseSendsTheUserBackToTheEmailStep() throws Exception {
        annWithCircle();
        // Profile data with e-mail, password and name already set, built by copying an empty
        // profile and then adding the three values.
        Intent intent = new Intent(app, CreateAccountProfileActivity.class).putExtra(CreateAccountProfileActivity.EXTRA_USER_PROFILE_DATA,
                UserProfileData.copyOf(
                        new UserProfileData.Builder().build())
                        .withEmail("ann@example.com").withPassword("secret2").withName("Bob").build());
        CreateAccountProfileActivity profile = Robolectric.buildActivity(CreateAccountProfileActivity.class, intent).setup().get();

        // A prefilled name: the account is asked for at once.
        CreateAccountEmailActivity email = next(profile);
        // The taken e-mail is refused, and the flow returns to the e-mail step with the address
        // kept in the field.
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", text(email, R.id.email_edit_text));
        assertFalse(SettingsPrefs.isLoggedIn(app));
    }

    @Test
    public void emptyPasswordGetsTheCodesAnswer() {
        Intent intent = new Intent(app, CreateAccountPasswordActivity.class).putExtra("CreateAccountPasswordActivity.EXTRA_USER_PROFILE_DATA",
                new UserProfileData.Builder().build());
        CreateAccountPasswordActivity password = Robolectric.buildActivity(CreateAccountPasswordActivity.class, intent).setup().get();
        // With an empty password the continue button is not clickable. performClick still runs its
        // listener, which shows the prompt and starts nothing.
        assertFalse(password.findViewById(R.id.btn_continue).isClickable());

        password.findViewById(R.id.btn_continue).performClick();
        assertEquals(app.getString(R.string.enter_your_password), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(password).getNextStartedActivity());

        // Without the flow's data the screen cannot work: it says so and closes.
        CreateAccountPasswordActivity bare = Robolectric.buildActivity(CreateAccountPasswordActivity.class).setup().get();
        // A password screen built without the profile extra finishes during setup and shows the
        // generic error.
        assertTrue(bare.isFinishing());
        assertEquals(app.getString(R.string.generic_processing_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsConfirmationChecksTheCodeSentToTheNumber() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        Activity confirm = Robolectric.buildActivity(OnboardingSmsConfirmationActivity.class,
                OnboardingSmsConfirmationActivity.createIntent(app, "2015550123", 1)).setup().get();
        // The backend records the last SMS code it sent. The screen asks for one when it is
        // created, so the test waits until a code exists.
        TestApp.waitFor(() -> backend.server.lastSmsCode() != null);
        // The sent-to line shows the country code with a plus sign, then a space, then the
        // national number.
        assertEquals(app.getString(R.string.sms_code_sent_to, "+1 2015550123"), text(confirm, R.id.sms_sent_text));
        CodeInputView code = confirm.findViewById(R.id.sms_code_input_view);

        // Builds a wrong code by picking whichever of two fixed codes differs from the one that
        // was sent.
        code.setCode("0000".equals(backend.server.lastSmsCode()) ? "1111" : "0000");
        confirm.findViewById(R.id.submit_button).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The code is wrong", ShadowToast.getTextOfLatestToast());

        // The code actually sent is accepted: the screen finishes with RESULT_OK, and the server's
        // account now holds the number.
        code.setCode(backend.server.lastSmsCode());
        confirm.findViewById(R.id.submit_button).performClick();
        TestApp.waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        Map<String, String> query = new HashMap<>();
        query.put("email", "ann@example.com");
        assertEquals("2015550123", new JSONObject(Life360Platform.getInterface(app).lookupUser(query).execute().body().string()).getString("phone"));
    }
}
