/*
 * Shows an invitation found for the user. onCreate builds two titles from the admin's name extras
 * and the invite date, and onResume binds the create-account link and the continue button to
 * listeners bound to this activity. Any child screen that returns RESULT_OK closes this one with
 * RESULT_OK as well.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteFoundActivity extends BaseActivity
{
	InviteFoundHelper presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_invitefound);

		setTitle(Strings.reg_invitefound);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.logo).setVisibility(View.GONE);
		final TextView ab = (TextView) findViewById(Ids.top_bar_title);
		ab.setVisibility(View.VISIBLE);
		ab.setText(Strings.reg_invitefound);

		presenter = new InviteFoundHelper(this);

		TextView ctaCreate = (TextView) findViewById(Ids.txt_link_create);
		// The create_account string is parsed as HTML, so any markup in it renders as styled text.
		ctaCreate.setText(Html.fromHtml(getString(Strings.create_account)));

		String adminFirstName = getIntent().getStringExtra("com.miritec.ui.ADMIN_FIRST_NAME");
		String adminLastName = getIntent().getStringExtra("com.miritec.ui.ADMIN_LAST_NAME");
		
		// Joins the trimmed first and last names with one space. If only the last name is present,
		// the result begins with that space, e.g. ' Lee'; if both are empty, the result is empty.
		StringBuilder builder = new StringBuilder();
		if( !TextUtils.isEmpty(adminFirstName))
			builder.append(adminFirstName.trim());
		if( !TextUtils.isEmpty(adminLastName))
			builder.append(' ').append(adminLastName.trim());

		// The second title uses the untrimmed last name and falls back to the first name when the
		// last name is missing or empty.
		if( TextUtils.isEmpty(adminLastName))
			adminLastName = adminFirstName;
		
		TextView txtTitle1 = (TextView) findViewById(Ids.txt_title1);
		// MMMMMMM gives the full month name and d gives the day without padding, e.g. 'March 4',
		// in the default locale; a missing date extra gives an empty string.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMM d");
		Date d = (Date) getIntent().getSerializableExtra("com.miritec.ui.INVITE_DATE");
		String invDate = d != null ? sdf.format(d) : "";
		txtTitle1.setText(String.format(getString(Strings.reg_invite_family), invDate, builder.toString()));

		TextView txtTitle2 = (TextView) findViewById(Ids.txt_title2);
		txtTitle2.setText(String.format(getString(Strings.reg_invite_ask_join), adminLastName));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		findViewById(Ids.txt_link_create).setOnClickListener(new InviteCreateLinkListener(this));
		findViewById(Ids.btn_continue).setOnClickListener(new InviteFoundContinueListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked and super is not called: any successful child result
		// finishes this screen with RESULT_OK, and other results are ignored.
		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
