package com.miritec.android.ui.checkin;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity;

/**
 * Simple countdown before we actually do a checkin
 * Provides cancel button to back out
 */
public class CountingAlert extends BaseActivity {
	
	/**
	 * countdown value, reset to 11 when the countdown starts
	 */
	int countdown = 11;
	
	/**
	 * Vibrator service
	 */
	Vibrator vibrator = null;
	
	/**
	 * we'll fade the number each second
	 */
	AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
	
	/**
	 * Shows the 10 9 8... countdown
	 */
	TextView countdownText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	    // if airplane mode, show an error and bail
	    boolean isAirplane = Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	    if(isAirplane) {
	       this.startActivity(this.createIntent(FailedSentAlert.class));
	       this.finish();
	    }
	    
		super.onCreate(savedInstanceState, Layout.counting_alert);
		
		// Window animations are turned off so only the slide_down transition set next plays.
		this.getWindow().setWindowAnimations(0);
		this.overridePendingTransition(Anim.slide_down, Anim.slide_down);
		
		// Type 2 keeps the layout's own background; any other value, including the default 1, uses
		// alert_bg.
		int type = this.getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);
		if(2!=type){
		    View bgView = this.findViewById(Ids.counting_background);
		    bgView.setBackgroundResource(Drawables.alert_bg);
		}
		startCountdown();
	}

	/**
	 * Set the button listeners, initialize and start 
	 * the countdown
	 */
	private void startCountdown() {
		
		View.OnClickListener cancelListener = new CountingCancelListener(this);
		this.findViewById(Ids.cancel_btn).setOnClickListener(cancelListener);

		this.vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		this.countdownText = (TextView) this.findViewById(Ids.txt_countdown);
		
		// Setup the animation to fade the number over a one second period
		this.fadeAnimation.setInterpolator(new AccelerateInterpolator());
		this.fadeAnimation.setRepeatMode(Animation.INFINITE);
		// Nine repeats plus the first run give ten one-second fades.
		this.fadeAnimation.setRepeatCount(9);
		this.fadeAnimation.setDuration(1000L);
		
		Animation.AnimationListener listener = new CountdownAnimationListener(this); 
		
		this.fadeAnimation.setAnimationListener(listener);
		this.countdownText.setAnimation(this.fadeAnimation);
		
		this.countdown = 11;
		// startNow sets the start time to the current moment rather than waiting for the first
		// draw.
		this.fadeAnimation.startNow();
	}
}
