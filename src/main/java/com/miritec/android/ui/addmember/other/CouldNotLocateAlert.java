/*
 * Shows the screen for a failed attempt to locate a member's phone. It first clears that member's
 * "located" notification, then picks one of two message layouts from an intent flag, fills its
 * intro line and three bullets with the member's name, and places it in the scrolling message
 * area. The activity reports result code 106 unless a listener changes it. Close and Try Again get
 * their own listeners, and each resume logs an analytics event.
 */
package com.miritec.android.ui.addmember.other;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;

public class CouldNotLocateAlert extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.could_not_locate);
		// Setting 106 first means leaving by back or Close hands the caller 106. The advisor
		// screens in this package treat 106 as a result that keeps them open.
		setResult(106);

		ScrollView sv = (ScrollView) findViewById(Ids.scroll_message);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag is the fixed prefix plus the member id, and the id is 1001. Only the
		// notification posted under that exact tag and id pair is removed, and cancelling when
		// none exists does nothing.
		notificationManager.cancel("com.miritec.service.LOCATED." + getMemberId(), 1001);
		
		// A missing extra defaults to true, so the app variant is shown unless the caller passes
		// false explicitly.
		boolean odlApp = getIntent().getBooleanExtra("com.miritec.ui.ODL_APP", true);
		
		View messageLayout = null;
		if (odlApp) {
			// Inflating with a null parent means the root's layout_* attributes are not applied
			// until the view is added to the ScrollView below.
			messageLayout = getLayoutInflater().inflate(Layout.could_not_locate_app, null);
			
			// Each string resource is a format whose first argument is filled by getMemberName(),
			// so the resource and the argument count must stay in step.
			String message = String.format(getString(Strings.odl_error_app_text), getMemberName());
			TextView textView = (TextView) messageLayout.findViewById(Ids.txt_info);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_app_bullet1), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet1);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_app_bullet2), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet2);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_app_bullet3), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet3);
			textView.setText(message);
			
		} else {
			messageLayout = getLayoutInflater().inflate(Layout.could_not_locate_instant, null);
			
			String message = String.format(getString(Strings.odl_error_instant_text), getMemberName());
			TextView textView = (TextView) messageLayout.findViewById(Ids.txt_info);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_instant_bullet1), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet1);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_instant_bullet2), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet2);
			textView.setText(message);
			
			message = String.format(getString(Strings.odl_error_instant_bullet3), getMemberName());
			textView = (TextView) messageLayout.findViewById(Ids.txt_bullet3);
			// Only the third instant bullet is parsed as HTML and made clickable, so only its
			// resource may carry markup. The other lines show their text literally.
			textView.setText(Html.fromHtml(message));
			textView.setOnClickListener(new BulletClickListener(this));
		}

		findViewById(Ids.btn_close).setOnClickListener(new CloseClickListener(this));
		findViewById(Ids.btn_try_again).setOnClickListener(new TryAgainClickListener(this));
		
		// A ScrollView may hold only one direct child, and addView throws IllegalStateException if
		// one remains. For that reason any content from the base layout is removed first.
		sv.removeAllViews();
		sv.addView(messageLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.logEvent("instant-could-not-locate");
	}

}
