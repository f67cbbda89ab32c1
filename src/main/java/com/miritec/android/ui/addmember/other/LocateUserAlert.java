/*
 * Shows a waiting screen while a member's phone is located and drives a single background
 * LocateTask. onCreate fills the information text, wires Close and creates the task. startLocating
 * runs the task once with the member id and a transaction id taken from the intent. onStart
 * prepares the animated logo. The task waits on its lock object, which wakeLocateTask signals when
 * the activity stops, and closeReceiver unregisters the result receiver and finishes.
 */
package com.miritec.android.ui.addmember.other;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity2;

public class LocateUserAlert extends BaseActivity2 {
	
	boolean locating = false;
	
	final int delayMillis = 1500;
	
	ImageView logoView;
	AnimationDrawable animation;
	Runnable animationRunnable;
	
	LocationResultReceiver locationReceiver;
	LocateTask locateTask;

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("instant-locate-user");
		logoView = (ImageView) findViewById(Ids.animatedLogo);
		logoView.setBackgroundResource(Drawables.logo_on_trans);
		// The cast holds only because the background just set is an animation-list drawable, which
		// getBackground returns as an AnimationDrawable.
		animation = (AnimationDrawable) logoView.getBackground();
		animationRunnable = new AnimationRunnable(this);
	}

	@Override
	protected void onStop() {
		wakeLocateTask();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle b) {
		super.initLayout(b, Layout.locate_user);
		
		Resources r = this.getResources();
		Spanned s = Html.fromHtml(r.getString(Strings.add_member_other_phone_location_information));
		TextView tv3 = (TextView) findViewById(Ids.information);
		tv3.setText(s);
		
		findViewById(Ids.btn_close).setOnClickListener(new CloseListener(this));
		
		// An AsyncTask instance can execute only once, so this one instance is the only locate run
		// this activity can start.
		locateTask = new LocateTask(this);
	}
	
	@Override
	public void startLocating() {
		// The PENDING check makes repeated calls no-ops. Calling execute on a running or finished
		// task throws IllegalStateException.
		if (locateTask != null && locateTask.getStatus() == AsyncTask.Status.PENDING) {
			String mid = getMemberId();
			// getStringExtra returns null when the extra is absent, and that null is passed to the
			// task unchanged.
			String transactionId = getIntent().getStringExtra("com.miritec.android.ui.LOCATING_TRANSACTION_ID");
			locateTask.execute(mid, transactionId);
		}
	}
	
	// Wakes the locate task if it is waiting on its lock
	final void wakeLocateTask() {
		// Only a running task can be waiting. notifyAll must be called while holding the lock's
		// monitor, or it throws IllegalMonitorStateException.
		if (locateTask != null && locateTask.getStatus() == AsyncTask.Status.RUNNING) {
			synchronized (locateTask.lock) {
				locateTask.lock.notifyAll();
			}
		}
		
	}
	
	final void closeReceiver() {
		if (locationReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that isn't
				// registered. The error is logged, and the finally block clears the field so later
				// calls skip unregistering.
				unregisterReceiver(locationReceiver);
			} catch (IllegalArgumentException e) {
				Logger.warn("LocateUserAlert", "LocationResultReceiver not registered");
			} finally {
				locationReceiver = null;
			}
		}
		// finish runs whether or not a receiver was present.
		finish();
	}

}
