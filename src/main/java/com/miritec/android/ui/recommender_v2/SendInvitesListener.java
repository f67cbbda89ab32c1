/*
 * Callback for the invite task. A null result string means success and closes the screen with
 * RESULT_OK. A non-null string is an error text, shown as a short toast while the screen stays
 * open. An exception shows the generic plus_generic_error text instead, and cancellation changes
 * nothing.
 */
package com.miritec.android.ui.recommender_v2;

import android.app.Activity;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.shared.ui.BackgroundTask;

/**
 * The answer to the invitations: done (the screen closes with RESULT_OK) or the error to show.
 */
class SendInvitesListener implements BackgroundTask.BackgroundTaskCallback<String> {
    private final RecommenderV2Activity activity;

    SendInvitesListener(RecommenderV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackgroundTaskResult(String error) {
        if (error == null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackgroundTaskError(Exception error) {
        Toast.makeText(activity, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackgroundTaskCancelled() {
    }
}
