/*
 * Lists the names passed in the ADDED_NAMES extra, one per line, and binds the done button to a
 * listener bound to this activity; back navigation slides the screen out to the right.
 */
package com.miritec.android.ui.reg;

import android.os.Bundle;
import android.widget.TextView;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity;

public class MembersAddedActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_members_added);

		String[] names = getIntent().getStringArrayExtra("com.miritec.ui.ADDED_NAMES");
		TextView txtMembers = (TextView) findViewById(Ids.txt_members);
		
		// Each name is followed by a newline, so the text ends with one; a null or empty array
		// shows the fixed fallback text instead.
		if(names != null && names.length != 0)
		{
			StringBuilder bldr = new StringBuilder();
			for(String n : names)
			{
				bldr.append(n).append("\n");
			}
			txtMembers.setText(bldr.toString());
		}
		else
		{
			txtMembers.setText("No members added");
		}
		
		findViewById(Ids.btn_done).setOnClickListener(new MembersDoneListener(this));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
	}

}
