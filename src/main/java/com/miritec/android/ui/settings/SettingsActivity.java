/*
 * Shows the settings preference screen under the app's own top bar, replacing the window title
 * with a visible settings heading and hiding the logo, communication bar, up button and checkable
 * area. The logout preference gets a gray "logged in as" summary when the launching intent carries
 * an admin name, and a change listener that receives this activity. Each start logs a settings
 * analytics event, but only while this activity is current and the base state is 0.
 */
package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.shared.utils.Analytics;

public class SettingsActivity extends BasePreferenceActivity implements ServiceConnection {
    public static int LOGOUT_REQUEST = 1;
    public static int LOGIN_REQUEST = 2;

    @Override
    public void onPreferencesReady() {
    }
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.settings_preferences);
		setTitle(null);
        TextView tv = (TextView)findViewById(R.id.top_bar_title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.settings_title);
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // The settings XML must define a preference keyed "logout", because p is dereferenced
        // below without a null check and a missing key fails here.
        Preference p = findPreference("logout");
        String adminName = getIntent().getStringExtra("com.miritec.ui.ADMIN_NAME");
        if(!TextUtils.isEmpty(adminName)) {
            String text = String.format(getString(R.string.logged_in_as), adminName);
            Spannable s = new SpannableString(text);
            // The span runs from 0 to the text's length, so the whole summary is drawn in the
            // gray.
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#595959")), 0, s.length(), 0);
            p.setSummary(s);
        }
        p.setOnPreferenceChangeListener(new LogoutChangeListener(this));

    }


    @Override
    protected void onStart() {
        super.onStart();
        if(isCurrentActivity(getClass())&&getState() == 0)Analytics.logEvent("settings");
    }
    protected void onResume() {
    	super.onResume();
    }

    protected void onStop() {
    	super.onStop();
    }


}
