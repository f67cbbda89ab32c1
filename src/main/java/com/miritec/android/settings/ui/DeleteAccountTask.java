/*
 * Runs account deletion in the background: it deletes the account on the server, records an
 * analytics event, then logs out, in that order. An ApiException at any step stops the remaining
 * steps and is returned. On the UI thread, onComplete toasts the error message, or, on success,
 * starts the first-use flow from launch and finishes the activity. Both delete-account fragments
 * start it.
 */
package com.miritec.android.settings.ui;

import android.app.Activity;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;

public class DeleteAccountTask extends DepreciatedProgressAsyncTask<String, Void, Exception> {
    /**
     * Used by the background steps and by the UI work in onComplete.
     */
    private Activity activity;

    public DeleteAccountTask(Activity activity) {
        super(activity, activity.getString(R.string.delete_account_deleting));
        if (activity == null) {
            throw new NullPointerException("activity");
        }
        
        this.activity = activity;
    }

    @Override
    protected Exception doInBackground(String... reasons) {
        Exception exception = null;
        try
        {
            // If this throws, the analytics call and logout are skipped, so the session stays
            // logged in.
            SessionManager.deleteAccount(activity);
            Analytics.track("settings-account-delete-done");
            UserService.logout(activity);
        }
        catch (ApiException e)
        {
            exception = e;
        }
        return exception;
    }
    
    @Override
    protected void onComplete(Exception exception) {
        if (exception != null) {
            // Uses the localized message, so what the user sees is whatever text the ApiException
            // carries.
            Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } else {
            LaunchUtils.startFueFromLaunch(activity);
            // Finished after the new flow starts, so the user does not return to the settings
            // screen.
            activity.finish();
        }
    }
    
}
