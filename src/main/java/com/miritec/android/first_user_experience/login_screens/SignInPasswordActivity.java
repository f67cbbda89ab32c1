/*
 * Collects the password for an existing account, identified by email or by phone number, and signs
 * the user in. The profile handed over by the two static starters decides which identifier is sent
 * and whether a Facebook token goes with it. Continue runs a background login task, and its
 * callback either passes the result on or turns the error into a dialog or toast. With Facebook
 * login enabled, Facebook results arrive through onActivityResult, trigger a profile request and
 * then a separate sign-in task that opens the main map. Both success paths send the same
 * broadcast, and navigation and error messages happen only while resumed.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belroria.android.c.R;
import com.miritec.android.first_user_experience.account.ClaimPhoneActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ErrorType;

import java.util.Arrays;

public class SignInPasswordActivity extends NewBaseFragmentActivity {
    /**
     * Boolean extra key: true selects the email identifier, false selects the phone number and
     * country code.
     */
    private static final String EXTRA_IS_EMAIL = "SignInPasswordActivity.EXTRA_IS_EMAIL";
    /**
     * Request code for the claim-phone screen, matched in onActivityResult to tell its result
     * apart from Facebook SDK results.
     */
    private static final int REQUEST_CODE_CLAIM_PHONE = 58;

    @BindView(R.id.password_edit_text)
    EditText passwordEditText;
    @BindView(R.id.password_hide_image)
    ImageView passwordShowImage;
    @BindView(R.id.btn_continue)
    Button continueButton;
    @BindView(R.id.subheader_text)
    TextView forgotPasswordText;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.welcome_text)
    TextView welcomeText;
    @BindView(R.id.not_you_text)
    TextView notYouText;

    /**
     * Profile of the account being signed into, read from the intent extras; onCreate finishes the
     * activity when it is missing, so every handler can use it without a null check.
     */
    private UserProfileData userProfile;
    /**
     * Transformation the layout gave the password field, kept so the show/hide toggle can restore
     * masking after onCreate clears it.
     */
    private PasswordTransformationMethod originalTransformation;
    private boolean isEmailLogin;

    /**
     * Created only when Facebook login is enabled and the intent carried extras; it routes
     * Facebook activity results to facebookLoginCallback.
     */
    private CallbackManager callbackManager;

    /**
     * Current login task, kept so onContinue can ignore taps while one is still running.
     */
    private LoginTask loginTask;
    /**
     * Current Facebook sign-in task; a new one starts only when none exists or the last one has
     * finished.
     */
    private FacebookSignInTask facebookProfileTask;

    /**
     * Starts the screen for an email login; the profile goes under a key string that onCreate
     * reads back with the same literal, so both must change together.
     */
    public static void startWithEmail(Activity activity, UserProfileData userProfileData) {
        Intent intent = new Intent(activity, SignInPasswordActivity.class);
        intent.putExtra(EXTRA_IS_EMAIL, true);
        intent.putExtra("CreateAccountPasswordActivity.EXTRA_USER_PROFILE_DATA", userProfileData);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.startActivity(intent);
    }

    /**
     * Same as startWithEmail but marks the login as phone based, which makes onContinue send the
     * phone number and country code instead of the email.
     */
    public static void startWithPhone(Activity activity, UserProfileData userProfileData) {
        Intent intent = new Intent(activity, SignInPasswordActivity.class);
        intent.putExtra(EXTRA_IS_EMAIL, false);
        intent.putExtra("CreateAccountPasswordActivity.EXTRA_USER_PROFILE_DATA", userProfileData);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.fue_sign_in_password;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ButterKnife.bind(this);
        Bundle extras = getIntent().getExtras();
        // With no extras the login type stays false (phone) and the profile stays null, which ends
        // the activity just below.
        if (extras != null) {
            isEmailLogin = extras.getBoolean(EXTRA_IS_EMAIL);
            // Registering here means Facebook login results delivered to onActivityResult reach
            // facebookLoginCallback.
            if (FueUtils.isFacebookLoginEnabled(this)) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, facebookLoginCallback);
            }
            userProfile = extras.getParcelable("CreateAccountPasswordActivity.EXTRA_USER_PROFILE_DATA");
        }
        // The return matters: every later step and every handler reads userProfile.
        if (userProfile == null) {
            Toast.makeText(this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setElevation(0.0F);
        }
        passwordEditText.addTextChangedListener(passwordWatcher);
        // Captured before the next line clears it; the cast assumes the layout gives the field a
        // password transformation.
        originalTransformation = (PasswordTransformationMethod) passwordEditText.getTransformationMethod();
        // The field starts with its text visible; onHideShow flips between this state and the
        // saved masking.
        passwordEditText.setTransformationMethod(null);
        // Places the cursor after the last character, as onHideShow also does after each toggle.
        passwordEditText.setSelection(passwordEditText.getText().length());
        // Sets the initial button state for whatever text the field already holds, since the
        // watcher only fires on later edits.
        updateContinueButton();
        // Prefixes the forgot-password label with a fixed symbol and a space.
        forgotPasswordText.setText("\uD83D\uDD11 " + getString(R.string.forgot_password));

        // The welcome line and the not-you link show only for phone logins whose profile has a
        // first name.
        if (!isEmailLogin && userProfile.getFirstName() != null) {
            welcomeText.setText(getString(R.string.welcome_back_user, userProfile.getFirstName()));
            welcomeText.setVisibility(View.VISIBLE);
            notYouText.setVisibility(View.VISIBLE);
            // A short notice is added when the profile also carries a Facebook token.
            if (FueUtils.isFacebookLoginEnabled(this)
                    && !TextUtils.isEmpty(userProfile.getFacebookToken())) {
                Toast.makeText(this, R.string.facebook_login_but_already_have_a_life360_account, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        progressBar.setProgress(0);
        Analytics.trackEvent("fue-password-screen-existing");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade animation to the closing transition after super has handled the back
        // press.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than 0, the canceled code, from the claim-phone screen counts as a
        // claim; account creation then starts with the profile's phone and the password typed
        // here, and this screen closes.
        if ((requestCode == REQUEST_CODE_CLAIM_PHONE) && (resultCode != 0)) {
            // The phone number was claimed: continue with account creation using the entered password.
            FueUtils.startCreateAccount(this, null, userProfile.getCountryCode(), userProfile.getPhoneNumber(),
                    passwordEditText.getText().toString());
            finish();
        } else if (FueUtils.isFacebookLoginEnabled(this) && FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick
    void onHideShow() {
        // A non-null transformation means the text is masked, so this branch reveals it and
        // switches the icon; the else branch restores the saved masking. In both branches the
        // cursor goes back to the end of the text.
        if (passwordEditText.getTransformationMethod() != null) {
            Analytics.trackEvent("fue-password-screen-action", "hide", 0);
            passwordEditText.setTransformationMethod(null);
            passwordEditText.setSelection(passwordEditText.getText().length());
            passwordShowImage.setImageResource(R.drawable.ic_visibility_off);
        } else {
            Analytics.trackEvent("fue-password-screen-action", "hide", 1);
            passwordEditText.setTransformationMethod(originalTransformation);
            passwordEditText.setSelection(passwordEditText.getText().length());
            passwordShowImage.setImageResource(R.drawable.ic_visibility);
        }
    }

    @OnClick
    void onContinue() {
        // Guards against a second login while the first is running; a finished or absent task lets
        // a new one start.
        if (loginTask != null && loginTask.isRunning()) {
            return;
        }
        final String password = passwordEditText.getText().toString();
        // Facebook data on the profile, with Facebook login enabled, selects the Facebook login
        // task and adds the token as the last argument.
        final boolean useFacebook = FueUtils.isFacebookLoginEnabled(this) && userProfile.hasFacebookData();
        if (useFacebook) {
            loginTask = new LoginWithFacebookTask(this, loginResultListener);
        } else {
            loginTask = new LoginWithPasswordTask(this, loginResultListener);
        }
        // Arguments are positional: email, password and the optional token for email logins; phone
        // number, country code as text, password and the optional token for phone logins. For
        // example, a country code of 44 is sent as "44".
        if (isEmailLogin) {
            if (useFacebook) {
                loginTask.execute(userProfile.getEmail(), password, userProfile.getFacebookToken());
            } else {
                loginTask.execute(userProfile.getEmail(), password);
            }
        } else {
            if (useFacebook) {
                loginTask.execute(userProfile.getPhoneNumber(), String.valueOf(userProfile.getCountryCode()), password,
                        userProfile.getFacebookToken());
            } else {
                loginTask.execute(userProfile.getPhoneNumber(), String.valueOf(userProfile.getCountryCode()), password);
            }
        }
    }

    @OnClick
    void onForgotPassword(View view) {
        // With Facebook login enabled the tap is logged with a first-time flag; the flag is read
        // before markSeen records the key, so only the first tap reports true.
        if (FueUtils.isFacebookLoginEnabled(this)) {
            final boolean firstTime = FueUtils.isFirstTime(this, Analytics.Key.FORGOT_PASSWORD.getValue());
            if (firstTime) {
                FueUtils.markSeen(this, Analytics.Key.FORGOT_PASSWORD.getValue());
            }
            Analytics.trackEvent("registration-welcome-screen",
                    "first-time", firstTime,
                    "selection", Analytics.Key.FORGOT_PASSWORD.getValue());
        } else {
            Analytics.trackEvent("fue-login-forgotpw");
        }
        // The reset flow gets the same identifier the login would use: the phone number with its
        // country code, or the email.
        if (!isEmailLogin) {
            FueUtils.startForgotPasswordWithPhone(this, userProfile.getPhoneNumber(), userProfile.getCountryCode());
        } else {
            FueUtils.startForgotPasswordWithEmail(this, userProfile.getEmail());
        }
    }

    @OnClick
    void onReclaimAccount() {
        // Same first-time logging as onForgotPassword, under the claim-phone key.
        if (FueUtils.isFacebookLoginEnabled(this)) {
            final boolean firstTime = FueUtils.isFirstTime(this, Analytics.Key.CLAIM_PHONE.getValue());
            if (firstTime) {
                FueUtils.markSeen(this, Analytics.Key.CLAIM_PHONE.getValue());
            }
            Analytics.trackEvent("registration-welcome-screen",
                    "first-time", firstTime,
                    "selection", Analytics.Key.CLAIM_PHONE.getValue());
        } else {
            Analytics.trackEvent("fue-login-claim");
        }
        // Started for result so onActivityResult can continue into account creation once the phone
        // is claimed.
        startActivityForResult(ClaimPhoneActivity.createIntent(this, userProfile.getPhoneNumber(),
                userProfile.getCountryCode()), REQUEST_CODE_CLAIM_PHONE);
    }

    /**
     * After a rejected email login, the new-account button opens sign-up prefilled with the
     * profile's phone, its email and the password typed here, then closes this screen; retry only
     * dismisses the dialog.
     */
    private void showInvalidCredentialsDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.invalid_email_and_password_message)
                .setNegativeButton(R.string.new_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CreateAccountEmailActivity.launchSignUp(SignInPasswordActivity.this, null, new UserProfileData.Builder()
                                .withPhoneNumber(userProfile.getPhoneNumber(), userProfile.getCountryCode())
                                .withEmail(userProfile.getEmail())
                                .withPassword(passwordEditText.getText().toString()).build());
                        finish();
                    }
                })
                .setPositiveButton(R.string.retry, null)
                .create().show();
    }

    /**
     * OK logs out of any current Facebook session and starts a new login asking for email
     * permission, whose result returns through onActivityResult to facebookLoginCallback; no
     * thanks only dismisses.
     */
    private void showFacebookExistingAccountDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.facebook_existing_account_title)
                .setMessage(R.string.facebook_invalid_password_message)
                .setNegativeButton(R.string.no_thanks, null)
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(SignInPasswordActivity.this, Arrays.asList("email"));
                    }
                }).create().show();
    }

    private void updateContinueButton() {
        // Continue needs at least six characters: with five the button takes the neutral color and
        // is not clickable, with six it takes the primary color and accepts taps.
        final boolean isContinueEnabled = passwordEditText.getText().length() >= 6;
        final int continueColorId = isContinueEnabled ? R.color.grape_primary : R.color.neutral_200;
        continueButton.setBackgroundColor(getResources().getColor(continueColorId));
        continueButton.setClickable(isContinueEnabled);
    }

    /**
     * Re-evaluates the continue button after every edit; the other two callbacks have nothing to
     * do.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start,
                                  int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateContinueButton();
        }
    };

    /**
     * Handles the outcome of the login task started in onContinue.
     */
    final BackgroundTask.BackgroundTaskCallback<LoginTask.Result> loginResultListener
            = new BackgroundTask.BackgroundTaskCallback<LoginTask.Result>() {
        @Override
        public void onBackgroundTaskResult(LoginTask.Result result) {
            if (FueUtils.isFacebookLoginEnabled(SignInPasswordActivity.this)) {
                Analytics.trackEvent("registration-auth-result",
                        "type", isEmailLogin ? Analytics.Key.LOGIN_EMAIL.getValue() : Analytics.Key.LOGIN_PHONE.getValue(),
                        "result", "success");
            } else {
                Analytics.trackEvent("fue-login-success",
                        "entry", isEmailLogin ? "email" : "phone");
            }
            // Sent on success even when the activity is no longer resumed; the action is the
            // package name with a fixed suffix.
            Intent intent = new Intent(getPackageName() + ".sap.LOGED_IN_SUCCEEDED");
            sendBroadcast(intent);

            // Navigation happens only while resumed, so a result arriving in the background is not
            // acted on here.
            if (isRezumed()) {
                FueUtils.handleLoginResult(SignInPasswordActivity.this, result);
            }
        }

        @Override
        public void onBackgroundTaskError(Exception e) {
            // A failure that arrives while not resumed shows nothing and is not logged.
            if (!isRezumed()) {
                return;
            }
            boolean trackResult = true;
            final Analytics.Key type = isEmailLogin ? Analytics.Key.LOGIN_EMAIL : Analytics.Key.LOGIN_PHONE;
            // Logged as the enum's ordinal; it stays ERROR unless the exception is an ApiException
            // with a status, in which case that status is used.
            ErrorType errorType = ErrorType.ERROR;
            if (e != null) {
                String errors = e.getLocalizedMessage();
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    if (apiException.getStatus() != null) {
                        errorType = apiException.getStatus();
                    }
                    String errorMessage = getString(R.string.invalid_login_password_message);
                    // An ERROR_FB status on an email login opens the Facebook dialog when Facebook
                    // login is on, skipping the result log, and otherwise opens the
                    // invalid-credentials dialog; on a phone login it shows the generic
                    // invalid-password toast.
                    if (apiException.getStatus() == ErrorType.ERROR_FB) {
                        if (FueUtils.isFacebookLoginEnabled(SignInPasswordActivity.this) && isEmailLogin) {
                            showFacebookExistingAccountDialog();
                            trackResult = false;
                        } else if (isEmailLogin) {
                            showInvalidCredentialsDialog();
                        } else {
                            Toast.makeText(SignInPasswordActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else if (apiException.getStatus() == ErrorType.FORBIDDEN
                            && isEmailLogin) {
                        // A FORBIDDEN status on an email login lands here; other ApiException
                        // cases fall to the generic invalid-password toast below rather than the
                        // server text.
                        showInvalidCredentialsDialog();
                    } else {
                        Toast.makeText(SignInPasswordActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Exceptions that are not ApiException show their own localized message.
                    Toast.makeText(SignInPasswordActivity.this, errors, Toast.LENGTH_LONG).show();
                }
            } else {
                // A null exception falls back to the generic server failure text.
                String errors = getString(R.string.server_fail);
                Toast.makeText(SignInPasswordActivity.this, errors, Toast.LENGTH_LONG).show();
            }
            if (trackResult) {
                Analytics.trackEvent("registration-auth-result",
                        "type", type.getValue(),
                        "result", errorType.ordinal());
            }
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };

    /**
     * Handles the Facebook sign-in task started from facebookLoginCallback; success opens the main
     * map directly instead of going through FueUtils.handleLoginResult.
     */
    private final BackgroundTask.BackgroundTaskCallback<FacebookSignInTask.Result> profileResultListener
            = new BackgroundTask.BackgroundTaskCallback<FacebookSignInTask.Result>() {
        @Override
        public void onBackgroundTaskResult(FacebookSignInTask.Result taskResult) {
            Intent intent = new Intent(getPackageName() + ".sap.LOGED_IN_SUCCEEDED");
            sendBroadcast(intent);

            if (isRezumed()) {
                MainMapActivity.startMainMap(SignInPasswordActivity.this);
            }
        }

        @Override
        public void onBackgroundTaskError(Exception e) {
            if (!isRezumed()) {
                return;
            }
            // The message is the exception's localized text, or the server failure text when the
            // exception is null; an ApiException shows it briefly and anything else for longer.
            String errors;
            if (e != null) {
                errors = e.getLocalizedMessage();
            } else {
                errors = getString(R.string.server_fail);
            }
            if (e instanceof ApiException) {
                if (((ApiException) e).getStatus() == ErrorType.FORBIDDEN) {
                    Toast.makeText(SignInPasswordActivity.this, errors, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SignInPasswordActivity.this, errors, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SignInPasswordActivity.this, errors, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };

    private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Read at login time and captured for the profile request callback below.
            final String accessToken = loginResult.getAccessToken().getToken();
            Bundle bundle = new Bundle();
            // Asks the Graph API for these profile fields of the logged-in user.
            bundle.putString("fields", "id,last_name,first_name,name,email");
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me",
                    bundle,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // Once the request completes, nothing starts unless the activity is
                            // resumed and the captured token is present.
                            if (!isRezumed()) {
                                return;
                            }
                            if (accessToken != null) {
                                // Skips starting a second sign-in task while one is still running;
                                // a new task is built with the captured token.
                                if ((facebookProfileTask == null)
                                        || (facebookProfileTask.isFinished())) {
                                    facebookProfileTask
                                            = new FacebookSignInTask(SignInPasswordActivity.this, profileResultListener,
                                            null, accessToken);
                                    facebookProfileTask.execute();
                                }
                            }
                        }
                    });

            request.executeAsync();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException facebookException) {
        }
    };
}
