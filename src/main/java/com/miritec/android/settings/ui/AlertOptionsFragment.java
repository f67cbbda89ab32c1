/*
 * Lets the user open a circle's alert settings and toggle crime alerts and alert sound. onStart
 * rebuilds the circles category with one row per circle, or leaves the screen with an error toast
 * when there are no circles. It then fetches the user in GetUserTask; updateUser, run when that
 * finishes without error, sets the crime checkbox from the session user and attaches the change
 * listeners for both checkboxes. A crime change either shows a premium upsell and is refused, or
 * is saved by SaveCrimeTask, which disables the checkbox while saving and restores the old value
 * if the server call fails. mUser and mGetUserTask together keep the fetch from starting twice.
 */
package com.miritec.android.settings.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.PreferenceFragment;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;

public class AlertOptionsFragment extends PreferenceFragment {
    private static final String LOG_TAG = "AlertOptionsActivity";

    /**
     * Non-null while a fetch is running; onComplete clears it.
     */
    private GetUserTask mGetUserTask;
    private SaveCrimeTask mSaveCrimeTask;
    /**
     * Set by GetUserTask in the background; once non-null, onStart no longer fetches.
     */
    private User mUser;

    /**
     * Created on first need and reused, so repeated taps don't build new dialogs.
     */
    private PremiumUpsellHookDialog mPremiumUpsellHookDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.alert_options_settings);
        Analytics.track("settings-alert");
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setTitle(getString(R.string.alert_options));
    }

    @Override
    public void onStart () {
        super.onStart();
        PreferenceCategory category = (PreferenceCategory) findPreference(mActivity.getString(R.string.pref_circles));
        // Cleared first because onStart runs on every return to the screen; without it the circle
        // rows would be added again each time.
        category.removeAll();

        Circles circles = mCirclesManager.getCircles();
        if (circles == null) {
            // With no circles the screen is left at once and a toast shows a generic error.
            mActivity.onBackPressed();
            Toast.makeText(mActivity, R.string.plus_generic_error, Toast.LENGTH_LONG).show();

        } else {
            // The loop variable is final so each row's listener opens its own circle.
            for (final Circle mCircle: circles) {
                Preference pref = new Preference(mActivity);
                pref.setTitle(mCircle.getName());
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CirclePreferencesFragment.start(mActivity, mCircle);
                        return true;
                    }
                });
                category.addPreference(pref);
            }

            // Starts a fetch only if no user is loaded yet and none is already running.
            if (mUser == null && mGetUserTask == null) {
                mGetUserTask = new GetUserTask();
                mGetUserTask.execute();
            }
        }


    }

    @Override
    public void onStop () {
        if (mGetUserTask != null) {
            // Passes true so the background thread may be interrupted.
            mGetUserTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void invalidateData (Intent intent) { }

    @Override
    protected String[] getActionListenerList () {
        return null;
    }

    public void updateUser () {
        // Reads the user from SessionManager, not mUser; with no session user the checkbox keeps
        // its stored state.
        final CheckBoxPreference crimePreference = (CheckBoxPreference) findPreference(mActivity.getString(R.string.pref_alert_crime));
        User user = SessionManager.getInstance(mActivity).getUser();
        if (user != null) {
            crimePreference.setChecked(user.areCrimeAlertsEnabled());
        }

        crimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // isChecked() still holds the old state here, so the upsell branch can only run
                // when turning alerts on. Example: box unchecked, premiumCrimeSex enabled,
                // skuSexOffenders not enabled, so the dialog shows, handled stays false and the
                // box stays unchecked. Every other case, including turning alerts off, tracks and
                // saves the new value.
                boolean handled = false;

                // don't let non-premium free users enable it
                if (!crimePreference.isChecked()
                        && Features.isEnabledForActiveCircle(getContext(), "premiumCrimeSex")
                        && !Features.isEnabledForActiveCircle(getContext(), "skuSexOffenders")) {
                    // show dialog
                    if (mPremiumUpsellHookDialog == null) {
                        mPremiumUpsellHookDialog = PremiumUpsellHookDialog.newInstance(PremiumUpsellHookDialog.PremiumPromoType.CRIME,
                                "crime-alerts-premium-show",
                                "crime-alerts-premium-click",
                                "crime-alerts-premium-click-trial");
                    }

                    // Keeps the same dialog instance from being shown twice.
                    if (!mPremiumUpsellHookDialog.isAdded()) {
                        mPremiumUpsellHookDialog.show(mActivity.getSupportFragmentManager(), "PremiumUpsellHookDialog");
                    }
                } else {
                    // newValue is the box's requested state, as a Boolean.
                    Boolean newBool = ((Boolean)newValue);
                    if (newBool) {
                        Analytics.track("settings-alert-crime-on");
                    } else {
                        Analytics.track("settings-alert-crime-off");
                    }

                    // Returning true lets the box flip at once; SaveCrimeTask reverts it if the
                    // save fails.
                    mSaveCrimeTask = new SaveCrimeTask(newBool);
                    mSaveCrimeTask.execute();
                    handled = true;
                }
                return handled;
            }
        });

        CheckBoxPreference soundPreference = (CheckBoxPreference) findPreference(mActivity.getString(R.string.pref_alert_sound));
        soundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored locally under the key "pref_alert_sound"; no server call is made for
                // sound.
                SettingsPrefs.putBoolean(mActivity, "pref_alert_sound", (Boolean) newValue);
                return true;
            }
        });

    }

    /**
     * Syncs the user off the main thread with the activity-bound progress task; on a null result
     * updateUser binds the checkboxes.
     */
    private class GetUserTask extends DepreciatedProgressAsyncTask<Void, Void, Exception> {
        public GetUserTask() {
            super(mActivity);
        }

        @Override
        protected void onComplete(Exception result) {
            if (result == null) {
                updateUser();
            } else {
                Toast.makeText(mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            // Cleared in both cases so a later onStart can fetch again while mUser is still null.
            mGetUserTask = null;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            mUserManager.syncUser();
            // Kept so later onStart calls skip the fetch.
            mUser = mUserManager.getUser();
            return null;
        }
    }

    private class SaveCrimeTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Requested crime-alert state, sent as "1" or "0".
         */
        private boolean showCrime;

        public SaveCrimeTask(boolean showCrime) {
            this.showCrime = showCrime;
        }

        @Override
        protected void onPreExecute() {
            CheckBoxPreference crimePreference = (CheckBoxPreference) AlertOptionsFragment.this.findPreference(mActivity.getString(R.string.pref_alert_crime));
            // Disabled so the user can't toggle again while the save is in flight.
            crimePreference.setEnabled(false);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;
            try {
                // Only ApiException is caught and returned; a null result means the save
                // succeeded.
                User.savePreferenceForUser(mActivity, "settings[crimeAlerts]", showCrime? "1" : "0");
            } catch (ApiException e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            CheckBoxPreference crimePreference = (CheckBoxPreference) AlertOptionsFragment.this.findPreference(mActivity.getString(R.string.pref_alert_crime));
            // On failure the box is set to the opposite of the requested value, which is its state
            // before the click; either way it is enabled again afterwards.
            if (exception != null) {
                Toast.makeText(mActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                // save failed, reverse the check
                crimePreference.setChecked(!showCrime);
            }

            // reenable the crime pref
            crimePreference.setEnabled(true);

        }
    }

}
