/*
 * Order form for the advisor service. onCreate shows the title bar text, hides the other top bar
 * parts and creates the OrderHandler, and each resume reattaches the Submit listener and sets the
 * pricing text. The result defaults to 106. Any other result from a child is forwarded and the
 * screen finishes. Dialog id 10 is built as an InstantUpdateDialog with UpdateDialogListener.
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

public class AdvisorBuyActivity extends BaseActivity2 {

	final int requestCode = 1;
	OrderHandler orderHandler;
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

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.advisor_buy_screen);

		((TextView) findViewById(Ids.top_bar_title)).setVisibility(View.VISIBLE);
		((TextView) findViewById(Ids.top_bar_title)).setText(Strings.advisor_screen_title);

		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);

		// The handler is created once per activity instance, before any resume runs
		// setupInstructions.
		orderHandler = new OrderHandler(this);

		// The default 106 is what the caller receives if the user leaves without a child reporting
		// another result.
		setResult(106);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because this runs on every resume, the submit listener and instructions are set again
		// each time the screen returns to the foreground.
		setupInstructions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked. For example, a child returning RESULT_OK is forwarded
		// and this screen closes, while a child returning 106 keeps the form open.
		if (resultCode != 106) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 10 creates a dialog; other ids return null.
		switch (id) {
			case 10:
				UpdateDialogListener dialogListener = new UpdateDialogListener(this);
				dialog = new InstantUpdateDialog(this, dialogListener);
		}
		return dialog;
	}

	private void setupInstructions() {
		findViewById(Ids.submit_order_btn).setOnClickListener(new SubmitOrderListener(this));

		TextView instructions = (TextView) findViewById(Ids.txt_instructions);
		// fromHtml renders the b tags in this fixed text as bold.
		instructions.setText(Html.fromHtml("This service is free for 30 days, after which you will be billed <b>$9.99 per month</b> (price includes your whole family). If you cancel within the trial period you will not be charged."));
	}
}
