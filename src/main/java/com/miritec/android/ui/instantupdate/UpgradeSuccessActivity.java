/*
 * Confirms a finished upgrade under an "Upgrade" title and hands the continue button to its own
 * listener. Tracking runs in onResume, so the success event is recorded every time the screen
 * returns to the foreground, not just once.
 */
package com.miritec.android.ui.instantupdate;

import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class UpgradeSuccessActivity extends BaseActivity2 {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initView(savedInstanceState, Layout.upgrade_success);
		((TextView) findViewById(Ids.txt_backtitle)).setText("Upgrade");
		findViewById(Ids.continue_btn).setOnClickListener(new UpgradeSuccessContinueClickListener(this));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.track("instant-purchase-success");
	}
		
}
