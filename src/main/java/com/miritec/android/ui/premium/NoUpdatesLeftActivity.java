/*
 * Explains why the user cannot update right now. onCreate builds a title bar with a close button
 * and wires the try-free view to its listener. refresh fills the bottom copy with the monthly
 * premium price. Any result from a launched activity closes this screen. Each start tracks a
 * premium-usage analytics event.
 */
package com.miritec.android.ui.premium;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;

import java.text.DecimalFormat;

/**
 * Use this activity as a container to show the user
 * why they cannot update right now.  
 *
 */
public class NoUpdatesLeftActivity extends BaseActivity {

	protected final String TAG = "NoUpdatesLeftActivity";
	private View headerLayout;
	private TitleBar topBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(Layout.no_updates_left);
		View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
		topBar = new TitleBar(mainView);
		topBar.setLeftVisibility(View.GONE);
		topBar.setMode(TopBarMode.NONE);
		String title = this.getResources().getString(Strings.no_updates_left_title);
		topBar.setTitle(title);
		topBar.show();
		
		
		// The right button shows the close text, and its listener is attached just below.
		topBar.setRightText(this.getString(Strings.close_caps));
				
		topBar.getRightButton().setOnClickListener(new NoUpdatesCloseClickListener(this));
		
		
		headerLayout = findViewById(Ids.header_layout);
		findViewById(Ids.try_free).setOnClickListener(new TryFreeClickListener(this));
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes whatever the request or result code, so returning from any activity started
		// here also closes this screen.
		finish();
	}
	
	
	@Override
	public void refresh(){
		super.refresh();
		try {
			TextView bottomText = ((TextView)findViewById(Ids.copy4));
			
			// "0.##" drops trailing zeros and keeps at most two decimals: 5.00 shows as "5", 4.50
			// as "4.5", 4.99 as "4.99". Extra digits are rounded half-even, DecimalFormat's
			// default.
			DecimalFormat formatter = new DecimalFormat("0.##");
			
			// getPricing can throw RemoteException. If it does, the copy keeps its layout text and
			// only a debug log records the failure.
			String franken = String.format(this.getString(Strings.no_updates_left_copy4), formatter.format(getPricing().getMonthlyPrice()));
			bottomText.setText(franken);
			
		} catch (RemoteException e) {
			Logger.d(TAG, "Unable to modify the price point text for premium");
		}
	}

	@Override
	protected void onStart() {		
		super.onStart();
		Analytics.track("feature-premium-used");
	}
}
