/*
 * Confirms a successful advisor order, with the same title bar setup as the buy screen and a
 * Continue button. Pressing back reports RESULT_OK.
 */
package com.miritec.android.ui.advisor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class AdvisorBuySuccessActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.advisor_buy_success_screen);

		((TextView) findViewById(Ids.top_bar_title)).setVisibility(View.VISIBLE);
		((TextView) findViewById(Ids.top_bar_title)).setText(Strings.advisor_screen_title);

		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);

		findViewById(Ids.continue_btn).setOnClickListener(new ContinueListener(this));
	}

	@Override
	public void onBackPressed() {
		// setResult must come before super.onBackPressed, which finishes the activity. A parent
		// that forwards any result other than 106, such as the buy screen, then closes as well.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
