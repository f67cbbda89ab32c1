/*
 * Logs the circle out of the security system off the main thread, behind a progress dialog. The
 * background step returns null on success, or the exception's message on failure. The main-thread
 * step then dismisses the dialog and either shows that message in a toast or clears the circle's
 * connected home and finishes the settings screen.
 */
package com.miritec.android.ui.adt;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.iot.IotSessionManager;

/**
 * Signs the circle out of the security system and closes the settings.
 */
class LogoutClickListener implements View.OnClickListener {
    private final ADTSettingsActivity activity;

    LogoutClickListener(ADTSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The dialog is indeterminate and cannot be cancelled, so the user cannot tap again while
        // the logout runs.
        activity.progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    activity.sessionManager.logout("adt");
                    return null;
                } catch (Exception e) {
                    return e.getLocalizedMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                activity.progressDialog.dismiss();
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                } else {
                    // The local connected-home state is cleared only after a successful logout, so
                    // a failed attempt leaves it unchanged.
                    AppSessionStarter.clearConnectedHome(IotSessionManager.getCircleId(activity), activity);
                    activity.finish();
                }
            }
        }.execute();
    }
}
