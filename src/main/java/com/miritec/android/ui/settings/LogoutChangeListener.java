/*
 * A change to the logout preference starts a named worker thread that signs out, then moves to the
 * UI thread to launch the intro and close the settings screen.
 */
package com.miritec.android.ui.settings;

import android.preference.Preference;

import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.base.LaunchUtils;

/**
 * The settings' confirmed logout: signs out (UserService, which waits for its work, so on a
 * worker thread), then returns to the app's intro.
 */
class LogoutChangeListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    LogoutChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the activity launch and finish go back to the UI thread, where activities must be
        // started and finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserService.logout(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LaunchUtils.startFueFromLaunch(activity);
                        activity.finish();
                    }
                });
            }
        }, "LogoutChangeListener").start();
        // Returns at once, before the logout has finished, so the preference accepts the change.
        return true;
    }
}
