/*
 * Shows map overlay options as five checkbox preferences and one crime list preference.
 * bindPreferences runs once from onCreate, after the XML and layout are loaded, to look up the
 * preferences and set up the top bar. On each onResumeRefresh the activity reads the active user
 * from the family service, writes that user's settings into the default SharedPreferences under
 * the preference keys, sets each control and attaches a change listener holding that user. It also
 * builds the crime summary and removes the "other" category when the active circle is not premium.
 * A RemoteException or NullPointerException is logged and ends that refresh early.
 */
package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.Xml;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BasePreferenceActivity;

/**
 * Map options screen. Values come from the signed-in user's map settings on each onResumeRefresh,
 * and each change listener receives that user.
 */
public class MapOptionsActivity extends BasePreferenceActivity implements ServiceConnection
{
	private CheckBoxPreference hospitalPref;
	private CheckBoxPreference firePref;
	private CheckBoxPreference policePref;
	private CheckBoxPreference offenderPref;
	private CheckBoxPreference advisorPref;
	/**
	 * Set in bindPreferences; onResumeRefresh sets its value, summary and listener.
	 */
	ListPreference crimePref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(Xml.map_options_settings);
		this.setContentView(Layout.map_preferences);
		bindPreferences();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        Analytics.track("settings-map-options");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	public void onResumeRefresh()
	{				
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The user object read here is the one every change listener below receives, so
			// listeners built on later refreshes hold a newer user.
			User member = this.getFamilyService().getActiveUser();

			preferences.edit();

			// Each value is committed synchronously on its own editor, so storage under these keys
			// matches the user before the controls are set.
			preferences.edit().putBoolean("pref_map_hospital", member.getMapHospital()).commit();
			preferences.edit().putBoolean("pref_map_fire", member.getMapFire()).commit();
			preferences.edit().putBoolean("pref_map_police", member.getMapPolice()).commit();
			preferences.edit().putBoolean("pref_map_offender", member.getMapSexOffenders()).commit();
			preferences.edit().putBoolean("pref_map_advisor", member.getMapAdvisor()).commit();
			preferences.edit().putString("pref_map_crime", member.getMapCrimeDuration()).commit();
			
			hospitalPref.setChecked(member.getMapHospital());
			// A new listener replaces the previous one on each refresh, so changes always go to
			// the user read most recently.
			hospitalPref.setOnPreferenceChangeListener(new HospitalChangeListener(this, member));

			firePref.setChecked(member.getMapFire());
			firePref.setOnPreferenceChangeListener(new FireChangeListener(this, member));

			policePref.setChecked(member.getMapPolice());
			policePref.setOnPreferenceChangeListener(new PoliceChangeListener(this, member));

			offenderPref.setChecked(member.getMapSexOffenders());
			offenderPref.setOnPreferenceChangeListener(new OffenderChangeListener(this, member));

			advisorPref.setChecked(member.getMapAdvisor());
			advisorPref.setOnPreferenceChangeListener(new AdvisorChangeListener(this, member));

			// The stored duration must match one of the list's entry values for the list to show a
			// selection.
			crimePref.setValue(member.getMapCrimeDuration());		   
			StringBuffer sb = new StringBuffer();
			// The crime setting picks ON or OFF, and its duration adds the period: "2w" gives "ON: 2
			// weeks". An unlisted key gives just "ON: ".
			if (member.getMapCrime()) {
				sb.append("ON: ");
				
				if (member.getMapCrimeDuration().equalsIgnoreCase("a")) sb.append("Auto-select");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("1w")) sb.append("1 week");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("2w")) sb.append("2 weeks");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("1m")) sb.append("1 month");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("3m")) sb.append("3 months");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("6m")) sb.append("6 months");
				else if (member.getMapCrimeDuration().equalsIgnoreCase("1y")) sb.append("1 year");
			}
			else {
				sb.append("OFF");
			}
			crimePref.setSummary(sb.toString());
			crimePref.setOnPreferenceChangeListener(new CrimeChangeListener(this, member));
									
			// Circles that are not premium lose the "other" category from the "map_settings"
			// screen.
			if (!CircleManager.getInstance(this).getActiveCircle().isPremium()) {
				Life360PreferenceCategory c = (Life360PreferenceCategory)this.findPreference("other");
				PreferenceScreen preferenceScreen = (PreferenceScreen)this.findPreference("map_settings");
				preferenceScreen.removePreference(c);
			}
		} catch (RemoteException e) {
			Logger.warn("MapOptionsActivity", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Logger.warn("MapOptionsActivity", e.getLocalizedMessage());
		}
	}
	
	private void bindPreferences()
	{
		hospitalPref = (CheckBoxPreference)this.findPreference("pref_map_hospital");
		firePref = (CheckBoxPreference)this.findPreference("pref_map_fire");
		policePref = (CheckBoxPreference)this.findPreference("pref_map_police");
		offenderPref = (CheckBoxPreference)this.findPreference("pref_map_offender");
		advisorPref = (CheckBoxPreference)this.findPreference("pref_map_advisor");
		// Each key must match the XML; findPreference returns null for an unknown key, and later
		// calls on that field throw.
		crimePref = (ListPreference)this.findPreference("pref_map_crime");
		TextView title = (TextView)this.findViewById(Ids.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Map Options");
		this.findViewById(Ids.logo).setVisibility(View.GONE);
		this.findViewById(Ids.comm_bar).setVisibility(View.GONE);
		this.findViewById(Ids.up_button).setVisibility(View.GONE);
		this.findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);		
	}
	
}
