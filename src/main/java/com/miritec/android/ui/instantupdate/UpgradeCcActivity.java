/*
 * Card-payment upgrade screen for instant updates. onCreate fills the info text with the cost from
 * the intent and wires the expiry view and submit button to their listeners. Dialog id 1 builds a
 * call-me dialog. When the activity launched with request code 104 reports RESULT_OK, the screen
 * passes that result to its caller and finishes. Analytics events are tracked on every start and
 * on that success.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class UpgradeCcActivity extends BaseActivity2 {		
	/**
	 * Created in onCreate with this activity; this class only assigns it and never reads it.
	 */
	UpgradePresenter presenter;
	String costText = "";
	String instantCost = "";
	
	protected void onStart() {
		super.onStart();
		Analytics.track("instant-purchase");
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.initView(savedInstanceState, Layout.upgrade_cc);

		((TextView) findViewById(Ids.txt_backtitle)).setText("Upgrade");
		
		presenter = new UpgradePresenter(this);
		
		TextView upgradeInfoText = (TextView) findViewById(Ids.txt_upgrade_info);
		// The layout's own text is the format pattern, and the INSTANT_UPDATE_COST extra fills its
		// placeholder.
		upgradeInfoText.setText(String.format(upgradeInfoText.getText().toString(), getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST")));
		
		findViewById(Ids.expire).setOnClickListener(new UpgradeExpireClickListener(this));
		findViewById(Ids.btn_submit).setOnClickListener(new UpgradeSubmitClickListener(this));
	}	
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Only id 1 produces a dialog; any other id returns null, which tells the framework
			// there is no dialog for it.
			case 1:
				UpgradeCallMeListener listener = new UpgradeCallMeListener(this);
				dialog = new InstantUpdateCallMeDialog(this, listener);
				break;
			default:
				dialog = null;		
		}
		return dialog; 	
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
        super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from request 104 closes this screen. Other results, including
		// cancellations, leave the user here.
		if(requestCode == 104 && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
			Analytics.track("instant-purchase-success");
		}
    }

}
