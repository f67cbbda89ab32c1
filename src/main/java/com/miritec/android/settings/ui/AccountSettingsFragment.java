/*
 * Gives the account settings screen two actions: opening the change-password dialog, and sending
 * location logs to support. For the logs, a click shows a progress dialog and asks DebugLog to
 * print logs for the current member. An intent whose action ends in ACTION_UPLOAD_LOGS_RESULT then
 * carries a file name to onPrintResult, which starts UploadLogsTask with that name plus the
 * member's email and phone. The task's result reaches onUploadResult; on success it opens a
 * Helpshift conversation tagged with metadata, then toasts and closes the progress dialog.
 * Helpshift is installed in onAttach, before any click can reach it.
 */
package com.miritec.android.settings.ui;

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
import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.PreferenceFragment;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.LogFileUtils;
import com.miritec.utils360.error.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingsFragment extends PreferenceFragment {
    /**
     * Key under which the log file name goes into the Helpshift custom metadata.
     */
    private final String LOCATION_LOGS_NAME = "Location File";
    /**
     * First of the four tags sent with the conversation.
     */
    private final String HELPSHIFT_LOCATION_TAG = "location_feedback";

    private Handler mHandler;
    private ProgressFragment mProgressFragment;

    public AccountSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.track("settings-account");
        addPreferencesFromResource(R.xml.account_settings);

        mHandler = new Handler();

        findPreference("changepassword")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ChangePasswordDialogFragment dialog = new ChangePasswordDialogFragment();
                        dialog.show(getFragmentManager(), null);
                        return true;
                    }
                });

        findPreference("sendlocationfeedback")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Kept in a field so onResume, invalidateData and onUploadResult can
                        // dismiss it once the log work ends.
                        mProgressFragment = ProgressFragment.newInstance(true);
                        mProgressFragment.show(mActivity.getSupportFragmentManager(), null);

                        DebugLog.printLogs(mActivity, mCirclesManager.getCurrentMember());
                        return true;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar =  mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.my_account));
        }

        // Closes a progress dialog left showing, for example when the user comes back from the
        // Helpshift conversation opened by onUploadResult.
        if (mProgressFragment != null && mProgressFragment.isAdded()) {
            mProgressFragment.dismiss();
        }
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Matched by suffix, so the action is recognised whatever prefix it carries.
        if (intent.getAction().endsWith("ACTION_UPLOAD_LOGS_RESULT")) {
            // run on ui thread
            String fileName = intent.getStringExtra("EXTRA_UPLOAD_LOGS_RESULT");

            onPrintResult(fileName);
        } else if (intent.getAction().endsWith("ACTION_DISMISS_DIALOG_UPLOADING_LOGS")) {
            // Only dismissed while resumed; if not, the dialog is still added and onResume closes
            // it later.
            if (mProgressFragment != null && mProgressFragment.isResumed()) {
                mProgressFragment.dismiss();
            }
        }
    }

    @Override
    protected String[] getActionListenerList() {
        // Lists just the upload-result action; the dismiss branch in invalidateData matches an
        // action not named here.
        return new String[]{"ACTION_UPLOAD_LOGS_RESULT"};
    }

    private void onPrintResult(final String fileName) {
        // Posted to the Handler built in onCreate, so the task is started from the thread that
        // created the fragment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FamilyMember me = mCirclesManager.getCurrentMember();
                // Array order is file name, email, phone, matching params[0], params[1] and
                // params[2] in doInBackground.
                new UploadLogsTask().execute(new String[]{fileName, me.getEmail(),
                        me.getPhoneNumberString()});
            }
        });
    }

    private void onUploadResult (boolean success) {
        Context context = mActivity.getApplicationContext();

        if (success) {
            Map<String, Object> custom = new HashMap <>();
            String fileName = LogFileUtils.getInstance(context).getFileName();
            // The file-name entry is left out when LogFileUtils has no name.
            if (!TextUtils.isEmpty(fileName)) {
                custom.put (LOCATION_LOGS_NAME, fileName);
            }

            String premiumSku = PremiumInAppBillingManager.getPremiumTag(CircleManager.getInstance(mActivity).getActiveCircle());
            String appName = mActivity.getString(R.string.app_name).toLowerCase();

            // Stays empty if the package lookup fails, and the empty string is still sent as the
            // fourth tag.
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter.report(e);
            }
            // Tags in order: the fixed location tag, the active circle's premium tag, the
            // lower-cased app name and the version name.
            custom.put("hs-tags", new String [] { HELPSHIFT_LOCATION_TAG, premiumSku, appName, version });

            // launch HS dialog
            Map<String, Object> config = new HashMap<>();
            config.put("hs-custom-metadata", custom);
            Support.showConversation(mActivity, config);

            // Zero for both animations suppresses the transition into the conversation screen just
            // launched.
            mActivity.overridePendingTransition (0,0);

            Toast.makeText(context, R.string.successful_upload , Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unsuccessful_upload , Toast.LENGTH_LONG).show();
        }

        // Runs on both paths, so the progress dialog closes after success or failure.
        if (mProgressFragment != null && mProgressFragment.isResumed()) {
            mProgressFragment.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on every attach: Core is bound to Support and installed with the key, domain and
        // app id from resources; an install failure is only reported and the fragment carries on.
        Core.init(Support.getInstance());
        try {
            Core.install(activity.getApplication(),
                    getString(R.string.helpshift_api_key),
                    getString(R.string.helpshift_domain),
                    getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Boolean result; onPostExecute runs on the main thread and hands it straight to
     * onUploadResult.
     */
    private class UploadLogsTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return DebugLog.uploadLogs(mActivity, params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUploadResult(result);
        }
    }
}
