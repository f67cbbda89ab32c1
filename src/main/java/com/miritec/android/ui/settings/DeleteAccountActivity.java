/*
 * Shows the delete-account screen: on create it sets up the top bar and wires the confirm and
 * cancel buttons, and on each start it binds to the family service whose action
 * ServiceActionProvider supplies. When the service connects, the activity registers a broadcast
 * PendingIntent with it as an update listener, then fills a table with one bold name row per
 * member id. Stopping cancels that PendingIntent if it exists and unbinds; a disconnect also
 * cancels it and drops the service reference. loadFamilyMembers relies on onServiceConnected
 * having set familyService first.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.service.FamilyServiceStub;
import com.miritec.android.core.service.ServiceActionProvider;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;

public class DeleteAccountActivity extends BaseActivity implements ServiceConnection
{
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever no
	 * binding is live.
	 */
	private FamilyService familyService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		initLayout(savedInstanceState, Layout.settings_delete_account);
		setupViews();		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent = new Intent();
		intent.setAction(ServiceActionProvider.getAction(this));
		// setPackage limits the implicit action to a service inside this app's own package.
		intent.setPackage(getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not running; the matching unbindService is
		// in onStop, so each start binds once and each stop unbinds once.
		bindService(intent, this, BIND_AUTO_CREATE);

		Analytics.startSession(this);
		Analytics.track("settings-account-delete");
	}
		
	@Override
	protected void onStop()
	{
		// FLAG_NO_CREATE returns the existing matching PendingIntent or null, so cancel runs only
		// if one was created earlier.
		PendingIntent u = createUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (u != null)
			u.cancel();
		unbindService(this);

		super.onStop();

		Analytics.endSession(this);
	}

	/**
	 * Request code 0 and the same action mean every call refers to one PendingIntent; the flag p
	 * decides whether it is replaced or only looked up.
	 */
	private PendingIntent createUpdatePendingIntent(int p)
	{
		PendingIntent pd = PendingIntent.getBroadcast(this, 0, new Intent(
				"com.miritec.ui.FAMILY_SETTINGS_UPDATE"), p);
		return pd;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		familyService = FamilyServiceStub.asInterface(service);		
		
		try {
			// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action and makes a
			// new one, so each connect registers a fresh listener.
			PendingIntent pd = createUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			familyService.registerListener(pd);
			
		} catch (RemoteException e) {
			Logger.error("DeleteAccountActivity", "Could not listener for updates", e);
		}
		
		// Runs even when registering the listener failed, because the member list does not depend
		// on it.
		loadFamilyMembers();
	}
	
	private void loadFamilyMembers()
	{		
		try {
			String[] ids = familyService.getMemberIds();

			TableLayout table = (TableLayout)this.findViewById(Ids.memberListTableLayout);
			LayoutInflater vi = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

			// The table is cleared before rows are appended. A RemoteException stops the loop but
			// keeps the rows already added.
			table.removeAllViews();
			for (String id : ids) {
				FamilyMember member = familyService.getMember(id);
				View v = vi.inflate(Layout.delete_member_row, null);

				TextView memberName = (TextView)v.findViewById(Ids.txt_family_member_name);
				memberName.setText(member.getFullName());
				memberName.setTextSize(18);
				memberName.setTypeface(null, Typeface.BOLD);
				
				table.addView(v);
			}
			
		} catch (RemoteException e) {
			Logger.error("DeleteAccountActivity", "Could not ge family information", e);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		PendingIntent u = createUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (u != null)
			u.cancel();
		familyService = null;
	}
	
	private void setupViews()
	{
		TextView title = (TextView)this.findViewById(Ids.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Delete Account");
		this.findViewById(Ids.logo).setVisibility(View.GONE);
		this.findViewById(Ids.comm_bar).setVisibility(View.GONE);
		this.findViewById(Ids.up_button).setVisibility(View.GONE);
		this.findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
				
		this.findViewById(Ids.yesContinueButton).setOnClickListener(new ConfirmDeleteListener(this));
		this.findViewById(Ids.goBackButton).setOnClickListener(new CancelDeleteListener(this));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Counts the app as returning to the foreground only when this activity is on top and
		// getStackCount reports zero.
		if (isActivityOnTop(DeleteAccountActivity.class)) {
			if (getStackCount() == 0) {
				Analytics.track("apptoforeground");
			}
		}
	}
}
