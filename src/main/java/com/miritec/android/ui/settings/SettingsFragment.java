/*
 * Builds the settings screen from an XML preference resource and ties the logout preference to a
 * background task. A change to that preference starts LogoutAsync, which calls UserService.logout
 * off the main thread behind a progress dialog. If the fragment is still resumed and the task was
 * not cancelled, it then resets SwrveManager and starts the first-use flow. The host activity is
 * finished in every case. onResume sets the action bar title and records an analytics event each
 * time the screen is shown.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.belroria.android.c.R;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.shared.base.PreferenceFragment;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;

public class SettingsFragment extends PreferenceFragment {

    public static void start(Context context) {
        start(context, SettingsFragment.class, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("profile_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                return true;
            }
        });

        // Logout is driven by a value change rather than a click; returning true lets the
        // preference accept the new value.
        findPreference("logout").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Kept in a field so the running task stays reachable from the fragment.
                logoutAsync = new LogoutAsync(getActivity());
                logoutAsync.execute();
                return true;
            }
        });
    }

    LogoutAsync logoutAsync;

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().setTitle(getString(R.string.settings_title));

        Analytics.track("settings");
}

    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    class LogoutAsync extends DepreciatedProgressAsyncTask<Void, Void, Void> {
        LogoutAsync(Context context) {
            super(context, context.getString(R.string.wait_txt), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserService.logout(mActivity);
            return null;
        }

        @Override
        protected void onComplete(Void result) {
            // After logout, both the reset and the relaunch are skipped if the fragment has left
            // the resumed state or the task was cancelled.
            if(isResumed() && !isCancelled()) {
                SwrveManager.reset(mActivity.getApplicationContext());
                LaunchUtils.startFueFromLaunch(getActivity());
            }

            // Runs whether or not the guarded block ran, so the settings screen always closes
            // after logout.
            mActivity.finish();
        }

    }
}
