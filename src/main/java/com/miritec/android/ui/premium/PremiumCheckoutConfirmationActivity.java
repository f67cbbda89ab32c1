/*
 * Shown after a premium checkout completes. It keeps only the title of the shared top bar, hands
 * the continue button to its own listener, and makes back navigation report RESULT_OK, so leaving
 * either way does not look like a cancellation.
 */
package com.miritec.android.ui.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class PremiumCheckoutConfirmationActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initView(savedInstanceState, Layout.premium_checkout_confirmation_screen);
		
		//set the top bar title
		// we aren't using the TitleBar class here!
		TextView topBarTitle = (TextView) findViewById(Ids.top_bar_title);
		topBarTitle.setVisibility(View.VISIBLE);
		topBarTitle.setText(Strings.premium_checkout_confirmation_title);
		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		
		findViewById(Ids.continue_btn).setOnClickListener(new ConfirmationContinueClickListener(this));
	}
	
	
	public void onBackPressed() {
		// The result has to be set before super.onBackPressed, which finishes the activity.
		// Setting it afterwards would not reach the caller, which would then see RESULT_CANCELED.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
		
}
