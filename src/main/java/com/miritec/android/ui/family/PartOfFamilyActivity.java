/*
 * Tells the user that a member already belongs to a family, filling the layout's title and message
 * templates from the FIRST_NAME, ADMIN_FULL_NAME and ADMIN_FIRST extras. The close control is
 * underlined through HTML and handled by CloseClickListener, sending is handled by
 * SendClickListener, and a PartOfFamilyClickListener is kept in a field. A child result of
 * RESULT_OK or 110 is passed up and closes this screen; any other result leaves it open.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity;

public class PartOfFamilyActivity extends BaseActivity {
	
    PartOfFamilyClickListener listener;
    
    @Override
    protected void onStart() {
        super.onStart();
		// Logged on each start, so returning to this screen logs the event again.
		Analytics.trackEvent("add-fm-merge");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContent(savedInstanceState, Layout.add_family_part_of_family);
        setBarTitle(getResources().getString(Strings.add_family));
        
        /*
         * set 'close' button properties
         */
        TextView closeButton = ((TextView)findViewById(Ids.btn_close));
        // Wraps the existing label in u tags so that Html.fromHtml renders it underlined; any
        // markup characters in the label are parsed as HTML too.
        String underlined = "<u>" + closeButton.getText().toString() + "</u>";
		closeButton.setText(Html.fromHtml(underlined));
        closeButton.setOnClickListener(new CloseClickListener(this));
        
        /*
         * set 'send' button properties
         */
        findViewById(Ids.btn_send).setOnClickListener(new SendClickListener(this));
        
        /*
         * set title properties
         */
        TextView title = ((TextView)findViewById(Ids.txt_title));
        title.setText(String.format(title.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
        
        /*
         * set message properties
         */
        TextView message = ((TextView)findViewById(Ids.txt_message));
        // The format arguments are positional: first name, admin full name, then admin first name.
        // A missing extra is formatted as the text null.
        message.setText(String.format(message.getText().toString(), 
        	getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"), 
        	getIntent().getStringExtra("com.miritec.ui.ADMIN_FULL_NAME"),
        	getIntent().getStringExtra("com.miritec.ui.ADMIN_FIRST")
        	));
        
        listener = new PartOfFamilyClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			if(resultCode == Activity.RESULT_OK) {
				// destroy this activity and propagate success
				setResult(Activity.RESULT_OK);
				finish();
			} 
		} else if(resultCode == 110){
			// propagate the result
			setResult(110);
			finish();
		} 
    }   

    
    
}
