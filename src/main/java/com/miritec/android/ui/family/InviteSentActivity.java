/*
 * Shows the confirmation after a member invite and picks its wording from intent extras: a
 * REQUEST_CODE of 10, or no REQUEST_CODE, means an added member, and any other value means an
 * updated one. The plain panel is used when SHOW_INSTRUCTIONS is false and the member is missing
 * or has no smartphone; otherwise the instruction panel is used. Both paths fill three bullet
 * steps with the first name and the admin email. Done, back, and any RESULT_OK from a child all
 * close with RESULT_OK, and onStart logs a feature-phone or regular completion event.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;

public class InviteSentActivity extends BaseActivity2 {
    
    private Resources resources;
    private TitleBar titleBar;
    /**
     * Package-visible; it is the button added to the title bar, so it exists only after onCreate.
     */
    Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContent(savedInstanceState, Layout.add_family_invite_sent);        
        resources = getResources();        
    	Window w = getWindow();
    	View decor = w.getDecorView();
    	View content = decor.findViewById(android.R.id.content);
		titleBar = new TitleBar(content);
		titleBar.setVisibility(View.GONE);
		titleBar.setMode(TopBarMode.NONE);
		titleBar.setTitle(resources.getString(Strings.invitation_sent));
		titleBar.build();
		// The TitleBar is hidden with mode NONE, yet its DONE button is still kept and wired in
		// onResume.
		doneButton = titleBar.addButton(resources.getString(Strings.done_caps));
        if(getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
			// Only 10 counts as an add; for example, 11 sets the title to Member Updated.
			if(getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0) == 10) {
	            setBarTitle("Member Added");
			} else {
				setBarTitle("Member Updated");
			}
        } else {
            setBarTitle("Member Added");
        }
    	setTitle(Strings.add_family_droid_email);
    	
    	
		// Plain branch: taken when SHOW_INSTRUCTIONS is absent or false and the member is missing
		// or has no smartphone. When SHOW_INSTRUCTIONS is true, the else branch is always taken.
		if(!getIntent().getBooleanExtra("com.miritec.ui.SHOW_INSTRUCTIONS", false) && 
				(getMember() == null || !getMember().hasSmartPhone()) ) {
			Logger.log("InviteSentActivity", "Not showing instructions");
			TextView title; 
			// A resent invite shows panel_plain and fills both titles; otherwise only txt_title2
			// is filled. Each title's layout text serves as the format string, with the first name
			// as its argument.
			if( getIntent().getBooleanExtra("com.miritec.ui.INVITE_RESENT", false)) {
				findViewById(Ids.panel_plain).setVisibility(View.VISIBLE);
				title = ((TextView)findViewById(Ids.txt_title1));
				title.setText(String.format(title.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));				
				TextView title2 = (TextView) findViewById(Ids.txt_title2);
				title2.setText(String.format(title2.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
			} else {
	            title = ((TextView)findViewById(Ids.txt_title2));
	            title.setText(String.format(title.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
			}
            // When IS_FEATURE_PHONE equals "1", the chosen title's text is replaced with the
            // feature-phone message.
            if(getIntent().hasExtra("com.miritec.ui.IS_FEATURE_PHONE")) {
            	String isFeaturePhone = getIntent().getStringExtra("com.miritec.ui.IS_FEATURE_PHONE");
            	if(isFeaturePhone.equalsIgnoreCase("1")) {
                    title.setText(String.format(getString(Strings.reg_invite_featurephone_sent), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            	}
            }

            (((TextView)findViewById(Ids.txt_bullet1))).setText(String.format(getString(Strings.reg_invite_smartphone_step1), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            (((TextView)findViewById(Ids.txt_bullet2))).setText(String.format(getString(Strings.reg_invite_smartphone_step2), getIntent().getStringExtra("com.miritec.ui.ADMIN_EMAIL")));
            (((TextView)findViewById(Ids.txt_bullet3))).setText(String.format(getString(Strings.reg_invite_smartphone_step3), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            
    	} else {
            Logger.log("InviteSentActivity", "Showing instructions");
            /*
             * common instructions (smartphone invitation sent)
             */
            LinearLayout instructionsPanel = ((LinearLayout)findViewById(Ids.panel_instructions));
            // In this branch the instruction panel shows for an add (REQUEST_CODE 10 or absent)
            // and is hidden for an update.
            if(getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
        		if(getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0) == 10) {
        			instructionsPanel.setVisibility(View.VISIBLE);
        		} else {
        			instructionsPanel.setVisibility(View.GONE);
        		}
        	} else {
        		instructionsPanel.setVisibility(View.VISIBLE);
        	}

            /*
             * different instructions for a feature phone
             */
            if(getIntent().hasExtra("com.miritec.ui.IS_FEATURE_PHONE")) {
            	String isFeaturePhone = getIntent().getStringExtra("com.miritec.ui.IS_FEATURE_PHONE");
            	// A feature phone swaps to the plain panel. The second setText overwrites the
            	// first, so txt_title1 ends up showing the feature-phone message.
            	if(isFeaturePhone.equalsIgnoreCase("1")) {
                    instructionsPanel.setVisibility(View.GONE);
                    findViewById(Ids.panel_plain).setVisibility(View.VISIBLE);
                    TextView title = ((TextView)findViewById(Ids.txt_title1));
                    title.setText(String.format(title.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
                    title.setText(String.format(getString(Strings.reg_invite_featurephone_sent), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            	}
            }             
            
            // txt_title2 is filled and made visible in every path through this branch, including
            // the feature-phone case.
            TextView title = ((TextView)findViewById(Ids.txt_title2));
            title.setText(String.format(title.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            title.setVisibility(View.VISIBLE);

            (((TextView)findViewById(Ids.txt_bullet1))).setText(String.format(getString(Strings.reg_invite_smartphone_step1), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            (((TextView)findViewById(Ids.txt_bullet2))).setText(String.format(getString(Strings.reg_invite_smartphone_step2), getIntent().getStringExtra("com.miritec.ui.ADMIN_EMAIL")));
            (((TextView)findViewById(Ids.txt_bullet3))).setText(String.format(getString(Strings.reg_invite_smartphone_step3), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
    	}
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();        
        // The done listener is attached on each resume. The add button and map link are wired only
        // for an add; for an update the add button is hidden.
        doneButton.setOnClickListener(new DoneClickListener(this));
        if(getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
    		if(getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0) == 10) {
    	        findViewById(Ids.btn_add).setVisibility(View.VISIBLE);
    	        findViewById(Ids.btn_add).setOnClickListener(new AddMemberClickListener(this));
    	        // attach a listener to the map link
    	        findViewById(Ids.txt_link_gomap).setOnClickListener(new GoMapClickListener(this));
    		} else {
    			findViewById(Ids.btn_add).setVisibility(View.GONE);    			
    		}
    	} else {
	        findViewById(Ids.btn_add).setVisibility(View.VISIBLE);
	        findViewById(Ids.btn_add).setOnClickListener(new AddMemberClickListener(this));
	        // attach a listener to the map link
	        findViewById(Ids.txt_link_gomap).setOnClickListener(new GoMapClickListener(this));
    	}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child result other than RESULT_OK leaves this screen open; the request code is not
		// checked.
		if(resultCode == Activity.RESULT_OK) {
	        setResult(RESULT_OK);
	        finish();
		}
	}	

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // log back button presses
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.log("InviteSentActivity", "back button pressed");
            setResult(RESULT_OK);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Same IS_FEATURE_PHONE test as in onCreate: "1" logs the feature-phone completion, and
        // any other value or a missing extra logs the regular one. It fires on every start.
        if(getIntent().hasExtra("com.miritec.ui.IS_FEATURE_PHONE")) {
        	if(getIntent().getStringExtra("com.miritec.ui.IS_FEATURE_PHONE").equalsIgnoreCase("1")) {
        		Analytics.trackEvent("add-fm-feature-done");
        	} else {
        		Analytics.trackEvent("add-fm-done");
        	}
        } else {
        	Analytics.trackEvent("add-fm-done");
        }
    }
}
