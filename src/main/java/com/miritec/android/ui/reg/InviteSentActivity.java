/*
 * Confirms that an invitation request was sent. onCreate fills in the email, a title addressed to
 * the user's full name and an info line naming the family admin, all taken from intent extras, and
 * onResume binds the close button to a listener bound to this activity.
 */
package com.miritec.android.ui.reg;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity;

public class InviteSentActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_invitefound_sent);

		setTitle(Strings.reg_invitefound_sent);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.logo).setVisibility(View.GONE);
		final TextView ab = (TextView) findViewById(Ids.top_bar_title);
		ab.setVisibility(View.VISIBLE);
		ab.setText(Strings.reg_invitefound_sent);

		final String email = getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID");
		final TextView txtEmail = (TextView) findViewById(Ids.txt_email);
		txtEmail.setText(email);

		final String firstName = getIntent().getStringExtra("com.miritec.ui.FIRST_NAME");
		final String lastName = getIntent().getStringExtra("com.miritec.ui.LAST_NAME");
		// Names are appended untrimmed; when only the last name is present the text gets a leading
		// space, e.g. ' Lee', and when both are empty the title is formatted with an empty string.
		StringBuilder name = new StringBuilder();
		if (!TextUtils.isEmpty(firstName))
		{
			name.append(firstName);
		}
		if (!TextUtils.isEmpty(lastName))
		{
			name.append(' ').append(lastName);
		}
		final String fullName = name.toString();
		final TextView txtTitle = (TextView) findViewById(Ids.txt_title);
		final String title = String.format(getString(Strings.reg_invite_verify_you), fullName);
		txtTitle.setText(title);

		final String adminLn = getIntent().getStringExtra("com.miritec.ui.ADMIN_LAST_NAME");
		// Uses the admin's last name, falling back to the first name when the last-name extra is
		// missing or empty.
		final String adminLastName = TextUtils.isEmpty(adminLn) ? getIntent().getStringExtra("com.miritec.ui.ADMIN_FIRST_NAME") : adminLn;
		final TextView txtInfo = (TextView) findViewById(Ids.txt_info);
		txtInfo.setText(String.format(getString(Strings.reg_invite_see_email), adminLastName));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Bound again with a new listener on each resume.
		findViewById(Ids.btn_close).setOnClickListener(new InviteSentCloseListener(this));
	}

}
