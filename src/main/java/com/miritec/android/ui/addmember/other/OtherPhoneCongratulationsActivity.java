/*
 * Confirms that a member was added, filling a statement and a question with the member's name and
 * wiring No Thanks and Set Up Tracking buttons. When a child started with request code 104 returns
 * RESULT_OK, this screen passes that result to its own caller and closes.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class OtherPhoneCongratulationsActivity extends BaseActivity2 {
	
	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.other_phone_congratulations);
		
		Resources r = getResources();
		TextView tv = null;
		
		tv = (TextView) findViewById(Ids.txt_statement);
		// Each string resource is a format whose placeholder takes the member name.
		tv.setText(String.format(r.getString(Strings.add_member_added_statement), getMemberName()));
		
		tv = (TextView) findViewById(Ids.txt_question);
		tv.setText(String.format(r.getString(Strings.add_member_added_question), getMemberName()));
		
		NoThanksListener no = new NoThanksListener(this);
		findViewById(Ids.btn_no_thanks).setOnClickListener(no);
		findViewById(Ids.btn_setup_tracking).setOnClickListener(new SetupTrackingListener(this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other pair leaves the screen open. For example, a 104 request returning
		// RESULT_CANCELED keeps it showing.
		if (requestCode == 104 && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}
	}

}
