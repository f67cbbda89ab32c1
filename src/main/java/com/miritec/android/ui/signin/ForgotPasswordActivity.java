/*
 * Shows the password-reset screen, prefilling the email field from the launching intent's email
 * extra and handing submit taps to a listener built around this activity, with a reset presenter
 * created alongside. Each start logs a forgot-password analytics event.
 */
package com.miritec.android.ui.signin;

import android.os.Bundle;
import android.widget.EditText;

import com.miritec.android.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.shared.utils.Analytics;

public class ForgotPasswordActivity extends BaseActivity {
	PasswordResetPresenter presenter;
	EditText emailField = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.forgot_password_screen);
		initViews();
	}

	private void initViews() {
		presenter = new PasswordResetPresenter(this);

		emailField = (EditText) findViewById(R.id.email);

		findViewById(R.id.submit).setOnClickListener(new SubmitClickListener(this));

		// A missing extra yields null, which leaves the field empty.
		emailField.setText(getIntent().getStringExtra("com.miritec.ui.EMAIL"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("forgot-pw");
	}
}
