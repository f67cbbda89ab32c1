/*
 * Reports that a check-in could not be sent and offers cancel (FailedCancelListener) and try again
 * (TryAgainListener). In airplane mode the first launch starts a copy of itself flagged with
 * airplane_relaunch and finishes. The flagged copy skips that step, so the relaunch happens at
 * most once per chain.
 */
package com.miritec.android.ui.checkin;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity;

public class FailedSentAlert extends BaseActivity {

		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // in airplane mode, open a new failed alert and close this one
        boolean isAirplane = Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        // Without the flag, the relaunched copy would see airplane mode again and relaunch itself
        // endlessly.
        if(isAirplane && !this.getIntent().getBooleanExtra("airplane_relaunch", false)) { 
           this.startActivity(this.createIntent(FailedSentAlert.class).putExtra("airplane_relaunch", true));
           this.finish();
        }
        
        // This runs even after finish() above, because finish() does not end onCreate, so the
        // finishing instance still inflates its layout.
        super.onCreate(savedInstanceState, Layout.failed_sent_alert);
        
        TextView msg = (TextView) this.findViewById(Ids.message);
                
        View.OnClickListener cancelListener = new FailedCancelListener(this);
        
        View cancelBtn = this.findViewById(Ids.cancel_btn);
        cancelBtn.setOnClickListener(cancelListener);
        
        View.OnClickListener tryAgainListener = new TryAgainListener(this);
        View tryAgainBtn = this.findViewById(Ids.try_again_btn);
        tryAgainBtn.setOnClickListener(tryAgainListener);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	}
	
	
	@Override
	protected void onStop() {
        super.onStop();
	}
}
