/*
 * Presents two ways to activate the advisor service, each wired to its own button listener. The
 * activity reports 106 by default. Any other result from a child it started is handed to its
 * caller, and the screen finishes. Dialog id 10 is built as an InstantUpdateDialog backed by
 * ActivationDialogListener. setupButtons shows the title bar text, hides the other top bar parts
 * and sets the HTML prompt.
 */
package com.miritec.android.ui.advisor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

public class AdvisorActivationActivity extends BaseActivity2 {
	final int requestCode = 1;
	String name = "";
	String email = "";
	Spinner stateSpinner = null;
	EditText firstNameField = null;
	EditText lastNameField = null;
	EditText emailField = null;
	EditText phoneField = null;
	EditText addressField = null;
	EditText cityField = null;
	EditText zipField = null;
	EditText stateField = null;
	EditText countryField = null;
	EditText notesField = null;
	EditText promoField = null;
	Dialog dialog;
	ActivationTask activationTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState, Layout.advisor_activation);
		setupButtons();
		// Setting the default result after layout means back or Close reports 106 unless a child
		// result replaces it.
		setResult(106);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This check ignores the request code. For example, a child finishing with RESULT_OK (-1)
		// is forwarded and this screen closes, while a child returning 106 leaves it open.
		if (resultCode != 106) {
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 10 creates a dialog; every other id returns null.
		switch (id) {
			case 10:
				ActivationDialogListener dialogListener = new ActivationDialogListener(this);
				dialog = new InstantUpdateDialog(this, dialogListener);
		}
		return dialog;
	}

	private void setupButtons() {
		((TextView) findViewById(Ids.top_bar_title)).setVisibility(View.VISIBLE);
		((TextView) findViewById(Ids.top_bar_title)).setText(Strings.advisor_screen_title);

		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);

		TextView message = (TextView) findViewById(Ids.txt_prompt);
		// fromHtml renders the b tags in this literal as bold text.
		message.setText(Html.fromHtml("There are <b>2 ways</b> to activate this service"));

		findViewById(Ids.connectToAdvisorButton).setOnClickListener(new ConnectClickListener(this));
		findViewById(Ids.signupFromAppButton).setOnClickListener(new SignupClickListener(this));
	}
}
