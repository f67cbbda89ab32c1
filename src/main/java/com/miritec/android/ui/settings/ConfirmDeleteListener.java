/*
 * Deletes the signed-in account off the main thread, then switches to the main thread to report. A
 * successful response signs out through UserService.logout, opens the intro through LaunchUtils
 * and closes this screen. A refused response or any exception keeps the screen open and shows a
 * toast instead.
 */
package com.miritec.android.ui.settings;

import android.view.View;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UserService;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.shared.utils.Logger;

import retrofit2.Response;

/**
 * The delete-account screen's "yes, continue": deletes the account on the API, signs out and
 * returns to the app's intro; a refusal shows the server's message.
 */
class ConfirmDeleteListener implements View.OnClickListener {
    private final DeleteAccountActivity activity;

    ConfirmDeleteListener(DeleteAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A separate thread is used because execute blocks until the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This stays null only when the delete succeeded and logout did not throw; any
                // non-null text is what the toast shows.
                String error = null;
                try {
                    Response<Void> response = Life360Platform.getInterface(activity).deleteUser().execute();
                    if (response.isSuccessful()) {
                        // Sign-out happens on the worker thread and only after the server accepted
                        // the delete.
                        UserService.logout(activity);
                    } else {
                        error = Life360Platform.getErrorMessage(activity, response);
                    }
                } catch (Exception e) {
                    Logger.warn("ConfirmDeleteListener", "could not delete the account: " + e);
                    // Some exceptions carry no localized message; then toString supplies the text,
                    // which starts with the exception's class name.
                    error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                }
                final String message = error;
                // Toasts, starting the intro and finish are done on the UI thread, so the result
                // is posted back through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        LaunchUtils.startFueFromLaunch(activity);
                        activity.finish();
                    }
                });
            }
        }, "ConfirmDeleteListener").start();
    }
}
