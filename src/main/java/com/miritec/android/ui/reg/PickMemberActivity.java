/*
 * Lets the user choose one family member from a list. The FAMILY_NAMES extra fills a single-choice
 * ListView, item clicks go to a listener bound to this activity, and a helper is created for the
 * activity. A successful child screen closes this one with RESULT_OK.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity;

import java.util.ArrayList;

public class PickMemberActivity extends BaseActivity
{
	PickMemberHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_pickmember);

		setTitle(Strings.reg_pickmember);

		ListView spinner = (ListView) findViewById(Ids.spinner_members);
		// Copies the extra into a new list; if the extra is missing, the ArrayList constructor
		// throws NullPointerException.
		ArrayList<String> names = new ArrayList<String>(getIntent().getStringArrayListExtra("com.miritec.ui.FAMILY_NAMES"));
		// simple_list_item_single_choice draws each name as a row with a single-choice check mark.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		spinner.setAdapter(adapter);
		spinner.setOnItemClickListener(new PickMemberItemClickListener(this));

		helper = new PickMemberHelper(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any RESULT_OK from a child, whatever the request code, ends this screen with RESULT_OK;
		// other results are ignored, and super is not called.
		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
