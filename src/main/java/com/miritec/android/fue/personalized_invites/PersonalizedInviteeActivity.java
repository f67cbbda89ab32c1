/*
 * Shows an invitee a personalized welcome with their name and circle name in bold, their phone
 * number and a password field, then creates their account and joins them to the circle. The intent
 * extras written by start are read once in onCreate. The phone number is normalized with
 * libphonenumber, falling back to the device's own line number and, if neither parses, to the
 * ordinary sign-up flow. Click, editor and text listeners and the task callbacks are helper
 * objects built around this activity; they drive signUp, acceptInvite, showWelcome and hideWelcome
 * through package-visible fields. Once the user is authenticated, onResume picks the next step
 * from state.
 */
package com.miritec.android.fue.personalized_invites;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.first_user_experience.login_screens.CreateAccountTask;
import com.miritec.android.first_user_experience.login_screens.FueIntroActivity;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.fue.personalized_invites.tasks.InviteLookupTask;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.ui.onboarding.OnboardingTask;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.CountryCodeUtils;

import java.util.ArrayList;

/**
 * Splash screen and signup for invitees
 */
public class PersonalizedInviteeActivity extends NewBaseFragmentActivity {
    /**
     * Progress of the invite flow; onResume reads it once the user is authenticated to decide
     * whether to onboard, accept the invite or open the intro.
     */
    enum InviteState {
        DEFAULT, RETRIEVED_CIRCLE, ACCEPTED_INVITE;
    }

    /**
     * start and onCreate both use these same constants as extra keys, so the values written by one
     * are the ones read by the other.
     */
    private static final String EXTRA_NAME = ".PersonalizedInviteeActivity.EXTRA_NAME";
    private static final String EXTRA_PHONE = ".PersonalizedInviteeActivity.EXTRA_PHONE";
    private static final String EXTRA_CIRCLE_NAME =
            ".PersonalizedInviteeActivity.EXTRA_CIRCLE_NAME";
    private static final String EXTRA_SECRET =
            ".PersonalizedInviteeActivity.EXTRA_SECRET";
    private static final String EXTRA_INVITE_ID =
            ".PersonalizedInviteeActivity.EXTRA_INVITE_ID";
    private static final String EXTRA_CIRCLE_ID =
            ".PersonalizedInviteeActivity.EXTRA_CIRCLE_ID";
    private static final String EXTRA_SENDER_ID =
            ".PersonalizedInviteeActivity.EXTRA_SENDER_ID";
    private ViewGroup header;
    private Button continueButton;
    EditText passwordField;
    View contentView;
    private TextView welcomeMessage;
    String inviteeName, phoneNumber;
    private String senderId;
    private String circleId;
    /**
     * Selects the all-set message in showWelcome and is the initial validity given to
     * updateValidation, so at its default of false the continue button starts dimmed.
     */
    boolean allSet;
    private Spannable welcomeText;
    int selectedIndex = -1;
    String inviteId;
    private CreateAccountTask signupTask;
    private TextView notMeText;
    private TextView tosText;
    boolean hasCircle;
    /**
     * Starts at DEFAULT, which makes onResume open the intro once the user is signed in.
     */
    InviteState state = InviteState.DEFAULT;
    /**
     * The invite that onResume onboards when state is RETRIEVED_CIRCLE.
     */
    PendingInvite pendingInvite;
    Button hidePassword;
    private boolean layoutListenerAdded;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    String inviteSecret;
    /**
     * Set in onCreate when either the passed-in or the device number parses; when present, signUp
     * sends its parts instead of the raw string.
     */
    private Phonenumber.PhoneNumber parsedPhone = null;
    private BackgroundTask.BackgroundTaskCallback<User> userCallback;
    private BackgroundTask.BackgroundTaskCallback<Circle> circleCallback;
    BackgroundTask.BackgroundTaskCallback<Void> voidCallback;
    private View.OnClickListener continueClickListener;
    private View.OnClickListener hidePasswordClickListener;
    private View.OnClickListener notMeClickListener;
    TransformationMethod transformationMethod;
    ImageView passwordValidationIcon;
    private TextWatcher passwordWatcher;

    {
        // Each helper receives this activity so it can reach its package-visible fields and
        // methods; creating them here means they already exist when onCreate attaches them to
        // views.
        userCallback = new UserCallback(this);
        circleCallback = new CircleCallback(this);
        voidCallback = new VoidCallback(this);
        continueClickListener = new ContinueClickListener(this);
        hidePasswordClickListener = new HidePasswordClickListener(this);
        notMeClickListener = new NotMeClickListener(this);
        passwordWatcher = new PasswordTextWatcher(this);
    }

