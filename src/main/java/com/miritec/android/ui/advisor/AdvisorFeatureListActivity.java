/*
 * Displays the advisor feature list in a plain Activity, without the base classes used elsewhere.
 * It builds a TitleBar over the window's content view and sets it hidden, with no mode and the
 * live-advisor title, then applies those settings. The header layout view is looked up and kept in
 * a field, and the result callback only delegates to the superclass.
 */
package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;

/**
 * Shows the list of features of the Advisor service.
 */
public class AdvisorFeatureListActivity extends Activity {

	/**
	 * The tag holds the class name as a constant string.
	 */
	protected final String tag = "AdvisorFeatureListActivity";
	private TitleBar topBar;
	private View headerLayout;

	// ///////////////////////////////////////////////////
	// Life Cycle Methods
	// ///////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layout.advisor_screen_feature_list);

		// Initialize the top bar
		View decorHolder = getWindow().getDecorView().findViewById(android.R.id.content);
		topBar = new TitleBar(decorHolder);

		// Configure the top bar's title
		topBar.setVisibility(View.GONE);
		topBar.setMode(TopBarMode.NONE);
		topBar.setTitle(getResources().getString(Strings.advisor_247_live_advisor));
		// update is called last, after visibility, mode and title have all been set.
		topBar.update();

		headerLayout = findViewById(Ids.header_layout);
	}

	// ///////////////////////////////////////////////////
	// Overriding Activity Methods
	// ///////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
