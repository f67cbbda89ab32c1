/*
 * Answers a request asking whether the user is safe by showing a dialog of check-in options once
 * the service is ready. The requesting member is looked up through the user id extra. Option taps
 * go to CheckinOptionClickListener and dismissal goes to CheckinSelectDismissListener.
 */
package com.miritec.android.ui.checkin;

import android.app.AlertDialog;
import android.os.RemoteException;
import android.widget.ListAdapter;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

public class CheckinSelectActivity extends BaseActivity2 {
		
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackEvent("accept-request");
    }

    @Override
	public void onServiceReady() {  
	    
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		String userId = getIntent().getStringExtra("com.miritec.push.USER_ID");
		
		try {
            FamilyMember u = this.getService().getMember(userId);
            // If no member matches the id, the dialog gets a generic family title instead of one
            // that starts with the member's first name.
            if(u == null) {
                dlg.setTitle("Your family wants to know if you are safe");
            }
            else {
                dlg.setTitle(String.format("%s wants to know if you are safe", u.firstName));
            }
            
            ListAdapter adapter = new CheckinOptionsAdapter(this);
            
            dlg.setAdapter(adapter, new CheckinOptionClickListener(this));
            
            AlertDialog ad = dlg.show();
            ad.setOnDismissListener(new CheckinSelectDismissListener(this));
            
        } catch (RemoteException e) {
            // If the service call fails, no dialog is shown and the activity closes.
            Logger.error("CheckinSelectActivity", "Could not get user", e);
            finish();
        }
		
	}
}