    /**
     * Show splash screen with circle invite and sign up or login
     *
     * @param context
     * @param name
     * @param phone
     * @param circleName
     */
    public static void start(Activity context, String name, String phone, String circleName,
                             String secret, String inviteId, String circleId, String senderId) {
        // Every argument travels as a string extra without checks, and onCreate reads each back
        // under the same key.
        Intent intent = new Intent(context, PersonalizedInviteeActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PHONE, phone);
        intent.putExtra(EXTRA_CIRCLE_NAME, circleName);
        intent.putExtra(EXTRA_SECRET, secret);
        intent.putExtra(EXTRA_INVITE_ID, inviteId);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_SENDER_ID, senderId);
        context.startActivity(intent);
    }

    private void createAccountWithPhone(String phoneNumber) {
        // Only when no number was given does it read the SIM line number, which may itself be
        // empty or null.
        if (TextUtils.isEmpty(phoneNumber)) {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                    Context.TELEPHONY_SERVICE);
            phoneNumber = telephonyManager.getLine1Number();
        }

        // A result of -1 means no country code was found, and 1 is used instead.
        int countryCode = CountryCodeUtils.getCountryCode(this);
        if (countryCode == -1) {
            countryCode = 1;
        }

        // Only the invitee's name is set on the result before handing off to the regular sign-up
        // flow.
        FueIntroActivity.LoadingResult result = new FueIntroActivity.LoadingResult();
        result.name = inviteeName;
        FueUtils.startSignUp(this, result, countryCode, phoneNumber, "");
    }

    void updateValidation(boolean valid) {
        // An invalid password leaves the continue button at half opacity and unclickable, and
        // switches the icon from a check to an error mark.
        float alpha = valid ? 1.0f : 0.5f;
        continueButton.setAlpha(alpha);
        continueButton.setClickable(valid);
        passwordValidationIcon.setImageResource(
                valid ? R.drawable.validation_check : R.drawable.validation_error);
    }

    final void signUp() {
        // Taps are ignored while a previous account creation is still running, so repeated presses
        // never start a second task.
        if (signupTask == null || !signupTask.isRunning()) {
            String countryCode;
            String nationalNumber;
            // With a parsed number, country code and national number go separately, e.g. country
            // code 44 with national number 7700900123 sends "44" and "7700900123"; otherwise the
            // unparsed string is sent as the national number with an empty country code.
            if (parsedPhone != null) {
                countryCode = String.valueOf(parsedPhone.getCountryCode());
                nationalNumber = String.valueOf(parsedPhone.getNationalNumber());
            } else {
                countryCode = "";
                nationalNumber = phoneNumber;
            }
            signupTask = new CreateAccountTask(this, userCallback, null, inviteeName, "", "",
                    passwordField.getText().toString(), countryCode, nationalNumber);
            signupTask.execute();
        }
    }

    final void acceptInvite() {
        // Invites already held in app state take precedence; only when there are none is the
        // circle looked up by circleId, with the result going to circleCallback.
        ArrayList<PendingInvite> invites = AppStateManager.getInstance(this).getPendingInvites();
        Analytics.trackEvent("fue-signup-inapp", "invite_flow", "personalized", "circle_id", circleId,
                "sender_id", senderId);
        if (invites == null || invites.isEmpty()) {
            new InviteLookupTask(this, circleId, circleCallback);
        } else {
            // Only the first stored invite is onboarded, and voidCallback receives the outcome.
            new OnboardingTask(this, invites.get(0), voidCallback).execute();
        }
    }

    final void openIntro() {
        FueUtils.startIntro(this);
        // Must follow startIntro, because the transition override applies to the activity start
        // just made.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    final void showWelcome() {
        header.setVisibility(View.VISIBLE);
        tosText.setVisibility(View.VISIBLE);
        notMeText.setVisibility(View.VISIBLE);
        // allSet chooses a plain status string; otherwise the bolded welcome text built in
        // onCreate is put back.
        if (allSet) {
            welcomeMessage.setText(R.string.all_set);
        } else {
            welcomeMessage.setText(welcomeText);
        }
    }

    final void hideWelcome() {
        header.setVisibility(View.GONE);
        tosText.setVisibility(View.GONE);
        notMeText.setVisibility(View.GONE);
    }

    protected void addLayoutListener() {
        // The flag makes repeated calls register only one listener and tells onDestroy whether
        // there is one to remove.
        if (!layoutListenerAdded) {
            contentView =
                    getWindow().getDecorView().findViewById(android.R.id.content);
            layoutListener = new LayoutListener(this);
            contentView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(layoutListener);
            layoutListenerAdded = true;
        }
    }

    @Override
    public int getLayout() {
        return R.layout.personalized_invitee_intro;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String circleName = intent.getStringExtra(EXTRA_CIRCLE_NAME);
        inviteeName = intent.getStringExtra(EXTRA_NAME);
        phoneNumber = intent.getStringExtra(EXTRA_PHONE);
        inviteSecret = intent.getStringExtra(EXTRA_SECRET);
        inviteId = intent.getStringExtra(EXTRA_INVITE_ID);
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        senderId = intent.getStringExtra(EXTRA_SENDER_ID);

        // Special handling for weird numbers that can't be parsed by libphonenumber
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Parsing with a null default region succeeds only for numbers written in international
        // form with a leading plus, so local-format numbers land in the catch.
        try {
            // test if the phone number passed in can be parsed
            parsedPhone = phoneUtil.parse(phoneNumber, null);
            // The formatted number replaces the raw extra and is what the phone field shows.
            phoneNumber = CountryCodeUtils.formatPhoneNumber(parsedPhone);
        } catch (NumberParseException e) {
            // Try to use phone number on device
            TelephonyManager telephonyManager = (TelephonyManager) this.
                    getSystemService(Context.TELEPHONY_SERVICE);
            String deviceNumber = telephonyManager.getLine1Number();
            String countryCode = CountryCodeUtils.getRegionCode(this);
            parsedPhone = CountryCodeUtils.parsePhoneNumber(this, deviceNumber);
            // When the device number fails too, ordinary registration is started, yet onCreate
            // still goes on to build this screen.
            if (parsedPhone != null) {
                phoneNumber = CountryCodeUtils.formatPhoneNumber(parsedPhone);
            } else {
                // can't parse any phone number - just go to normal registration
                createAccountWithPhone(deviceNumber);
            }
        }


        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // onDestroy removes this listener again, using the flag set inside.
        addLayoutListener();

        // The terms string is HTML; LinkMovementMethod makes its links respond to taps.
        CharSequence termsOfService =
                Html.fromHtml(getResources().getString(R.string.yj_tos_signup));
        tosText = (TextView) findViewById(R.id.tos_invitee);
        tosText.setMovementMethod(LinkMovementMethod.getInstance());
        tosText.setText(new SpannableStringBuilder(termsOfService));

        header = (ViewGroup) findViewById(R.id.header_layout);

        TextView textPhone = (TextView) findViewById(R.id.text_phone_number);
        textPhone.setText(phoneNumber);

        notMeText = (TextView) findViewById(R.id.btn_not_me);
        notMeText.setText(String.format(getString(R.string.im_not_name), inviteeName));
        // The resource places inviteeName and circleName into its placeholders; the indexOf
        // searches below find them in the formatted text so they can be bolded.
        String welcomeMessageString =
                getResources().getString(R.string.personal_welcome_header, inviteeName, circleName);

        welcomeMessage = (TextView) findViewById(R.id.welcome_header);
        welcomeMessage.setText(welcomeMessageString, TextView.BufferType.SPANNABLE);

        // Position of the first occurrence of the name; the span below covers exactly its length.
        int start = welcomeMessageString.indexOf(inviteeName);

        // Because the text was set as SPANNABLE, getText returns a Spannable; this same object is
        // kept for showWelcome to restore.
        welcomeText = (Spannable) welcomeMessage.getText();

        welcomeText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                start + inviteeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The circle-name search begins just after the bolded name, so a circle name that also
        // occurs inside the invitee's name is found in its own place; e.g. a name at index 8 with
        // length 5 starts this search at 13.
        start = welcomeMessageString.indexOf(circleName, start + inviteeName.length());

        welcomeText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                start + circleName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        passwordValidationIcon = (ImageView) findViewById(R.id.image_password_validation);
        continueButton = (Button) findViewById(R.id.btn_continue);
        hidePassword = (Button) findViewById(R.id.btn_hide_password);
        passwordField = (EditText) findViewById(R.id.text_password);
        passwordField.setOnEditorActionListener(new EditorActionListener(this));
        continueButton.setOnClickListener(continueClickListener);
        hidePassword.setOnClickListener(hidePasswordClickListener);
        notMeText.setOnClickListener(notMeClickListener);

        // Captured before any listener runs, while the field still has the transformation from the
        // layout.
        transformationMethod = passwordField.getTransformationMethod();
        passwordField.addTextChangedListener(passwordWatcher);

        // With allSet false here, the continue button starts dimmed and unclickable, showing the
        // error icon.
        updateValidation(allSet);

        Analytics.trackEvent("fue-signup-invitee", "circle_id", circleId, "sender_id", senderId);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (layoutListenerAdded) {
            // removeOnGlobalLayoutListener exists from API 16; older releases only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > 15) {
                contentView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(layoutListener);
            } else {
                contentView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a signed-in user moves on; until then the screen stays as it is.
        if (User.isAuthenticated(this)) {
            if (state == InviteState.RETRIEVED_CIRCLE) {
                // A circle already fetched is onboarded directly with the stored invite.
                new OnboardingTask(this, pendingInvite, voidCallback).execute();
            } else if (state == InviteState.ACCEPTED_INVITE) {
                // An accepted invite goes back through acceptInvite, which reads the current
                // pending invites again.
                acceptInvite();
            } else {
                openIntro();
            }
        }
    }
}
