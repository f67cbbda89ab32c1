/*
 * Shows a phone-choice screen whose continue button is handled by ContinueClickListener, and
 * builds a PhoneChooserHelper in onCreate. Back returns RESULT_CANCELED with a copy of the
 * starting extras. A child result under request code 0 either closes with RESULT_OK or merges the
 * child's extras into this activity's intent and sets them as the pending result.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.res.Layout;
import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class ChoosePhoneActivity extends BaseActivity2 {
	
	PhoneChooserHelper helper;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContent(savedInstanceState, Layout.add_family_choose_phone);
        setBarTitle("Choose Phone");
        helper = new PhoneChooserHelper(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        final View continueButton = findViewById(Ids.btn_continue);
        continueButton.setOnClickListener(new ContinueClickListener(this));
        Analytics.trackEvent("add-fm-choose");
    }
    
	@Override
	public void onBackPressed() {
        Intent result = new Intent();
        result.putExtras(getIntent());
		setResult(Activity.RESULT_CANCELED, result);
        finish();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0) { 
			// success, we can end here
			if(resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// A non-OK result without data leaves any earlier pending result in place and
				// keeps this screen open.
				if(data != null) {
					getIntent().putExtras(data);
                    setResult(resultCode, data);
				}
			} 
		} 
	}

}
