/*
 * Shows a notice about supported carriers with a Back button over a translucent window, and logs
 * an analytics event each time it resumes.
 */
package com.miritec.android.ui.addmember.other;

import android.os.Bundle;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity;

public class OtherPhoneSupportedCarrierAlert extends BaseActivity {

	@Override
	protected void onCreate(Bundle b) {
		super.initContent(b, Layout.other_phone_supported_carrier);
		// This replaces the theme's window background after the content is set, so the layout
		// appears over the translucent drawable.
		getWindow().setBackgroundDrawableResource(Drawables.translucent);
		
		findViewById(Ids.btn_back).setOnClickListener(new BackListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logEvent("instant-supported-carrier");
	}

}
