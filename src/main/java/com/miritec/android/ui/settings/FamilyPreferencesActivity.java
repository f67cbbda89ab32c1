/*
 * Lists family members as preferences: the active member first, then members updated within the
 * last 24 hours, then the rest, each group sorted by its own comparator. Each onResumeRefresh
 * registers a broadcast PendingIntent with the family service, registers FamilyUpdateReceiver for
 * the same action, and rebuilds the list. onPause unregisters the receiver only while
 * updateReceiverRegistered says it is registered, and onStop cancels the PendingIntent. Each row's
 * summary shows a pending invite, a relative last-update time, or the no-location string.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.Menus;
import com.miritec.android.core.Strings;
import com.miritec.android.core.Xml;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.ui.family.AvatarLoader;

import java.util.ArrayList;
import java.util.Collections;

public class FamilyPreferencesActivity extends BasePreferenceActivity implements ServiceConnection
{
	/**
	 * Created once in onCreate and reused for every register and unregister pair.
	 */
	private FamilyUpdateReceiver updateReceiver;
	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	private boolean updateReceiverRegistered;

	AvatarLoader avatarLoader;

	private void initViews()
	{
		TextView title = (TextView) this.findViewById(Ids.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Family Members");
		this.findViewById(Ids.logo).setVisibility(View.GONE);
		this.findViewById(Ids.comm_bar).setVisibility(View.GONE);
		this.findViewById(Ids.up_button).setVisibility(View.GONE);
		this.findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(Xml.settings_family);
		this.setContentView(Layout.family_member_preferences);

		updateReceiver = new FamilyUpdateReceiver(this);

		initViews();
		
        Analytics.track("settings-family");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		// onResumeRefresh registers the receiver again once the service connects on resume.
		if (updateReceiverRegistered) {
			unregisterReceiver(updateReceiver);
			updateReceiverRegistered = false;
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Only looks up the PendingIntent without creating one, so only a PendingIntent from an
		// earlier refresh is cancelled.
		PendingIntent u = createUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (u != null)
			u.cancel();
		super.onStop();
	}

	private PendingIntent createUpdatePendingIntent(int p)
	{
		PendingIntent pd = PendingIntent.getBroadcast(this, 0, new Intent(
				"com.miritec.ui.FAMILY_SETTINGS_UPDATE"), p);
		return pd;
	}

	@Override
	public void onResumeRefresh()
	{
		avatarLoader = new AvatarLoader();
		
		try {
			// FLAG_CANCEL_CURRENT replaces the PendingIntent from any earlier resume before it is
			// handed to the service.
			PendingIntent pd = createUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			getFamilyService().registerListener(pd);
		}
		catch (RemoteException e) {
			Logger.error("FamilyPreferencesActivity", "Could not listener for updates", e);
		}

		IntentFilter filter = new IntentFilter("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		// The filter uses the same action the PendingIntent broadcasts, so service updates reach
		// updateReceiver and can trigger a refresh.
		registerReceiver(updateReceiver, filter);
		updateReceiverRegistered = true;
		refreshMemberList();
	}

	/**
	 * Rebuilds the preference list of family members, with the active member
	 * first.
	 */
	final void refreshMemberList()
	{
		// Clearing first means a null service or a RemoteException leaves an empty screen instead
		// of stale rows.
		this.getPreferenceScreen().removeAll();

		FamilyService service;

		try {
			service = getFamilyService();
			if (service == null)
				return;

			String[] ids = service.getMemberIds();

			FamilyMember active = null;
			try {
				// If this fails, active stays null: no member is skipped from the groups and none
				// is put first.
				active = service.getActiveMember();
			}
			catch (RemoteException e) {
				Logger.warn("FamilyPreferencesActivity",
						"Exception thrown accessing service to retrieve the active family member");
			}

			ArrayList<FamilyMember> members = new ArrayList<FamilyMember>();
			ArrayList<FamilyMember> deadMembers = new ArrayList<FamilyMember>();
			for (String id : ids) {
				try {
					FamilyMember member = service.getMember(id);

					// The active member is left out of both groups because it is inserted at index
					// 0 later; the ids are compared ignoring case.
					if (active == null || !member.getId().equalsIgnoreCase(active.getId())) {
						// 86400000 ms is 24 hours. Members updated within it go in members; the
						// rest go in deadMembers, listed after them.
						if (member.isFresh(member.getLastUpdateTime(), 86400000L))
							members.add(member);
						else
							deadMembers.add(member);
					}
				}
				catch (RemoteException e) {
					// A member that fails to load is skipped and the others are still listed.
					Logger.error("FamilyPreferencesActivity", "Could not retrieve family member", e);
				}
			}

			Collections.sort(members, new RecentMemberComparator(this));
			Collections.sort(deadMembers, new StaleMemberComparator(this));

			if (deadMembers.size() > 0)
				members.addAll(deadMembers);

			// put active user first
			if (active != null)
				members.add(0, active);
			
			for (FamilyMember member : members) {
				Preference p = new MemberPreference(this, this, member);
				// The member id is the preference key, so each row can be matched back to its
				// member.
				p.setKey(member.id);
				p.setTitle(member.getFullName());
				
				p.setLayoutResource(Layout.preference_member);

				// state 2: invitation sent but not yet accepted
				if (member.features.pendingInvite) {
					p.setSummary("Waiting for invitation to be accepted");
				}
				else if (member.getLastUpdateTime() > 0) {
					String relativeTime = ImageUtils.getRelativeTime(member.getLastUpdateTime());
					// An empty relative time leaves the summary unset.
					if(!TextUtils.isEmpty(relativeTime))
						p.setSummary("Last Updated: " + relativeTime);
				}
				else {
					p.setSummary(Strings.no_location);
				}

				p.setOnPreferenceClickListener(new MemberClickListener(this));
				getPreferenceScreen().addPreference(p);
			}
		}
		catch (RemoteException e) {
			Logger.error("FamilyPreferencesActivity", "Could not get family information", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(Menus.settings_family, menu);
		
		MenuItem add = menu.findItem(Ids.btn_add);
		// The add item starts the add-member flow; returning true makes the menu appear.
		add.setOnMenuItemClickListener(new AddMemberListener(this));

		return true;
	}
}
