/*
 * Shows a "coming soon" notice for on-demand location. The info text is filled in with the user's
 * first name, and a link line is rendered from HTML. The link and the close button each pass this
 * activity to their own click listener.
 */
package com.miritec.android.ui.instantupdate;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class OnDemandLocationSoon extends BaseActivity2 {
	public void onCreate(Bundle savedInstanceState) {
		super.initView(savedInstanceState, Layout.on_demand_location_soon);

		TextView infoText = (TextView) findViewById(Ids.txt_info);
		// The resource string serves as the format pattern, so it needs a placeholder for the
		// value returned by getFirstName.
		String onSoonString = String.format(getString(Strings.on_demand_location_soon), getFirstName());
		infoText.setText(onSoonString);

		TextView onPremiumLink = (TextView) findViewById(Ids.txt_link);
		onPremiumLink.setText(Html.fromHtml(getString(Strings.on_demand_location_soon_link)));
		onPremiumLink.setOnClickListener(new SoonLinkClickListener(this));

		findViewById(Ids.btn_close).setOnClickListener(new SoonCloseClickListener(this));
	}
}
