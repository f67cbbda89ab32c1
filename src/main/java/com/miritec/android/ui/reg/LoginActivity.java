/*
 * Entry login screen. It creates its helper, binds the connect button and the ID field's editor
 * action to listeners, logs analytics on start and on return to the foreground, and closes itself
 * with RESULT_OK and no transition animation when a child screen succeeds.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity;

public class LoginActivity extends BaseActivity
{
	LoginHelper presenter;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_login);

		presenter = new LoginHelper(this);

		findViewById(Ids.btn_connect).setOnClickListener(new LoginConnectListener(this));
		((EditText) findViewById(Ids.edit_id)).setOnEditorActionListener(new LoginEditorActionListener(this));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.logEvent("intro-login");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// apptoforeground is logged only when isCurrentActivity reports this class and
		// getActiveActivityCount returns 0.
		if (isCurrentActivity(LoginActivity.class) && getActiveActivityCount() == 0)
		{
			Analytics.logEvent("apptoforeground");
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// When launched with the launcher category, the default exit transition is kept; otherwise
		// the back slide animation runs.
		if (!getIntent().hasCategory(Intent.CATEGORY_LAUNCHER))
		{
			overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();
			// Passing 0, 0 suppresses the exit animation, so screens that finish one after another
			// close without sliding.
			overridePendingTransition(0, 0);
		}
	}
}
