/*
 * Collects a phone number for the first-run flow, either to create an account or to sign in, and
 * passes it to an AccountCreationPresenter that answers through presenterCallbacks and
 * facebookCallbacks. Four static launchers set Intent extras that onCreate reads before anything
 * else, fixing sign-in mode and whether the Facebook layout is used. The field is prefilled from
 * the profile data, then from the loading result, and otherwise from the device number after a
 * READ_PHONE_STATE request. The continue button and the next arrow both go through
 * submitPhoneNumber. The presenter's verdict then opens the password, email, sign-in or Facebook
 * screen, and the current entry is copied into the presenter before each hand-off.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.ProgressAnimation;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.views.PhoneEntryFlagView;
import com.miritec.utils360.DeviceIdUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.util.Locale;
import java.util.Set;

public class CreateAccountPhoneActivity extends NewBaseFragmentActivity implements PhoneEntryFlagView.OnNumberChangedListener {
    /**
     * Request code shared by both READ_PHONE_STATE requests, in onCreate and in the focus
     * listener, so onRequestPermissionsResult handles both the same way.
     */
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 187;
    /**
     * Intent extra keys, written by the static launchers and read back in onCreate.
     */
    private static final String EXTRA_LOADING_RESULT = "FueIntroActivity.EXTRA_LOADING_RESULT";
    private static final String EXTRA_USER_PROFILE_DATA = "CreateAccountPhoneActivity.EXTRA_USER_PROFILE_DATA";
    private static final String EXTRA_SIGN_IN = "CreateAccountPhoneActivity.EXTRA_SIGN_IN";
    private static final String EXTRA_SHOW_FACEBOOK_LOGIN = "CreateAccountPhoneActivity.EXTRA_SHOW_FACEBOOK_LOGIN";

    /**
     * Assigned only in onCreate, and only when profile data arrived; they stay null if the
     * activity finishes at once.
     */
    protected PhoneEntryFlagView phoneEntryView;
    protected Button continueButton;
    protected AccountCreationPresenter presenter;

    private ProgressBar progressBar;
    /**
     * May be null; it is passed on unchanged to each following screen.
     */
    private FueIntroActivity.LoadingResult loadingResult;
    private boolean signInMode;
    private boolean showFacebookLogin;
    /**
     * Receives the presenter's verdict on a submitted number. Before navigating, most branches
     * copy the view's current number and country into the presenter, so the next screen gets what
     * is on screen.
     */
    protected AccountCreationPresenter.AccountCreationCallbacks presenterCallbacks = new AccountCreationPresenter.AccountCreationCallbacks() {

        @Override
        public void onPhoneNumberNotFound() {
            String rawEntry = phoneEntryView.getNationalNumber();
            int countryCode = phoneEntryView.getCountryCode();
            presenter.setPhoneNumber(rawEntry, countryCode);
            // The not-found toast appears only in sign-in mode; in both modes the user goes on to
            // create a password.
            if (signInMode) {
                Toast.makeText(CreateAccountPhoneActivity.this, R.string.number_not_found_create_account, Toast.LENGTH_SHORT).show();
            }
            CreateAccountPasswordActivity.launch(CreateAccountPhoneActivity.this, loadingResult, presenter.getUserProfileData());
        }

        @Override
        public void onPhoneNumberAccepted() {
            presenter.setPhoneNumber(phoneEntryView.getNationalNumber(), phoneEntryView.getCountryCode());
            // A Facebook token in the profile data means the user came through Facebook, so that
            // login continues instead of the email step.
            if (!TextUtils.isEmpty(presenter.getUserProfileData().getFacebookToken())) {
                presenter.startFacebookLogin(CreateAccountPhoneActivity.this);
            } else {
                CreateAccountEmailActivity.launchSignUp(CreateAccountPhoneActivity.this, loadingResult, presenter.getUserProfileData());
            }
        }

        @Override
        public void onLoginStateReset() {
            clearLoginState();
        }

        @Override
        public void onError(String errorMessage) {
            Toast.makeText(CreateAccountPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestFailed(String errorMessage) {
            Toast.makeText(CreateAccountPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFacebookAccountExists() {
            // The number is stored first, so either dialog choice has it in the profile data.
            presenter.setPhoneNumber(phoneEntryView.getNationalNumber(), phoneEntryView.getCountryCode());
            showExistingAccountDialog();
        }

        @Override
        public void onPhoneNumberInUse() {
            // In create mode the user is told the number is taken; in both modes the flow goes to
            // password sign-in with that phone.
            if (!signInMode) {
                Toast.makeText(CreateAccountPhoneActivity.this, R.string.phone_number_already_in_use, Toast.LENGTH_SHORT).show();
            }
            SignInPasswordActivity.startWithPhone(CreateAccountPhoneActivity.this, presenter.getUserProfileData());
        }
    };

    /**
     * Handed to the presenter with presenterCallbacks. Granted permissions continue the login, and
     * a successful login signs in with Facebook.
     */
    protected FacebookHelper.FacebookLoginCallback facebookCallbacks = new FacebookHelper.FacebookLoginCallback() {

        @Override
        public void onPermissionsGranted(Set<String> permissions) {
            presenter.continueFacebookLogin();
        }

        @Override
        public void onPermissionsDenied(Set<String> permissions) {
            Toast.makeText(CreateAccountPhoneActivity.this, R.string.facebook_permissions_not_provided, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProcessingError() {
            Toast.makeText(CreateAccountPhoneActivity.this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFacebookError(String errorMessage) {
            Toast.makeText(CreateAccountPhoneActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginSuccess(FacebookHelper.FacebookUser user) {
            presenter.signInWithFacebook(CreateAccountPhoneActivity.this);
        }

        @Override
        public void onAccountError(String errorMessage) {
            Toast.makeText(CreateAccountPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSignInSucceeded() {
            // The action string is the package name plus a fixed suffix, so only receivers
            // registered for this app's action get the broadcast.
            Intent intent = new Intent(getPackageName() + ".sap.LOGED_IN_SUCCEEDED");
            sendBroadcast(intent);

            // The main map starts only when isRezumed() is true; otherwise only the broadcast goes
            // out.
            if (isRezumed()) {
                MainMapActivity.startMainMap(CreateAccountPhoneActivity.this);
            }
        }

        @Override
        public void onSignInError(String errorMessage) {
            // A null or empty message falls back to the generic server_fail text, so the toast is
            // never blank.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = getResources().getString(R.string.server_fail);
            }
            Toast.makeText(CreateAccountPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNoAccountFound(FacebookHelper.FacebookUser user) {
            // Logs the name, and the picture or "No picture" when it is null.
            Logger.debug(CreateAccountPhoneActivity.class.getSimpleName(),
                    String.format("Sign in with facebook success, no account exists. %s %s", user.getName(),
                            user.getPicture() != null ? user.getPicture().toString() : "No picture"));

            // The sign-up screen gets the current SDK access token, which login has just produced.
            FueUtils.launchFacebookSignUp(CreateAccountPhoneActivity.this, loadingResult, AccessToken.getCurrentAccessToken().getToken(), user);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    };

    /**
     * All four launchers return silently on a null activity or null profile data. They differ only
     * in flags: this one sets none, so the screen opens as plain account creation.
     */
    public static void launchCreateAccount(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData) {
        if (activity == null || userProfileData == null) {
            return;
        }
        Intent intent = new Intent(activity, CreateAccountPhoneActivity.class);
        intent.putExtra(EXTRA_LOADING_RESULT, loadingResult);
        intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Sets only the Facebook flag; isFacebookFlow also requires FueUtils.isFacebookLoginEnabled.
     */
    public static void launchWithFacebookLogin(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData) {
        if (activity == null || userProfileData == null) {
            return;
        }
        Intent intent = new Intent(activity, CreateAccountPhoneActivity.class);
        intent.putExtra(EXTRA_LOADING_RESULT, loadingResult);
        intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
        intent.putExtra(EXTRA_SHOW_FACEBOOK_LOGIN, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Sets only sign-in mode, which keeps the phone layout and shows the email sign-in link.
     */
    public static void launchSignIn(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData) {
        if (activity == null || userProfileData == null) {
            return;
        }
        Intent intent = new Intent(activity, CreateAccountPhoneActivity.class);
        intent.putExtra(EXTRA_LOADING_RESULT, loadingResult);
        intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
        intent.putExtra(EXTRA_SIGN_IN, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Sets both flags, which gives the Facebook sign-in variant of the screen.
     */
    public static void launchSignInWithFacebook(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData) {
        if (activity == null || userProfileData == null) {
            return;
        }
        Intent intent = new Intent(activity, CreateAccountPhoneActivity.class);
        intent.putExtra(EXTRA_LOADING_RESULT, loadingResult);
        intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
        intent.putExtra(EXTRA_SIGN_IN, true);
        intent.putExtra(EXTRA_SHOW_FACEBOOK_LOGIN, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public int getLayout() {
        // Reads showFacebookLogin, so the flag must be set before anything calls getLayout;
        // onCreate sets it before super.onCreate.
        return isFacebookFlow() ? R.layout.fue_create_account_phone_fb : R.layout.fue_create_account_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UserProfileData userProfileData = null;
        // Extras are read before super.onCreate so the flags and layout choice are known first.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loadingResult = extras.getParcelable(EXTRA_LOADING_RESULT);
            userProfileData = extras.getParcelable(EXTRA_USER_PROFILE_DATA);
            signInMode = extras.getBoolean(EXTRA_SIGN_IN, false);
            showFacebookLogin = extras.getBoolean(EXTRA_SHOW_FACEBOOK_LOGIN, false);
        }
        // Without profile data there is nothing to edit, so a toast is shown and the activity
        // finishes without building the screen.
        if (userProfileData == null) {
            Toast.makeText(this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            super.onCreate(savedInstanceState);

            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                supportActionBar.setElevation(0f);
            }

            // The presenter gets both callback objects; start() runs before any view lookup.
            presenter = new AccountCreationPresenter(this, signInMode, userProfileData, presenterCallbacks, facebookCallbacks);
            presenter.start();

            if (isFacebookFlow()) {
                // The Facebook button exists only in the Facebook layout, so it is looked up only
                // in that flow.
                Button facebookButton = (Button) findViewById(R.id.facebook_button);
                facebookButton.setOnClickListener(facebookButtonListener);
                setTitle(R.string.welcome);
            }

            phoneEntryView = (PhoneEntryFlagView) findViewById(R.id.phone_entry_view);

            continueButton = (Button) findViewById(R.id.btn_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitPhoneNumber();
                }
            });
            // The arrow and the continue button both submit.
            phoneEntryView.setNextArrowListener(nextArrowListener);

            TextView tos = (TextView) findViewById(R.id.tos_on_submit);
            String tosHtml = getResources().getString(R.string.tos_split_screen_account_create);
            // LinkMovementMethod makes links in the HTML terms text clickable.
            tos.setMovementMethod(LinkMovementMethod.getInstance());
            tos.setText(new SpannableStringBuilder(Html.fromHtml(tosHtml)));

            // Prefill order: profile data, then loading result, each used only with a non-empty
            // number and a non-zero country code. Otherwise the phone flow asks for
            // READ_PHONE_STATE, and the Facebook flow prefills only if CALL_PHONE is already
            // granted.
            String prefillNumber = userProfileData.getPhoneNumber();
            int prefillCountryCode = userProfileData.getCountryCode();
            if (!TextUtils.isEmpty(prefillNumber) && prefillCountryCode != 0) {
                phoneEntryView.setCountryCode(prefillCountryCode);
                phoneEntryView.setNationalNumber(prefillNumber);
            } else if (loadingResult != null && !TextUtils.isEmpty(loadingResult.nationalNumber) && loadingResult.countryCode != 0) {
                // take a look if the initial loading had useful info
                phoneEntryView.setCountryCode(loadingResult.countryCode);
                phoneEntryView.setNationalNumber(loadingResult.nationalNumber);
            } else if (!isFacebookFlow()) {
                String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                // When this returns false, prefill runs now; otherwise onRequestPermissionsResult
                // does it once the user answers.
                if (!BatteryUtils.requestPermissionsIfNeeded(this, permissions, PERMISSION_REQUEST_READ_PHONE_STATE)) {
                    prefillPhoneNumber();
                }
            } else if (FueUtils.isFacebookLoginEnabled(this) &&
                       ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                prefillPhoneNumber();
            }

            progressBar = (ProgressBar) findViewById(R.id.progress_bar);

            // Three variants: phone sign-in hides the terms and offers email sign-in; Facebook
            // sign-in swaps the title and offers email login; creation sets the progress bar.
            if (signInMode && !isFacebookFlow()) {
                tos.setVisibility(View.GONE);

                View signInEmailButton = findViewById(R.id.sign_in_email_txt);
                setTitle(R.string.sign_in);
                signInEmailButton.setVisibility(View.VISIBLE);
                signInEmailButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.track("fue-login-switch-email");
                        CreateAccountEmailActivity.launchSignIn(CreateAccountPhoneActivity.this, loadingResult, presenter.getUserProfileData());
                    }
                });
                Analytics.track("fue-login", "entry", "phone");

            } else if (signInMode && isFacebookFlow()) {
                setTitle(R.string.welcome_back_fb);

                // Email login button of the Facebook layout; it opens the same email sign-in as
                // the phone layout.
                final Button offlineSignIntxt = (Button) findViewById(R.id.log_in_email);
                offlineSignIntxt.setVisibility(View.VISIBLE);

                View dontPostText = findViewById(R.id.dont_post_fb);
                dontPostText.setVisibility(View.GONE);

                offlineSignIntxt.setVisibility(View.VISIBLE);
                offlineSignIntxt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.track("fue-login-switch-email");
                        CreateAccountEmailActivity.launchSignIn(CreateAccountPhoneActivity.this, loadingResult, presenter.getUserProfileData());
                    }
                });
                Analytics.track("fue-login", "entry", "phone");

            } else {
                // Starting at the previous step's progress lets onWindowFocusChanged animate up to
                // this step's value.
                progressBar.setProgress(FueUtils.getPreviousProgress(getClass()));
                if (FueUtils.isFacebookLoginEnabled(this)) {
                    Analytics.track("registration-account-creation-flow", "captured-info", Analytics.AnalyticsSource.PHONE.getValue());
                } else {
                    Analytics.track("fue-phone-screen");
                }
            }

            // Registered after prefill, so numbers set above raise no event; the final
            // updateContinueButton covers them.
            phoneEntryView.setOnNumberChangedListener(this);
            phoneEntryView.setActivity(this);

            if (isFacebookFlow()) {
                // The Facebook flow starts with the keyboard hidden and no field focused. The
                // focus listener asks for the phone permission when the user taps in.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                phoneEntryView.clearPhoneFieldFocus();
                phoneEntryView.setPhoneFieldFocusListener(phoneFocusListener);

                // swap the continue button in while the soft keyboard is shown
                KeyboardVisibilityEventListener listener = new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible) {
                        // While the keyboard shows, the arrow and the button layout give way to
                        // the continue button; when it hides, this reverses and focus is cleared.
                        if (visible) {
                            phoneEntryView.setNextArrowVisibility(false);
                            findViewById(R.id.button_layout).setVisibility(View.GONE);
                            findViewById(R.id.btn_continue).setVisibility(View.VISIBLE);
                        } else {
                            phoneEntryView.setNextArrowVisibility(true);
                            phoneEntryView.clearPhoneFieldFocus();
                            findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_continue).setVisibility(View.GONE);
                        }
                    }
                };

                KeyboardVisibilityEvent.setEventListener(this, listener);
            }

            // Sets the button state for whatever number the prefill left in the field.
            updateContinueButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is null when onCreate finished early, hence the check.
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Animates from the previous step's progress up to this step's value on focus gain,
        // outside sign-in mode, and only when the bar does not already show that value.
        final int currentLogicalProgress = FueUtils.getProgress(this.getClass());

        if (hasFocus && currentLogicalProgress != progressBar.getProgress() && !signInMode) {
            ProgressAnimation pa = new ProgressAnimation(progressBar, FueUtils.getPreviousProgress(this.getClass()), currentLogicalProgress);
            progressBar.startAnimation(pa);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_READ_PHONE_STATE) {
            // An empty result or a denial falls back to the default locale's country; a grant
            // prefills from the device.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prefillPhoneNumber();
            } else {
                applyDeviceCountry();
            }
            // The Facebook flow's request comes from tapping the field, so the keyboard is shown
            // after the answer.
            if (isFacebookFlow()) {
                phoneEntryView.showSoftKeyboard();
            }
        }
    }

    private boolean isFacebookFlow() {
        // Both the launch extra and the feature check must hold.
        return showFacebookLogin && FueUtils.isFacebookLoginEnabled(this);
    }

    private void applyDeviceCountry() {
        // ISO region code of the default locale, such as "GB", used to set up the country picker.
        final String countryCode = Locale.getDefault().getCountry();
        phoneEntryView.setupCountryLayout(countryCode);
    }

    private void prefillPhoneNumber() {
        String deviceNumber = DeviceIdUtils.getPhoneNumber(this);
        int countryCode = CountryCodeUtils.getCountryCode(this);

        // A -1 from CountryCodeUtils is replaced by 1, so neither the presenter nor the view gets
        // -1.
        if (countryCode == -1) {
            countryCode = 1;
        }

        // Presenter and view both get the device number, so a submit without edits sends the same
        // value.
        presenter.setPhoneNumber(deviceNumber, countryCode);
        phoneEntryView.setCountryCode(countryCode);
        phoneEntryView.setNationalNumber(deviceNumber);

        // In the Facebook flow, onRequestPermissionsResult shows the keyboard instead.
        if (!isFacebookFlow()) {
            phoneEntryView.showSoftKeyboard();
        }
    }

    private void submitPhoneNumber() {
        String rawEntry = phoneEntryView.getNationalNumber();
        int countryCode = phoneEntryView.getCountryCode();

        // Records whether the chosen country differs from the profile data's country; the
        // comparison is made before presenter.setPhoneNumber is called.
        Analytics.track("fue-phone-screen-action", "country_changed",
                presenter.getUserProfileData().getCountryCode() != countryCode);
        presenter.setPhoneNumber(phoneEntryView.getNationalNumber(), phoneEntryView.getCountryCode());
        // The presenter answers through one of the presenterCallbacks methods.
        presenter.submitPhoneNumber(CreateAccountPhoneActivity.this, rawEntry, countryCode);
    }

    @Override
    public void onNumberChanged(boolean countrySpans, int country, String nationalMumber) {
        updateContinueButton();
    }

    private void updateContinueButton() {
        // An invalid number gives a grey, non-clickable button; a valid one gives the primary
        // colour and a clickable button.
        final boolean validPhoneNumber = phoneEntryView.isPhoneNumberValid();
        final int buttonColor = validPhoneNumber ?
                R.color.grape_primary :
                R.color.neutral_200;

        continueButton.setBackgroundColor(getResources().getColor(buttonColor));
        continueButton.setClickable(validPhoneNumber);
    }

    private View.OnClickListener facebookButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.startFacebookLogin(CreateAccountPhoneActivity.this);
        }
    };

    /**
     * Runs on every focus gain of the phone field; the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private View.OnFocusChangeListener phoneFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                BatteryUtils.requestPermissionsIfNeeded(CreateAccountPhoneActivity.this, permissions, PERMISSION_REQUEST_READ_PHONE_STATE);
            }
        }
    };

    private View.OnClickListener nextArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPhoneNumber();
        }
    };

    /**
     * Declining goes to phone and password sign-in with the stored number; OK signs in with
     * Facebook.
     */
    private void showExistingAccountDialog() {
        new AlertDialog.Builder(CreateAccountPhoneActivity.this)
                .setTitle(R.string.facebook_existing_account_title)
                .setMessage(R.string.facebook_invalid_password_message)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignInPasswordActivity.startWithPhone(CreateAccountPhoneActivity.this, presenter.getUserProfileData());
                    }
                })
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.signInWithFacebook(CreateAccountPhoneActivity.this);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Facebook request codes, and only in the Facebook flow, go to the presenter.
        if (isFacebookFlow() && FacebookSdk.isFacebookRequestCode(requestCode)) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void clearLoginState() {
        // Flow data is cleared first; the tracker user is then set and flushed.
        FueUtils.clearFlowData(this);
        AppboyTracker.setUser(this);
        AppboyTracker.flush(this);
    }

}
