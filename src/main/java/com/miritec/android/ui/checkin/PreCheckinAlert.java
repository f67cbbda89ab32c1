/*
 * Shows a message before a check-in, then moves on to the dialog carried as the NEXT_DIALOG
 * parcelable extra. Continue is handled by ContinueClickListener and the don't-show checkbox by
 * DontShowCheckedListener.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.ui.BaseActivity;

/**
 * Message shown before a checkin; when the user chose not to see it again,
 * the next dialog is started right away
 */
public class PreCheckinAlert extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    // The next dialog is read first so it can be started even when this message is skipped.
	    final Intent appIntent = this.getIntent().getParcelableExtra("com.miritec.ui.NEXT_DIALOG");
	    
	    // The preference defaults to true, so the message shows unless it was turned off. When
	    // skipped, setup below still runs, because finish() does not end onCreate.
	    if (false == SettingsPrefs.getBoolean(this, "show_message_alert", true)) {
            this.finish();
            startActivity(appIntent);
        }
	    
		super.onCreate(savedInstanceState, Layout.precheckin_alert);
		
		int type = this.getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);
		// Status type 2 and every other value get the same background.
		if(2 == type){
		    View preLayout = this.findViewById(Ids.prechekin_background);
		    preLayout.setBackgroundResource(Drawables.alert_bg);
		} else {
		    View preLayout = this.findViewById(Ids.prechekin_background);
		    preLayout.setBackgroundResource(Drawables.alert_bg);
		}
		
		View btn = this.findViewById(Ids.continue_btn);
		btn.setOnClickListener(new ContinueClickListener(this));
		
		CheckBox checkbox = (CheckBox) findViewById(Ids.prechekin_dont_show);
		checkbox.setOnCheckedChangeListener(new DontShowCheckedListener(this));
	}
}
