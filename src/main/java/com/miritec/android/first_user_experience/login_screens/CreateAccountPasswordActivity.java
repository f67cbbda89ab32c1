/*
 * Collects the password in the sign-up flow and hands the profile on to the email step. launch
 * packs the loading result and profile into the intent. onCreate finishes with an error toast if
 * the profile is missing; otherwise it wires up the text watcher, the continue button and the
 * show/hide toggle. Each text change reruns updateContinueButton, which enables continue only at
 * six or more characters. Continue copies the profile with the typed password and calls
 * CreateAccountEmailActivity.launchSignUp. The progress bar starts at the previous step's value
 * and animates to this step's value when the window gains focus.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.ProgressAnimation;
import com.miritec.android.shared.utils.Analytics;

public class CreateAccountPasswordActivity extends NewBaseFragmentActivity
{
	/**
	 * Extra key written by launch and read in onCreate.
	 */
	private static final String EXTRA_USER_PROFILE_DATA = "CreateAccountPasswordActivity.EXTRA_USER_PROFILE_DATA";
	
	private EditText passwordEditText;
	private Button continueButton;
	private ImageView hideToggleImage;
	/**
	 * The layout's original hiding transformation, kept so the toggle can restore it after it has
	 * been cleared.
	 */
	private PasswordTransformationMethod hiddenPasswordMethod;
	private ProgressBar progressBar;
	
	private FueIntroActivity.LoadingResult loadingResult;
	private UserProfileData userProfileData;

	/**
	 * Launches a new activity to sign up a user.
	 * Validates that the user has profile data, and then continues to launch a password entry phase
	 * 
	 * @param activity the activity launching the sign up view
	 * @param loadingResult the result to be passed off to the next activity
	 * @param userProfileData the profile of the user to be passed off to the next activity
	 */
	public static void launch(Activity activity, FueIntroActivity.LoadingResult loadingResult, UserProfileData userProfileData)
	{
		// Returns silently on a null activity or null profile.
		if (activity == null || userProfileData == null)
			return;
		
		Intent intent = new Intent(activity, CreateAccountPasswordActivity.class);
		intent.putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult);
		intent.putExtra(EXTRA_USER_PROFILE_DATA, userProfileData);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public int getLayout()
	{
		return R.layout.fue_create_account_password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			loadingResult = bundle.getParcelable("FueIntroActivity.EXTRA_LOADING_RESULT");
			userProfileData = bundle.getParcelable(EXTRA_USER_PROFILE_DATA);
		}
		
		// Without a profile there is nothing to build on, so the screen toasts and closes. The
		// else skips the view setup.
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
			
			passwordEditText = (EditText) findViewById(R.id.password_edit_text);
			passwordEditText.addTextChangedListener(passwordWatcher);
			
			continueButton = (Button) findViewById(R.id.btn_continue);
			continueButton.setOnClickListener(continueClickListener);
			
			// Must be captured before the transformation is cleared below; otherwise the toggle
			// would have nothing to restore. The cast assumes the layout gives the field a
			// PasswordTransformationMethod.
			hiddenPasswordMethod = (PasswordTransformationMethod) passwordEditText.getTransformationMethod();
			
			hideToggleImage = (ImageView) findViewById(R.id.password_hide_image);
			hideToggleImage.setOnClickListener(toggleVisibilityClickListener);
			
			// The password starts out visible, and the cursor is moved to the end of the text.
			passwordEditText.setTransformationMethod(null);
			passwordEditText.setSelection(passwordEditText.getText().length());
			
			// setText fires passwordWatcher, which styles the button. The else covers an empty
			// saved password, which fires no change.
			String savedPassword = userProfileData.getPassword();
			if (!TextUtils.isEmpty(savedPassword))
				passwordEditText.setText(savedPassword);
			else
				updateContinueButton();
			
			TextView subheaderText = (TextView) findViewById(R.id.subheader_text);
			subheaderText.setText("\uD83D\uDD11 " + getString(R.string.must_be_6_characters_or_more));
			
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			progressBar.setProgress(FueUtils.getPreviousProgress(this.getClass()));
			
			if (FueUtils.isFacebookLoginEnabled(this))
				Analytics.trackEvent("registration-account-creation-flow", "captured-info", Analytics.AnalyticsSource.PASSWORD.getValue());
			else
				Analytics.trackEvent("fue-password-screen");
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		int targetProgress = FueUtils.getProgress(this.getClass()); 
		// Animates only when focus is gained and the bar differs from this step's value, for
		// example from the previous step's value to this step's.
		if (hasFocus && targetProgress != progressBar.getProgress())
		{
			ProgressAnimation animation = new ProgressAnimation(progressBar, FueUtils.getPreviousProgress(this.getClass()), targetProgress);
			progressBar.startAnimation(animation);
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void updateContinueButton()
	{
		// Six characters is the minimum: "abcde" leaves the button grey and unclickable, and
		// "abcdef" makes it purple and clickable.
		boolean validPassword = (passwordEditText.getText().length() >= 6);
		int colorRes = validPassword ? R.color.grape_primary : R.color.neutral_200;
		
		continueButton.setBackgroundColor(getResources().getColor(colorRes));
		continueButton.setClickable(validPassword);
	}
	
	private OnClickListener toggleVisibilityClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A non-null transformation means the text is hidden, so this click reveals it and
			// logs 0. The other branch hides it again and logs 1. Each branch keeps the cursor at
			// the end and swaps the icon.
			if (passwordEditText.getTransformationMethod() != null)
			{
				Analytics.trackEvent("fue-password-screen-action", "hide", 0);
				passwordEditText.setTransformationMethod(null);
				passwordEditText.setSelection(passwordEditText.getText().length());
				hideToggleImage.setImageResource(R.drawable.ic_visibility_off);
			}
			else
			{
				Analytics.trackEvent("fue-password-screen-action", "hide", 1);
				passwordEditText.setTransformationMethod(hiddenPasswordMethod);
				passwordEditText.setSelection(passwordEditText.getText().length());
				hideToggleImage.setImageResource(R.drawable.ic_visibility);
			}
		}
	};
	
	private OnClickListener continueClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Analytics.trackEvent("fue-password-screen-action");
			
			// This only guards against empty text. The six-character minimum is enforced by
			// updateContinueButton leaving the button unclickable.
			if (!TextUtils.isEmpty(passwordEditText.getText()))
			{
				UserProfileData newUserProfileData = UserProfileData.copyOf(userProfileData)
						.withPassword(passwordEditText.getText().toString())
						.build();
				
				// Opens the email step in sign-up mode with a copy of the profile carrying the
				// typed password.
				CreateAccountEmailActivity.launchSignUp(CreateAccountPasswordActivity.this, loadingResult, newUserProfileData);
			}
			else
				Toast.makeText(CreateAccountPasswordActivity.this, R.string.enter_your_password, Toast.LENGTH_SHORT).show();
		}
	};

	private TextWatcher passwordWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Reruns the length check after every edit, so the button state always follows the
			// current text.
			updateContinueButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
}
