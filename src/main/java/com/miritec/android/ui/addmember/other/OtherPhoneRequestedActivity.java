/*
 * Tells the user that a request went to another phone. It shows the number from the intent
 * formatted for display, creates a PhoneHandler, and wires Try Locate and Close. A prompt built
 * from an HTML string resource with the member's name invites an immediate locate. A child started
 * with request 104 that returns RESULT_OK closes this screen with the same result.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class OtherPhoneRequestedActivity extends BaseActivity2 {
	
	PhoneHandler phoneHandler;

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.other_phone_requested);
		
		// The empty default keeps the value non-null when the extra is absent, so formatNumber
		// gets an empty string instead of null.
		String number = "";
		Intent intent = getIntent();
		if (intent.hasExtra("com.miritec.ui.PHONE_NUMBER")) {
			number = intent.getStringExtra("com.miritec.ui.PHONE_NUMBER");
		}
		
		Resources r = getResources();
		
		TextView tv = null;
		
		// formatNumber applies the device's regional formatting to the raw digits, for display
		// only.
		String formattedNumber = PhoneNumberUtils.formatNumber(number);
		tv = (TextView) findViewById(Ids.phone_number);
		tv.setText(formattedNumber);
		
		phoneHandler = new PhoneHandler(this);
		
		findViewById(Ids.btn_try_locate).setOnClickListener(new TryLocateListener(this));
		findViewById(Ids.btn_close).setOnClickListener(new RequestedCloseListener(this));
		
		// getString with arguments formats the resource with the member name first, then fromHtml
		// turns its markup into styled text.
		Spanned s = Html.fromHtml(r.getString(Strings.add_member_other_phone_try_locate_now, getMemberName()));
		tv = (TextView) findViewById(Ids.txt_try_locate);
		tv.setText(s);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 104 request returning RESULT_OK closes this screen; other results leave it open.
		if (requestCode == 104 && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}
		
	}

}
