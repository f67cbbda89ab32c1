/*
 * Collects the phone number of someone to track. The field reformats as the user types and can be
 * prefilled from the intent, and Continue hands off to ContinueListener, with the TrackHandler
 * created here. A child started with request 104 that returns RESULT_OK closes this screen with
 * the same result. Each resume logs an analytics event.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.widget.EditText;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class OtherPhoneTrackActivity extends BaseActivity2 {

	TrackHandler trackHandler;

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.other_phone_track);

		trackHandler = new TrackHandler(this);

		EditText phoneNumber = (EditText) findViewById(Ids.phone_number);
		// The watcher formats digits into the locale's grouping as the user types.
		phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
		// A null or empty extra falls back to the fixed back title.
		if (TextUtils.isEmpty(backTitle)) {
			setBackTitle("Setup Tracking");
		}
		
		if (getIntent().hasExtra("com.miritec.ui.PHONE_NUMBER")) {
			// The text is set after the watcher is attached, so the prefilled number is formatted
			// the same way typed input is.
			phoneNumber.setText(getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
		}

		findViewById(Ids.continue_btn).setOnClickListener(new ContinueListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For example, a 104 request returning RESULT_OK forwards RESULT_OK and finishes, while
		// RESULT_CANCELED keeps the form open.
		if (requestCode == 104 && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logEvent("other-phone-invite");
	}

}
