/*
 * Account settings screen with a location-feedback action. onAttach calls dq.a with three values
 * from string resources. Tapping "sendlocationfeedback" shows a progress dialog and calls
 * DebugLog.printLogs. invalidateData handles intents whose action ends with the one name
 * getActionListenerList returns, and passes their result extra to onPrintResult. onPrintResult
 * starts UploadLogsTask, which uploads in the background and ends in onUploadResult.
 * onUploadResult builds metadata for dq.a, shows a toast and dismisses the progress dialog.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.helpshift.dq;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.ui.base.PreferenceFragment;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DebugLog;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.LocationFileLogger;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingsFragment extends PreferenceFragment {
    private final String LOCATION_LOGS_NAME = "Location File";
    private final String HELPSHIFT_LOCATION_TAG = "location_feedback";
    /**
     * Created in onCreate on the thread running it; used to post the start of the upload task.
     */
    private Handler mHandler;
    /**
     * Progress dialog for a feedback request; onUploadResult or the next onResume dismisses it.
     */
    ProgressDialogFragment mProgressFragment;

    /**
     * Runs DebugLog.uploadLogs off the main thread and hands its boolean to onUploadResult in
     * onPostExecute.
     */
    class UploadLogsTask extends AsyncTask<String, Long, Boolean> {
        UploadLogsTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only params[0] is used; true means the upload reported success.
            return Boolean.valueOf(DebugLog.uploadLogs(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUploadResult(result.booleanValue());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dq.a(activity.getApplication(), getString(R.string.helpshift_api_key), getString(R.string.helpshift_domain), getString(R.string.helpshift_app_id));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Analytics.track("settings-account");
        addPreferencesFromResource(R.xml.account_settings);
        this.mHandler = new Handler();
        findPreference("changepassword").setOnPreferenceClickListener(new AccountSettingsFragment$1(this));
        findPreference("sendlocationfeedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is shown before log printing starts and stays up until the upload
                // result arrives or the screen resumes.
                mProgressFragment = ProgressDialogFragment.newInstance(true);
                mProgressFragment.show(mActivity.getSupportFragmentManager(), null);
                DebugLog.printLogs(mActivity);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(getString(R.string.my_account));
        }
        // Clears a leftover progress dialog when the screen comes back; the isAdded check skips a
        // dialog that is not attached.
        if (this.mProgressFragment != null && this.mProgressFragment.isAdded()) {
            this.mProgressFragment.dismiss();
        }
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[]{"ACTION_UPLOAD_LOGS_RESULT"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        // endsWith, not equals, so an action name with any prefix still matches.
        if (intent.getAction().endsWith("ACTION_UPLOAD_LOGS_RESULT")) {
            onPrintResult(intent.getStringExtra("EXTRA_UPLOAD_LOGS_RESULT"));
        }
    }

    private void onPrintResult(final String result) {
        // The task is started from a runnable posted to mHandler, so execute runs on that
        // handler's thread.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                new UploadLogsTask().execute(new String[]{result});
            }
        });
    }

    /**
     * On success it builds the custom metadata. That is the location log file name under "Location
     * File" if there is one, plus a four-entry tag array: the feedback tag, premium status,
     * lowercased app name and app version name. For example, no active circle or a non-premium one
     * gives "not_premium". The map is wrapped under "hs-custom-metadata" and passed to dq.a. Both
     * outcomes show a toast and dismiss the dialog if it is resumed.
     */
    private void onUploadResult(boolean result) {
        Context context = this.mActivity.getApplicationContext();
        if (result) {
            Map<String, Object> customMetadata = new HashMap();
            String fileName = LocationFileLogger.getInstance().getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                customMetadata.put("Location File", fileName);
            }
            String premiumStatus = "not_premium";
            Circle circle = CircleDataManager.getInstance(this.mActivity).getActiveCircle();
            if (circle != null && circle.isPremium()) {
                premiumStatus = "premium";
            }
            String[] tags = new String[]{"location_feedback", premiumStatus, this.mActivity.getString(R.string.app_name).toLowerCase(), ""};
            try {
                // If the package lookup fails, the exception is logged and the fourth tag keeps
                // its initial value.
                tags[3] = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Life360SilentException.log(e);
            }
            customMetadata.put("hs-tags", tags);
            Map<String, Object> conversationDetails = new HashMap();
            conversationDetails.put("hs-custom-metadata", customMetadata);
            dq.a(this.mActivity, conversationDetails);
            // Passing 0, 0 suppresses the pending transition animation.
            this.mActivity.overridePendingTransition(0, 0);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(context, R.string.successful_upload, 1).show();
        } else {
            Toast.makeText(context, R.string.unsuccessful_upload, 1).show();
        }
        if (this.mProgressFragment != null && this.mProgressFragment.isResumed()) {
            this.mProgressFragment.dismiss();
        }
    }
}
