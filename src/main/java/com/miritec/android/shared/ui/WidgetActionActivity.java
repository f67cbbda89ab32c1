/*
 * Shows a list dialog of actions for one circle member; callers build the launch intent with
 * createIntent, which parcels the circle and member that onCreate reads back. onStart rebuilds the
 * list each time the activity starts, adding only the labels whose conditions hold for the
 * member's state, phone, history, sharing and whether the member is the signed-in user. The click
 * handler matches the chosen label against the same string resources to pick the intent to start
 * and the analytics event to log, then finishes. Cancelling or otherwise dismissing the dialog
 * also finishes, so the activity lasts only as long as its dialog.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.history.screens.HistoryScreen;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.Analytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is triggered from clicking on a member in the widget UI. It pops up a dialog with
 * actions for the selected user.
 */
public class WidgetActionActivity extends Activity
{
	/**
	 * Both fields are filled in onCreate from the intent extras; onStart dereferences member
	 * without a null check, so the member extra must be present.
	 */
	private FamilyMember member;
	private Circle circle;
	
	/**
	 * Handy little method for preparing the intent to launch this activity
	 */
	public static Intent createIntent(Context context, Circle circle, FamilyMember member)
	{
		Intent i = new Intent(context, WidgetActionActivity.class);
		// These keys must match the ones read back in onCreate.
		i.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		i.putExtra(".CustomIntent.EXTRA_MEMBER", member);
		return i;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		circle = getIntent().getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
		member = getIntent().getParcelableExtra(".CustomIntent.EXTRA_MEMBER");
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart()
	{
		super.onStart();
		Context context = this;
		ActivityTracker.onActivityStarted(this);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(member.getFirstName());
		List<String> eligibleItems = new ArrayList<String>();
		// self is true when the member's id equals the session's user id. It enables Call and
		// Update Now even without a phone number or location sharing, and it excludes Request
		// Check-in.
		boolean self = member.id.equals(SessionManager.getInstance(this).getUserId());
		// View on map
		if (member.getState() == FamilyMember.State.ACTIVE)
			eligibleItems.add(getString(R.string.widget_view_on_map));
		// Call
		if (!TextUtils.isEmpty(member.getE164PhoneNumberString()) || self)
			eligibleItems.add(getString(R.string.widget_call));
		// History
		if (member.isHistoryEnabled())
			eligibleItems.add(getString(R.string.widget_history));
		// Update Now
		if ((member.features.shareLocation || self) && !member.issues.disconnected)
			eligibleItems.add(getString(R.string.widget_update_now));
		// Request Check-in
		if (member.hasSmartPhone() && !self && (member.getState() != FamilyMember.State.STALE || member.showOnMap()))
			eligibleItems.add(getString(R.string.widget_request_checkin));
		// Get directions
		if (member.location != null)
			eligibleItems.add(getString(R.string.widget_directions));
		// items keeps the labels in the same order as the list given to setItems, so the clicked
		// index which maps back to the label shown.
		final String[] items = new String[eligibleItems.size()];
		eligibleItems.toArray(items);
		dialogBuilder.setItems(eligibleItems.toArray(new String[]{}), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Actions are dispatched by label text rather than by position, so leaving an item
				// out of the list does not shift which action a click runs.
				String opt = items[which];
				// Update now
				if (getString(R.string.widget_update_now).equals(opt))
				{
					Intent i = MapIntents.createUpdateNowIntent(getApplicationContext(), member.id, circle.getId());
					startActivity(i);
					Analytics.logEvent("widget-sel-update");
				}
				// Request checkin
				else if (getString(R.string.widget_request_checkin).equals(opt))
				{
					Intent i = RequestUserAlert.createIntent(WidgetActionActivity.this, circle, member);
					// History uses the same flags, so both of these screens start in a task of
					// their own rather than on top of this one.
					i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					startActivity(i);
					Analytics.logEvent("widget-sel-request");
				}
				// History
				else if (getString(R.string.widget_history).equals(opt))
				{
					Intent i = MainFragmentActivity.createIntent(WidgetActionActivity.this, HistoryScreen.class, HistoryScreen.createArguments(circle.getId(), member.getId()));
					i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					startActivity(i);
					Analytics.logEvent("widget-sel-history");
				}
				// View on map
				else if (getString(R.string.widget_view_on_map).equals(opt))
				{
					// Nothing is launched unless both ids are non-empty, but the activity still
					// finishes below.
					if (circle != null &&
						!TextUtils.isEmpty(circle.getId()) &&
						member != null &&
						!TextUtils.isEmpty(member.getId()))
					{
						Intent i = MapIntents.createViewOnMapIntent(WidgetActionActivity.this, member.getId(), circle.getId());
						startActivity(i);
						Analytics.logEvent("widget-sel-view-map");
					}
				}
				// Call
				else if (getString(R.string.widget_call).equals(opt))
				{
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse("tel:" + member.getE164PhoneNumberString()));
					startActivity(i);
					Analytics.logEvent("widget-sel-call");
				}
				// Get directions
				else if (getString(R.string.widget_directions).equals(opt))
				{
					MapLocation loc = member.location;
					if (loc != null)
					{
						// The destination is the latitude and longitude joined by a space and
						// URL-encoded; for example 12.5 and -3.25 become "12.5+-3.25".
						String url = "http://maps.google.com/maps?daddr=" + URLEncoder.encode(loc.getLatitude() + " " + loc.getLongitude());
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					// The event is logged even when the location was null and no map was opened.
					Analytics.logEvent("widget-sel-directions");
				}
				// Every option ends the activity once its intent has been started.
				finish();
			}
		});
		// Cancel only dismisses the dialog; the dismiss listener then finishes the activity.
		dialogBuilder.setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		AlertDialog dialog = dialogBuilder.show();
		// The listener is attached to the dialog returned by show and runs on any dismissal,
		// including back or a touch outside, so the activity never lingers without its dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Pairs with the onActivityStarted call in onStart.
		ActivityTracker.onActivityStopped(this);
	}
	
}
