/*
 * start builds this screen from a Circle's id and name and opens it. onCreate inflates one
 * checkbox for push and one for email, keyed by the CirclesAlertPreferencesManager param names,
 * wires each to a SaveTask and starts a LoadTask. LoadTask fetches the circle's settings off the
 * main thread, and show copies them into the boxes and enables them. Each change is shown at once
 * and sent by its own SaveTask; when the API call throws ApiException, the error is toasted and
 * the box flips back.
 */
package com.miritec.android.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.CirclesAlertPreferencesManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.shared.base.PreferenceFragment;
import com.miritec.android.shared.utils.ApiException;

/**
 * One circle's alert preferences: whether the user gets the circle's alerts on this phone and by
 * email. Each change is saved to the server; a failed save is undone.
 */
public class CirclePreferencesFragment extends PreferenceFragment {
    private static final String ARG_CIRCLE_ID = "CirclePreferencesFragment.ARG_CIRCLE_ID";
    private static final String ARG_CIRCLE_NAME = "CirclePreferencesFragment.ARG_CIRCLE_NAME";

    private String mCircleId;

    /**
     * The circle's id and name travel as fragment arguments to the hosting activity that start
     * opens.
     */
    public static void start(Context context, Circle circle) {
        Bundle args = new Bundle();
        args.putString(ARG_CIRCLE_ID, circle.getId());
        args.putString(ARG_CIRCLE_NAME, circle.getName());
        start(context, CirclePreferencesFragment.class, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read before either task starts, and both background tasks use this id.
        mCircleId = getArguments().getString(ARG_CIRCLE_ID);
        addPreferencesFromResource(R.xml.circle_preferences);
        // The param names double as preference keys, so the XML keys must match them or
        // findPreference returns null here.
        for (final String param : new String[]{CirclesAlertPreferencesManager.PUSH_PARAM, CirclesAlertPreferencesManager.EMAIL_PARAM}) {
            findPreference(param).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast relies on checkbox preferences, whose new value is a Boolean.
                    new SaveTask(param, (Boolean) newValue).execute();
                    // Returning true shows the new state before the server answers; SaveTask
                    // undoes it on failure.
                    return true;
                }
            });
        }
        new LoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is the circle name from the arguments, set again on every resume.
        mActivity.getSupportActionBar().setTitle(getArguments().getString(ARG_CIRCLE_NAME));
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    private void show(CirclesAlertPreferencesManager preferences) {
        CheckBoxPreference push = (CheckBoxPreference) findPreference(CirclesAlertPreferencesManager.PUSH_PARAM);
        CheckBoxPreference email = (CheckBoxPreference) findPreference(CirclesAlertPreferencesManager.EMAIL_PARAM);
        push.setChecked(preferences.sendPush);
        email.setChecked(preferences.sendEmail);
        // The boxes are enabled only once the loaded values are shown.
        push.setEnabled(true);
        email.setEnabled(true);
    }

    private class LoadTask extends AsyncTask<Void, Void, CirclesAlertPreferencesManager> {
        /**
         * The context is captured when the task is built on the main thread, while the fragment is
         * attached; getActivity is not called in the background.
         */
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected CirclesAlertPreferencesManager doInBackground(Void... params) {
            return CirclesAlertPreferencesManager.get(context, mCircleId);
        }

        @Override
        protected void onPostExecute(CirclesAlertPreferencesManager preferences) {
            // If the fragment was removed during the load, the result is dropped.
            if (isAdded()) {
                show(preferences);
            }
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, Exception> {
        private final Context context = getActivity().getApplicationContext();
        private final String param;
        private final boolean enabled;

        SaveTask(String param, boolean enabled) {
            this.param = param;
            this.enabled = enabled;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                CirclesAlertPreferencesManager.saveToApi(context, mCircleId, param, enabled);
                return null;
            } catch (ApiException e) {
                // Only ApiException is caught and handed to onPostExecute; other exceptions are
                // not caught here.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) {
                // The toast uses the application context, so it shows even when the fragment is
                // gone.
                Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                // The rollback sets the box to the opposite of the requested value, so a failed
                // enable of email unchecks it again. setChecked does not call the change listener,
                // so no new save starts.
                if (isAdded()) {
                    ((CheckBoxPreference) findPreference(param)).setChecked(!enabled);
                }
            }
        }
    }
}
