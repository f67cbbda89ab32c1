/*
 * Email form for premium support. onCreate builds a title bar, shows the fixed support address and
 * the user's address from the "email" extra, keeps the subject and body fields, and hands the
 * title bar's send button to SendEmailClickListener. sendEmail gives the typed subject and body to
 * whichever mail app the user picks. The onStart, onStop and onDestroy overrides only call the
 * superclass.
 */
package com.miritec.android.ui.premium;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;

public class EmailSupportActivity extends BaseActivity {

	private EditText subjectField;
	private EditText bodyField;
	private TitleBar topBar;
	private String userEmail;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Layout.email_form);
		// The content root is the view TitleBar is built on.
		View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
		topBar = new TitleBar(mainView);
		topBar.setLeftVisibility(View.GONE);
		topBar.setMode(TopBarMode.NONE);
		String title = this.getResources().getString(Strings.premium_support_email);
		topBar.setTitle(title);
		topBar.show();
				
		TextView fromSupport = (TextView) findViewById(Ids.to_email);
		TextView toUser = (TextView) findViewById(Ids.from_email);
		
		// This displayed address is the same literal used as the recipient in sendEmail, so the
		// two must be changed together.
		fromSupport.setText("premium@support.example");
		
		//get the user email
		Intent i = getIntent();
		userEmail = i.getStringExtra("email");
		toUser.setText(userEmail);
		
		Button sendNowBtn = topBar.findButton(Drawables.send_now);
	   	
	   	// Stored in fields so that sendEmail can read their current text later. sendEmail
	   	// therefore depends on onCreate having run.
	   	subjectField = (EditText) findViewById(Ids.subject_line);
	   	bodyField = (EditText) findViewById(Ids.email_body);
		
	   	sendNowBtn.setOnClickListener(new SendEmailClickListener(this));
	}
	
	
	/**
	 * The message/rfc822 type limits the chooser to email-capable apps. The subject and body are
	 * read at call time, so they reflect whatever the user has typed. If no app handles the
	 * intent, a short toast appears instead of the activity crashing.
	 */
	final void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"premium@support.example"});
		String subject = subjectField.getText().toString();
		String body = bodyField.getText().toString();
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		try {
		    startActivity(Intent.createChooser(i, this.getResources().getString(Strings.sending_mail)));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(this, Strings.no_email_client_installed, Toast.LENGTH_SHORT).show();
		}
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
}
