/*
 * Alert options screen: one row per circle, plus a crime-alert checkbox saved to the server. Each
 * onStart rebuilds the circles category, with each row opening CirclePlaceAlertsActivity for its
 * circle. If the user is not cached and no fetch is running, onStart also starts GetUserTask.
 * GetUserTask fetches the user, then updateUser sets the checkbox and attaches its change
 * listener. Toggling the checkbox runs SaveCrimeTask, which disables the box during the request
 * and reverts it on failure. onStop cancels a fetch still in flight.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.ProgressTask;
import com.miritec.android.ui.base.PreferenceFragment;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.RequestException;

public class AlertOptionsFragment extends PreferenceFragment {
    private static final String LOG_TAG = "AlertOptionsActivity";
    /**
     * Non-null while a user fetch is in flight. onComplete clears it so that a later onStart can
     * fetch again.
     */
    private GetUserTask mGetUserTask;
    /**
     * Set by the fetch; once non-null, onStart skips fetching.
     */
    private User mUser;
    SaveCrimeTask mSaveCrimeTask;

    private class GetUserTask extends ProgressTask<Void, Void, Exception> {
        private Exception e;

        public GetUserTask() {
            super(AlertOptionsFragment.this.mActivity);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Fetches and then caches the user into the fragment's field from the background
            // thread; doInBackground itself returns null.
            AlertOptionsFragment.this.mUserManager.fetchUser();
            AlertOptionsFragment.this.mUser = AlertOptionsFragment.this.mUserManager.getUser();
            return null;
        }

        @Override
        protected void onComplete(Exception e) {
            if (e == null) {
                // updateUser reads the user from SessionManager, not from mUser.
                AlertOptionsFragment.this.updateUser();
            } else {
                Toast.makeText(AlertOptionsFragment.this.mActivity, e.getLocalizedMessage(), 1).show();
            }
            // Cleared on both branches so the running-fetch check in onStart stays accurate.
            AlertOptionsFragment.this.mGetUserTask = null;
        }
    }

    /**
     * Saves the crime-alert setting. The checkbox is disabled for the length of the request so it
     * cannot be toggled again meanwhile.
     */
    class SaveCrimeTask extends AsyncTask<Void, Void, Exception> {
        private boolean showCrime;

        public SaveCrimeTask(boolean showCrime) {
            this.showCrime = showCrime;
        }

        @Override
        protected void onPreExecute() {
            ((CheckBoxPreference) AlertOptionsFragment.this.findPreference(AlertOptionsFragment.this.mActivity.getString(R.string.pref_alert_crime))).setEnabled(false);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The flag is sent under "settings[crime]" as "1" or "0".
                User.savePreferenceForUser(AlertOptionsFragment.this.mActivity, "settings[crime]", this.showCrime ? "1" : "0");
                return null;
            } catch (RequestException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            CheckBoxPreference checkbox = (CheckBoxPreference) AlertOptionsFragment.this.findPreference(AlertOptionsFragment.this.mActivity.getString(R.string.pref_alert_crime));
            if (e != null) {
                Toast.makeText(AlertOptionsFragment.this.mActivity, e.getLocalizedMessage(), 1).show();
                // The change listener returned true, so the box already shows the new value;
                // setting !showCrime puts it back. For example, checking it and then failing
                // leaves it unchecked. setChecked does not go through the change listener, so the
                // revert starts no new save.
                checkbox.setChecked(!this.showCrime);
            }
            checkbox.setEnabled(true);
        }
    }

    @Override
    protected String[] getActionListenerList() {
        // No broadcast actions are listened for, matching the empty invalidateData.
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.alert_options_settings);
        Analytics.track("settings-alert");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mActivity.getSupportActionBar().a(getString(R.string.alert_options));
    }

    @Override
    public void onStart() {
        super.onStart();
        PreferenceCategory prefCircles = (PreferenceCategory) findPreference(this.mActivity.getString(R.string.pref_circles));
        // onStart runs every time the fragment becomes visible; clearing first stops rows from
        // being added twice.
        prefCircles.removeAll();
        Circles circles = this.mCirclesManager.getCircles();
        // Without circles the screen closes itself and shows a generic error.
        if (circles == null) {
            this.mActivity.onBackPressed();
            Toast.makeText(this.mActivity, R.string.plus_generic_error, 1).show();
            return;
        }
        for (final Circle circle : circles) {
            Preference circleOption = new Preference(this.mActivity);
            String title = circle.getName();
            circleOption.setTitle(title);
            // Copied into final locals captured by the listener, so each row opens its own circle.
            final String circleName = circle.getName();
            final String circleId = circle.getId();
            circleOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(AlertOptionsFragment.this.mActivity, CirclePlaceAlertsActivity.class);
                    intent.putExtra("EXTRA_SELECTED_ALERT_CIRCLE_NAME", circleName);
                    intent.putExtra("EXTRA_SELECTED_ALERT_CIRCLE_ID", circleId);
                    intent.putExtra("EXTRA_FORCE_USE_CIRCLES", true);
                    AlertOptionsFragment.this.startActivity(intent);
                    AlertOptionsFragment.this.mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return true;
                }
            });
            prefCircles.addPreference(circleOption);
        }
        // Starts a fetch only when the user is unknown and none is already running.
        if (this.mUser == null && this.mGetUserTask == null) {
            this.mGetUserTask = new GetUserTask();
            this.mGetUserTask.execute(new Void[0]);
        }
    }

    @Override
    public void onStop() {
        if (this.mGetUserTask != null) {
            this.mGetUserTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Leaves the checkbox as it is when the session has no user. The listener is attached only
     * here, after a fetch, so toggles made earlier trigger no save.
     */
    public void updateUser() {
        CheckBoxPreference prefCrime = (CheckBoxPreference) findPreference(this.mActivity.getString(R.string.pref_alert_crime));
        User user = SessionManager.getInstance(this.mActivity).getUser();
        if (user != null) {
            prefCrime.setChecked(user.areCrimeAlertsEnabled());
        }
        prefCrime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AlertOptionsFragment.this.mSaveCrimeTask = new SaveCrimeTask(((Boolean) newValue).booleanValue());
                AlertOptionsFragment.this.mSaveCrimeTask.execute(new Void[0]);
                // Returning true lets the new value persist at once; SaveCrimeTask undoes it if
                // the save fails.
                return true;
            }
        });
    }
}
