/*
 * Shows the advisor service screen. It starts on the unsubscribed layout, and
 * refreshSubscriptionState switches between the subscribed and unsubscribed layouts based on the
 * service, then sets the toggle from the active user's map-advisor setting. When a child started
 * with request 104 returns anything other than 106, the result is passed on and the unsubscribed
 * screen is rebuilt, and the activity stays open. Each start logs an analytics event.
 */
package com.miritec.android.ui.advisor;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;

public class AdvisorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// Start on the unsubscribed screen
		showUnsubscribedScreen();
	}

	// ///////////////////////////////////////////////////
	// PRIVATE METHODS
	// ///////////////////////////////////////////////////
	private void showUnsubscribedScreen() {
		// setContentView replaces the whole view tree, so the connect listener must be attached
		// again after every call.
		setContentView(Layout.advisor_screen_unsubscribed);
		ScrollView mScrollView = (ScrollView) findViewById(Ids.advisorScrollView);
		Button connectToAdvisorButton = (Button) findViewById(Ids.connectToAdvisorButton);
		connectToAdvisorButton.setOnClickListener(new UnsubscribedConnectListener(this));
		// Scrolling to the top makes a rebuilt screen start at its first line, not at the old
		// scroll position.
		mScrollView.scrollTo(0, 0);
	}

	// ///////////////////////////////////////////////////
	// Life Cycle Methods
	// ///////////////////////////////////////////////////
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("advisor-activity");
	}

	// ///////////////////////////////////////////////////
	// Overriding Activity Methods
	// ///////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For example, a 104 request returning RESULT_OK sets RESULT_OK for the caller and redraws
		// the unsubscribed screen. Unlike the other advisor screens, this one does not finish.
		if (requestCode == 104) {
			if (resultCode != 106) {
				setResult(resultCode);
				showUnsubscribedScreen();
			}
		}
	}

	// ///////////////////////////////////////////////////
	// PUBLIC METHODS
	// ///////////////////////////////////////////////////
	@Override
	public void refreshSubscriptionState() {
		try {
			// Calls through getService() can throw RemoteException. The catch only logs, so a
			// failure leaves whichever layout was set before it and may skip updating the toggle.
			if (getService().isAdvisorActive())
				setContentView(Layout.advisor_screen_subscribed);
			else {
				setContentView(Layout.advisor_screen_unsubscribed);
				Button connectToAdvisorButton = (Button) findViewById(Ids.connectToAdvisorButton);
				// This listener differs from the one set in showUnsubscribedScreen, so the same
				// button behaves according to which path built the screen.
				connectToAdvisorButton.setOnClickListener(new RefreshConnectListener(this));
			}
			ToggleButton tb = (ToggleButton) findViewById(Ids.toggleButton);

			// Because && short-circuits, getActiveUser() is called only when the advisor is
			// active. An inactive service always leaves the toggle unchecked.
			if (getService().isAdvisorActive() && getService().getActiveUser().getMapAdvisor())
				tb.setChecked(true);
			else
				tb.setChecked(false);

		} catch (RemoteException e) {
			Logger.error("AdvisorActivity", "Unable to get active family member");
		}
	}

}
