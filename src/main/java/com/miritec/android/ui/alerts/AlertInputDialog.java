/*
 * Shows a title-less input dialog on a translucent window. Its message, prefilled text, hint,
 * button label and keyboard input type come from optional extras on the launching intent. A string
 * extra that is empty or absent leaves the layout's own text in place. Presses on the send button
 * go to AlertInputSendListener, which is given this activity.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;

public class AlertInputDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView because Android rejects window
		// features requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(Layout.alert_input);
		this.getWindow().setBackgroundDrawableResource(Drawables.translucent);
		setupViews();		
	}

	void  setupViews(){
		
		Intent i = getIntent();
		
		String message = i.getStringExtra("com.miritec.ui.MESSAGE");
		if(!TextUtils.isEmpty(message)) {
			TextView msg = (TextView) this.findViewById(Ids.txt_message);
			msg.setText(message);
		}
		
    	String defaultText = i.getStringExtra("com.miritec.ui.DEFAULT_INFO");
    	if(!TextUtils.isEmpty(defaultText)) {
    		EditText edit = (EditText) this.findViewById(Ids.edit_data);
    		edit.setText(defaultText);
    	}
    	
    	String hint = i.getStringExtra("com.miritec.ui.HINT");
    	if(!TextUtils.isEmpty(hint)) {
    		EditText edit = (EditText) this.findViewById(Ids.edit_data);
    		edit.setHint(hint);
    	}
    	
    	// This label is read under the bare key "btn_label", with no prefix, so callers must use
    	// that exact key.
    	String invite  = i.getStringExtra("btn_label");
    	if(!TextUtils.isEmpty(invite)) {
    		Button btn = (Button) this.findViewById(Ids.btn_send);
    		btn.setText(invite);
    	}    	
    	
    	// Unlike the string extras, the input type is always applied, and without the extra it
    	// falls back to plain text input.
    	int inputType = i.getIntExtra("com.miritec.ui.INPUT_TYPE", InputType.TYPE_CLASS_TEXT);
    	EditText edit = (EditText) this.findViewById(Ids.edit_data);
    	edit.setInputType(inputType);
    	
    	View.OnClickListener sendBtnListener = new AlertInputSendListener(this);
    	this.findViewById(Ids.btn_send).setOnClickListener(sendBtnListener);
		
	}
}
