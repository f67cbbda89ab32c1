/*
 * Asks the user to rate the app, with a no button handled by RateNoClickListener and a rate button
 * handled by RateClickListener.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AppRater;

public class RateAlert extends BaseActivity{

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Layout.rate_alert);

        
        
        this.findViewById(Ids.bt_no).setOnClickListener(new RateNoClickListener(this));
        View yesViewButton = this.findViewById(Ids.bt_rate);
        yesViewButton.setOnClickListener(new RateClickListener(this));
        
        
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Logged in onResume, so the event counts each return to the foreground and not just the
    	// first display.
    	Analytics.trackEvent("apprater-show");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Marking in onStop records the prompt as shown whichever way the screen stops being
        // visible, whether through a button, back or another app.
        AppRater.markShown(this);
    }

    
}
