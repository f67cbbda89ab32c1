/*
 * Drives the email step of both the sign-up and sign-in flows. The launch helpers pack the loading
 * result, the profile data and a sign-in flag into the intent. onCreate reads them back and picks
 * one of three screen setups from that flag and whether Facebook login is enabled. A text watcher
 * revalidates the email on each change, tinting and enabling the continue button. The continue
 * handler copies the profile with the typed email and routes it to the password sign-in screen, to
 * an account-creation task when Facebook data is present, or to the profile step. Callback fields
 * take results from background tasks and the Facebook helper, and several of them check isRezumed
 * before acting.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.ProgressAnimation;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ErrorType;
import com.miritec.android.shared.utils.Logger;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.util.Set;

public class CreateAccountEmailActivity extends NewBaseFragmentActivity
{
	/**
	 * Intent extra keys written by the launch helpers and read back in onCreate; both sides must
	 * use the same strings.
	 */
	private static final String EXTRA_USER_PROFILE_DATA = "CreateAccountEmailActivity.EXTRA_USER_PROFILE_DATA";
	private static final String EXTRA_SIGN_IN = "CreateAccountEmailActivity.EXTRA_SIGN_IN";
	
	private Button continueButton;
	private EditText emailEditText;
	private ProgressBar progressBar;
	/**
	 * Passed through unchanged to whichever screen comes next; it is never read or altered here.
	 */
	private FueIntroActivity.LoadingResult loadingResult;
	/**
	 * Profile as received at launch. Changes such as a typed email go into copies, so this field
	 * keeps the launch values.
	 */
	private UserProfileData userProfileData;
	/**
	 * True when started through launchSignIn. It selects the onCreate branch, the lookup handler
	 * and the continue route, and it stops the progress animation.
	 */
	private boolean signInMode;
	/**
	 * Non-null only after the Facebook sign-in branch of onCreate has run. The Facebook button
	 * listener and the helper callbacks use it.
	 */
	private FacebookHelper facebookHelper;
	private CreateAccountTask createAccountTask;
	
	/**
	 * Launches a new activity to sign up a user.
	 * Validates that the user has profile data, and then continues to launch an email entry phase
	 * 
	 * @param activity the activity launching the sign up view
	 * @param loadingResult the result to be passed off to the next activity
	 * @param userProfileData the profile of the user to be passed off to the next activity
	 */
	public static void launchSignUp(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData)
	{
		// Returns silently on a null activity or null profile, so no screen opens.
		if (activity == null || userProfileData == null)
			return;
		
		Intent intent = new Intent(activity, CreateAccountEmailActivity.class);
		// With CLEAR_TOP, any instance of this activity already in the task has the activities
		// above it finished instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Uses the literal key that onCreate reads at its first getParcelable, so the two strings
		// must stay identical.
		intent.putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult);
		intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
		intent.putExtra(EXTRA_SIGN_IN, false);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Launches a new activity to sign in a user and prepopulate the email to it.
	 * 
	 * @param activity the activity launching the sign in view
	 * @param loadingResult the result to be passed off to the next activity
	 * @param userProfileData the profile of the user to be passed off to the next activity
	 */
	public static void launchSignIn(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData)
	{	
		// Builds the same intent as launchSignUp except that EXTRA_SIGN_IN is true, which sends
		// onCreate into one of its sign-in branches.
		Intent intent = new Intent(activity, CreateAccountEmailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult);
		intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
		intent.putExtra(EXTRA_SIGN_IN, true);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	
	@Override
	public int getLayout()
	{
		// The layout chosen here must hold every view that onCreate looks up on its path.
		// facebook_button, log_in_phone, button_layout and tos_on_submit are only looked up when
		// Facebook login is enabled, and sign_in_phone_txt only when it is not.
		return FueUtils.isFacebookLoginEnabled(this) ? 
				R.layout.fue_create_account_email_fb :
				R.layout.fue_create_account_email;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extras may be absent. userProfileData then stays null and the screen finishes below.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			loadingResult = bundle.getParcelable("FueIntroActivity.EXTRA_LOADING_RESULT");
			userProfileData = bundle.getParcelable(EXTRA_USER_PROFILE_DATA);
			signInMode = bundle.getBoolean(EXTRA_SIGN_IN, false);
		}
		
		// Without a profile there is nothing to edit or forward, so the user sees an error and the
		// activity closes. The else keeps the view setup from running.
		if (userProfileData == null)
		{
			Toast.makeText(this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null)
			{
				supportActionBar.setDisplayHomeAsUpEnabled(false);
				supportActionBar.setElevation(0f);
			}

			continueButton = (Button) findViewById(R.id.btn_continue);
			continueButton.setOnClickListener(continueClickListener);

			emailEditText = (EditText) findViewById(R.id.email_edit_text);
			emailEditText.addTextChangedListener(emailWatcher);
			// setText fires emailWatcher, which validates and restyles the continue button for the
			// prefilled email.
			if (!TextUtils.isEmpty(userProfileData.getEmail()))
				emailEditText.setText(userProfileData.getEmail());
			
			// Needed when no email was prefilled, so the button starts grey and unclickable. It
			// must come after continueButton is assigned, because validateEmail styles it.
			validateEmail();
			
			TextView subheaderText = (TextView) findViewById(R.id.subheader_text);
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			
			// Three setups: sign-in without Facebook, sign-in with Facebook, and sign-up with or
			// without Facebook.
			if (signInMode && !FueUtils.isFacebookLoginEnabled(this))
			{
				subheaderText.setVisibility(View.GONE);
				this.setTitle(R.string.sign_in);
				
				View phoneButton = findViewById(R.id.sign_in_phone_txt);
				phoneButton.setVisibility(View.VISIBLE);
				phoneButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Analytics.trackEvent("fue-login-switch-phone");
						// Switches to phone sign-in and hands over the same loading result and
						// profile.
						CreateAccountPhoneActivity.launchSignIn(CreateAccountEmailActivity.this, loadingResult, userProfileData);
					}
				});
				
				Analytics.trackEvent("fue-login", "entry", "email");
			}
			else if (signInMode && FueUtils.isFacebookLoginEnabled(this))
			{
				if (FueUtils.isFacebookLoginEnabled(this))
				{
					// The helper is created only on this path, so every use of facebookHelper
					// depends on this branch having run.
					facebookHelper = new FacebookHelper(CreateAccountEmailActivity.this, facebookCallback);
					facebookHelper.initialize();
					
					Button facebookButton = (Button) findViewById(R.id.facebook_button);
					facebookButton.setOnClickListener(facebookButtonClickListener);
					
					this.setTitle(R.string.welcome);
				}
				
				//continue with normal sign in flow
				TextView tosText = (TextView) findViewById(R.id.tos_on_submit);
				String tos = getResources().getString(R.string.tos_split_screen_account_create);
				tosText.setMovementMethod(LinkMovementMethod.getInstance());
				tosText.setText(new SpannableStringBuilder(Html.fromHtml(tos)));
				
				subheaderText.setVisibility(View.GONE);
				// Called after the welcome title above, so this title is the one shown.
				this.setTitle(R.string.welcome_back_fb);
				
				Button phoneButton = (Button) findViewById(R.id.log_in_phone);
				
				phoneButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Analytics.trackEvent("fue-login-switch-phone");
						CreateAccountPhoneActivity.launchSignInWithFacebook(CreateAccountEmailActivity.this, loadingResult, userProfileData);
					}
				});
				
				// Swaps the bottom controls with the keyboard. While it is visible, button_layout
				// hides and the continue button shows. When it closes, the reverse happens, so
				// continue is on screen only while typing.
				KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener()
				{
					public void onVisibilityChanged(boolean visible)
					{
						if (visible)
						{
							View buttonLayout = CreateAccountEmailActivity.this.findViewById(R.id.button_layout);
							buttonLayout.setVisibility(View.GONE);
							View continueLayout = CreateAccountEmailActivity.this.findViewById(R.id.btn_continue);
							continueLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							View buttonLayout = CreateAccountEmailActivity.this.findViewById(R.id.button_layout);
							buttonLayout.setVisibility(View.VISIBLE);
							View continueLayout = CreateAccountEmailActivity.this.findViewById(R.id.btn_continue);
							continueLayout.setVisibility(View.GONE);
						}
					}
				});
				
				Analytics.trackEvent("fue-login", "entry", "email");
			}
			else
			{
				if (FueUtils.isFacebookLoginEnabled(this))
				{
					// In the Facebook sign-up layout, continue is shown directly, button_layout is
					// hidden, and the email input layout is made non-focusable.
					findViewById(R.id.button_layout).setVisibility(View.GONE);
					findViewById(R.id.btn_continue).setVisibility(View.VISIBLE);
					findViewById(R.id.email_input_layout).setFocusable(false);
					findViewById(R.id.email_input_layout).setFocusableInTouchMode(false);
				}
					
				
				// Starts the bar at the previous step's value; onWindowFocusChanged later animates
				// it to this step's value.
				progressBar.setProgress(FueUtils.getPreviousProgress(this.getClass()));
				
				subheaderText.setText("\uD83D\uDD12 " + getString(R.string.add_your_email_to_recover_password));
				
				if (FueUtils.isFacebookLoginEnabled(this))
					Analytics.trackEvent("registration-account-creation-flow", "captured-info", Analytics.AnalyticsSource.EMAIL.getValue());
				else
					Analytics.trackEvent("fue-email-screen");
			}
		}
	}

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// facebookHelper is null unless the Facebook sign-in branch ran, and the null check keeps
    	// release from being called on it.
    	if (FueUtils.isFacebookLoginEnabled(this) && facebookHelper != null)
    		facebookHelper.release();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		int targetProgress = FueUtils.getProgress(this.getClass()); 
		// Animates only when focus is gained, the bar is not already at this step's value, and the
		// screen is in sign-up mode. In sign-in mode the bar is left as it is.
		if (hasFocus && targetProgress != progressBar.getProgress() && !signInMode)
		{
			ProgressAnimation animation = new ProgressAnimation(progressBar, FueUtils.getPreviousProgress(this.getClass()), targetProgress);
			progressBar.startAnimation(animation);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Uses the same fade pair the launch helpers use.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Opens the password sign-in screen with the given profile. When Facebook login is enabled, it
	 * first tracks whether this is the first email-login selection.
	 */
	void proceedToSignIn(UserProfileData userProfileData)
	{
		if (FueUtils.isFacebookLoginEnabled(this))
		{
			String selection = Analytics.Key.LOGIN_EMAIL.getValue();
			// Read before markSeen, so the first call reports true and marks the selection. Later
			// calls then report false, assuming markSeen makes isFirstTime return false.
			boolean savedLoginSuccess = FueUtils.isFirstTime(this, selection);
			
			if (savedLoginSuccess)
				FueUtils.markSeen(this, selection);
			
			Analytics.trackEvent(
					"registration-welcome-screen", 
					"first-time", 
					savedLoginSuccess,
					"selection",
					selection);
		}
		SignInPasswordActivity.startWithEmail(this, userProfileData);
	}

	/**
	 * Handles an email lookup in sign-in mode. With no user returned, it toasts and restarts
	 * sign-up with the looked-up email. With a user, it copies the profile with the server's first
	 * name and the field's email and opens password sign-in.
	 */
	private void handleEmailLookupResult(EmailLookupTask.Result taskCallback)
	{
		if (taskCallback.user == null)
		{
			Toast.makeText(this, R.string.email_not_found_create_account, Toast.LENGTH_SHORT).show();
			FueUtils.startSignUp(this, loadingResult, 0, null, taskCallback.email);
		}
		else
		{
			UserProfileData userProfileData = UserProfileData.copyOf(this.userProfileData)
					.withFirstName(taskCallback.user.getFirstName())
					.withEmail(emailEditText.getText().toString())
					.build();
			
			SignInPasswordActivity.startWithEmail(this, userProfileData);
		}
	}
	
	/**
	 * Handles a lookup in sign-up mode. A null user means the email is free, so the flow moves to
	 * the profile step with the profile as received at launch. An existing user opens the
	 * email-in-use dialog.
	 */
	private void handleSignUpResult(EmailLookupTask.Result taskCallback)
	{
		if (taskCallback.user == null)
		{
			Analytics.trackEvent("fue-email-screen-action", "action", "save");
			CreateAccountProfileActivity.startWithProfile(this, userProfileData);
		}
		else
			showEmailInUseDialog();
	}

	/**
	 * OK only dismisses, leaving the user on this screen to change the email. Skip dismisses and
	 * continues without an email.
	 */
	private void showEmailInUseDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.this_email_is_already_in_use);
		builder.setMessage(R.string.please_use_a_different_email_address);
		
		builder.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.skip_button_label, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				skipProfile();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void skipProfile()
	{
		Analytics.trackEvent("fue-email-screen-action", "action", "skip");
		// The email is cleared in the copy, so the profile step gets no email from this screen.
		CreateAccountProfileActivity.startWithProfile(this, 
			UserProfileData.copyOf(userProfileData).withEmail(null).build());
	}
	
	private boolean validateEmail()
	{
		String emailText = emailEditText.getText().toString();
		boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(emailText).matches();
		
		int textColorResource = validEmail ? R.color.grape_primary : R.color.neutral_200;
		continueButton.setBackgroundColor(getResources().getColor(textColorResource));
		// When invalid, the button is grey and unclickable. This is the same state the screen
		// starts in when the field is empty.
		continueButton.setClickable(validEmail);
		
		return validEmail;
	}
	
	/**
	 * Records the sign-in and updates tracking only; no screen change happens here.
	 */
	private void onSignInSuccess()
	{
		FueUtils.recordSignIn(this);
		AppboyTracker.trackSignUpCompleted(this);
		AppboyTracker.setAppboyUser(this);
	}
	
	private BackgroundTask.BackgroundTaskCallback<EmailLookupTask.Result> emailLookupCallback = new BackgroundTask.BackgroundTaskCallback<EmailLookupTask.Result>()
	{
		@Override
		public void onBackgroundTaskResult(EmailLookupTask.Result taskCallback)
		{
			// Results arriving while the activity is not resumed are dropped. signInMode picks
			// which handler interprets the lookup.
			if (isRezumed())
			{
				if (!signInMode)
					handleSignUpResult(taskCallback);
				else
					handleEmailLookupResult(taskCallback);
			}
		}
	
		@Override
		public void onBackgroundTaskError(Exception exception)
		{
			// Errors only log and toast; the user stays on this screen and can press continue
			// again.
			Logger.error("CreateAccountEmailActivity", exception.getMessage());
			Toast.makeText(CreateAccountEmailActivity.this, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
		}
	
		@Override
		public void onBackgroundTaskCancelled()
		{
			Toast.makeText(CreateAccountEmailActivity.this, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
		}
	};
	
	private OnClickListener continueClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The email is validated again at click time rather than relying on the button's
			// clickable state.
			if (validateEmail())
			{
				// Builds a copy carrying the typed email, so the userProfileData field keeps the
				// launch values.
				UserProfileData newUserProfileData = UserProfileData.copyOf(userProfileData)
						.withEmail(emailEditText.getText().toString())
						.build();
				
				// Routes in order: sign-in mode first, then a Facebook account creation, then the
				// plain profile step.
				if (signInMode)
					proceedToSignIn(newUserProfileData);
				else if (FueUtils.isFacebookLoginEnabled(CreateAccountEmailActivity.this) && newUserProfileData.hasFacebookData())
				{
					Logger.info("CreateAccountEmailActivity", "Creating account with facebook");
					// The task's outcome arrives in userCallback; the reference is kept in
					// createAccountTask.
					createAccountTask = new CreateAccountTask(CreateAccountEmailActivity.this, userCallback, newUserProfileData);
					createAccountTask.execute();
				}
				else
				{
					Analytics.trackEvent("fue-email-screen-action", "action", "save");
					// Only the Facebook-enabled route forwards loadingResult to the profile step.
					if (FueUtils.isFacebookLoginEnabled(CreateAccountEmailActivity.this))
						CreateAccountProfileActivity.startWithLoadingResult(CreateAccountEmailActivity.this, loadingResult, newUserProfileData);
					else
						CreateAccountProfileActivity.startWithProfile(CreateAccountEmailActivity.this, newUserProfileData);
				}
			}
			else
				Toast.makeText(CreateAccountEmailActivity.this, R.string.invalid_email_body, Toast.LENGTH_SHORT).show();
		}
	};

	private TextWatcher emailWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			validateEmail();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	/**
	 * Receives the account-creation outcome. Success only records the sign-in. Errors are reported
	 * only while resumed, and cancellation is ignored.
	 */
	private BackgroundTask.BackgroundTaskCallback<User> userCallback = new BackgroundTask.BackgroundTaskCallback<User>()
	{
		@Override
		public void onBackgroundTaskResult(User user)
		{
			onSignInSuccess();
		}

		@Override
		public void onBackgroundTaskError(Exception exception)
		{
			// A null exception or a paused activity produces no feedback.
			if (exception != null && isRezumed())
			{
				String additionalError = exception.getMessage();
		
				if (exception instanceof ApiException)
				{
					// An ERROR_EMAIL status opens password sign-in with the launch profile and
					// shows the server message. Other API errors show the message, or server_fail
					// when it is empty.
					if (((ApiException) exception).getStatus() == ErrorType.ERROR_EMAIL)
					{
						SignInPasswordActivity.startWithEmail(CreateAccountEmailActivity.this, userProfileData);
						Toast.makeText(CreateAccountEmailActivity.this, additionalError, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(CreateAccountEmailActivity.this, TextUtils.isEmpty(additionalError) ? getResources().getString(R.string.server_fail) : additionalError, Toast.LENGTH_LONG).show();
				}
				else
				{
					// server_fail replaces the message only for a non-API error whose message is empty.
					if (TextUtils.isEmpty(additionalError))
					{
						Resources res = getResources();
						additionalError = res.getString(R.string.server_fail);
					}
					Toast.makeText(CreateAccountEmailActivity.this, additionalError, Toast.LENGTH_LONG).show();
				}
			}
		}
	
		// Cancellation is ignored with no user feedback.
		@Override
		public void onBackgroundTaskCancelled()
		{
		}
	};
	
	private FacebookHelper.FacebookLoginCallback facebookCallback = new FacebookHelper.FacebookLoginCallback()
	{
		@Override
		public void onSignInError(String errorMessage)
		{
			// An empty or null message falls back to server_fail, so the toast is never blank.
			if (TextUtils.isEmpty(errorMessage))
			{
				Resources res = getResources();
				errorMessage = res.getString(R.string.server_fail);
			}
			Toast.makeText(CreateAccountEmailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProcessingError()
		{
			Toast.makeText(CreateAccountEmailActivity.this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFacebookError(String error)
		{
			Toast.makeText(CreateAccountEmailActivity.this, error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNoAccountFound(FacebookHelper.FacebookUser facebookUser)
		{
			Logger.info("CreateAccountEmailActivity", "Sign in with facebook success, no account exists. " + facebookUser.getName() + " " +
					(facebookUser.getPicture() != null ? facebookUser.getPicture().toString() : "No picture"));
			// Passes the Facebook SDK's current access token string, so a current token is needed
			// when this callback runs.
			FueUtils.launchFacebookSignUp(CreateAccountEmailActivity.this, loadingResult, AccessToken.getCurrentAccessToken().getToken(), facebookUser);
			CreateAccountEmailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
		@Override
		public void onSignInSucceeded()
		{
			// The broadcast action is the package name plus a fixed suffix. It is sent even when
			// not resumed, while the main map opens only if the activity is resumed.
			Intent sapIntent = new Intent(CreateAccountEmailActivity.this.getPackageName()+".sap.LOGED_IN_SUCCEEDED");
			CreateAccountEmailActivity.this.sendBroadcast(sapIntent);

			if (isRezumed())
			{
				MainMapActivity.startMainMap(CreateAccountEmailActivity.this);
			}
		}
		
		@Override
		public void onLoginSuccess(FacebookHelper.FacebookUser facebookUser)
		{
			// After a successful Facebook login, the helper's login is called again with this
			// activity.
			facebookHelper.login(CreateAccountEmailActivity.this);
		}
		
		@Override
		public void onAccountError(String message)
		{
			Toast.makeText(CreateAccountEmailActivity.this, message, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onPermissionsGranted(Set<String> grantedPermissions)
		{
			// Once the missing permissions are granted, the helper retries the login.
			facebookHelper.retryLogin();
		}
		
		@Override
		public void onPermissionsDenied(Set<String> declinedPermissions)
		{
			Toast.makeText(CreateAccountEmailActivity.this, R.string.facebook_permissions_not_provided, Toast.LENGTH_SHORT).show();
		}
	};

	private OnClickListener facebookButtonClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// Relies on facebookHelper being set. This listener is attached only in the Facebook
			// sign-in branch that creates it.
			facebookHelper.login(CreateAccountEmailActivity.this);
		}
	};

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

    	// Only Facebook SDK request codes are forwarded, and only when Facebook login is enabled;
    	// other results go to the superclass alone.
    	if (FueUtils.isFacebookLoginEnabled(this) && FacebookSdk.isFacebookRequestCode(requestCode))
    		facebookHelper.onActivityResult(requestCode, resultCode, data);
	}
}
