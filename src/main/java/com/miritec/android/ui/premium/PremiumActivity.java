/*
 * Premium hub for subscribers. onCreate sets up a title bar with both side buttons hidden, reads
 * the user's email from the "email" extra, creates a PremiumSupportHelper, and attaches a listener
 * holding this activity to each of the four support views. sendFeedbackEmail opens an email
 * chooser for a feedback message to support, falling back to a toast. Each start tracks a
 * "premium" event.
 */
package com.miritec.android.ui.premium;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;

public class PremiumActivity extends BaseActivity {
	
	private TitleBar topBar;
	PremiumSupportHelper supportHelper;
	/**
	 * onCreate overwrites this with the intent extra, so it becomes null when the extra is absent,
	 * despite the empty default.
	 */
	String userEmail = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(Layout.premium_subscribed);
		View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
		topBar = new TitleBar(mainView);
		topBar.setLeftVisibility(View.GONE);
		topBar.setRightVisibility(View.GONE);
		topBar.setMode(TopBarMode.NONE);
		String title = this.getResources().getString(Strings.premium_title);
		topBar.setTitle(title);
		supportHelper = new PremiumSupportHelper(this);
		
		//get the user email
		Intent i = getIntent();
		userEmail = i.getStringExtra("email");
		
		View stolenPhoneView = findViewById(Ids.stolen_phone);
		View emailSupportView = findViewById(Ids.email_support);
		View callSupportView = findViewById(Ids.call_support);
		
		stolenPhoneView.setOnClickListener(new StolenPhoneClickListener(this));
		emailSupportView.setOnClickListener(new EmailSupportClickListener(this));
		callSupportView.setOnClickListener(new CallSupportClickListener(this));
		
		View liveAdvisorBtn = findViewById(Ids.call_live_advisor_btn);
		liveAdvisorBtn.setOnClickListener(new LiveAdvisorClickListener(this));
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.track("premium");
	}
	
	/**
	 * Same flow as EmailSupportActivity.sendEmail, but with a fixed "Feedback" subject and an
	 * empty body, so the user writes the message in the mail app.
	 */
	final void sendFeedbackEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"premium@support.example"});
		String subject = "Feedback";
		String body = "";
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		try {
		    startActivity(Intent.createChooser(i, this.getResources().getString(Strings.sending_mail)));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(this, Strings.no_email_client_installed, Toast.LENGTH_SHORT).show();
		}
	}	
	
}
