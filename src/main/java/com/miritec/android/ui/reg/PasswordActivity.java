/*
 * Asks for a password or a PIN. onCreate picks the field's input mode from the type extra and
 * binds the login, forgot-password, editor-action and show/hide listeners to this activity. A
 * successful child result closes the screen with RESULT_OK and no exit animation.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity;

public class PasswordActivity extends BaseActivity
{
	private TextView forgotPasswordView;

	/**
	 * Holds the type extra; only TYPE_CLASS_TEXT, which is also the default when the extra is
	 * missing, selects password entry.
	 */
	int inputType;

	PasswordHelper presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_pw);
		getWindow().setBackgroundDrawableResource(Drawables.translucent);
		presenter = new PasswordHelper(this);

		// The greeting is personalised only when a FIRST_NAME extra exists; otherwise the layout's
		// own title text stays.
		if (getIntent().hasExtra("com.miritec.ui.FIRST_NAME"))
		{
			((TextView) findViewById(Ids.txt_title)).setText(String.format("Welcome back %s, please enter your password", getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
		}

		forgotPasswordView = (TextView) findViewById(Ids.txt_forgotpasswd);
		forgotPasswordView.setOnClickListener(new ForgotPasswordListener(this));
		findViewById(Ids.btn_login).setOnClickListener(new PasswordLoginListener(this));
		inputType = getIntent().getIntExtra("type", InputType.TYPE_CLASS_TEXT);
		final EditText txtPassword = (EditText) findViewById(Ids.edit_password);
		// Any other value, including TYPE_CLASS_NUMBER or an unrelated number, gives the numeric
		// field with the 'PIN number' hint.
		if (inputType == InputType.TYPE_CLASS_TEXT)
		{
			// This is the text class with the password variation flag set.
			txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			txtPassword.setHint("Password");
		}
		else
		{
			txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtPassword.setHint("PIN number");
		}
		txtPassword.setOnEditorActionListener(new PasswordEditorActionListener(this));
		final String showPasswordLabel = getResources().getString(Strings.show_password);
		// The show/hide listener receives this activity, the localised show-password label and the
		// password field it acts on.
		findViewById(Ids.show_hide).setOnClickListener(new ShowHidePasswordListener(this, showPasswordLabel, txtPassword));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.logEvent("login-pw");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
		}
	}

}
