/*
 * Shows GPS details over a translucent window background, with a buy-now button handled by
 * BuyNowClickListener.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity2;

public class GpsDetailsAlert extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The two-argument base onCreate inflates the given layout.
        super.onCreate(savedInstanceState, Layout.gps_details_alert);
		
		this.getWindow().setBackgroundDrawableResource(Drawables.translucent);
		
		
		this.findViewById(Ids.buy_now_btn).setOnClickListener(new BuyNowClickListener(this));		
	}
}
