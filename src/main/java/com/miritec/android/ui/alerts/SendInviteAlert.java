/*
 * Shows a send-invite form whose button is handled by SendInviteClickListener, and logs an
 * analytics event on each resume.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.widget.EditText;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.shared.utils.Analytics;

public class SendInviteAlert extends BaseActivity2 {
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Analytics.trackEvent("mini-profile-send-invite");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Layout.send_invite_alert);
		
		this.findViewById(Ids.send_invite).setOnClickListener(new SendInviteClickListener(this));
	}



    /**
     * The email field is filled in this callback, not in onCreate, so it stays empty until the
     * base activity reports its service ready.
     */
    @Override
    public void onServiceReady() {
        
        EditText edit = (EditText)this.findViewById(Ids.email);
        edit.setText(getMemberEmail());
    }
}
