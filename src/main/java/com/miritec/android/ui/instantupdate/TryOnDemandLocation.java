/*
 * Invites the user to try on-demand location, with text built from the first name and a duration.
 * The close and continue buttons each pass this activity to their own listener.
 */
package com.miritec.android.ui.instantupdate;

import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class TryOnDemandLocation extends BaseActivity2 {
	public void onCreate(Bundle savedInstanceState) {		
		super.initView(savedInstanceState, Layout.on_demand_location_try);
		
		// The pattern takes two arguments in this order: first name, then the value of
		// getDuration.
		String infoString = String.format(getString(Strings.try_on_demand_location), getFirstName(), getDuration());
		((TextView)findViewById(Ids.txt_info)).setText(infoString);
		findViewById(Ids.btn_close).setOnClickListener(new TryLocationCloseClickListener(this));
		findViewById(Ids.btn_continue).setOnClickListener(new TryLocationContinueClickListener(this));
	}
}
