/*
 * Displays one public office passed as a parcelable extra, showing its icon, name, two-line
 * address and phone. It also logs an analytics event chosen by the office type. The close button
 * only finishes the activity.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.map.PublicOffice;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.shared.utils.Analytics;

/**
 * Shows a single public office with its address and phone number
 *
 */
public class OfficeAlert extends BaseActivity {

	private PublicOffice office = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Layout.office_alert);
		
		// The office extra must be present, because its type is read straight away below.
		this.office = this.getIntent().getParcelableExtra("com.miritec.ui.OFFICE");
		
		// Switches on the constant's position in its enum: the first three log the fire, police
		// and hospital events in that order, and any later constant logs nothing.
		switch(this.office.type.ordinal()) {
		case 0:
		    Analytics.trackEvent("resources-fire");
		    break;
		case 1:
		    Analytics.trackEvent("resources-police");
		    break;
		case 2:
		    Analytics.trackEvent("resources-hospital");
		    break;
		default:
		    break;
		}
			
		this.setupViews();
	}
	
	private void setupViews() {
		
		this.findViewById(Ids.close_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				OfficeAlert.this.finish();
			}
		});
		
		ImageView iv = (ImageView) this.findViewById(Ids.title_img);
		iv.setImageResource(office.getIconResource());
		
		TextView tv = (TextView) this.findViewById(Ids.title);
		tv.setText(office.name);
		
		TextView addrTv = (TextView) this.findViewById(Ids.txt_address);
		// Both address lines share one view, separated by a newline, so "12 Main St" and
		// "Springfield" appear on two lines.
		addrTv.setText( office.getAddressLine1() + "\n" + office.getAddressLine2());
		
		TextView phoneTv = (TextView) this.findViewById(Ids.phone);
		phoneTv.setText(office.phone);
		
		
	}
}
