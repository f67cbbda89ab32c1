/*
 * A subclass supplies call(), optionally read(), and onSuccess(); start() then runs call and read
 * off the UI thread and hands exactly one outcome back to the activity's UI thread. Any exception
 * from call or read is logged and turned into the connection failure text.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Logger;

import retrofit2.Response;

/**
 * One API call of a screen on a worker thread; then, on the UI thread, the success step, or a
 * toast with the server's message for a refusal, or reg_connect_failed when the call failed.
 */
public abstract class ApiCallThread<T> extends Thread {
    private final Activity activity;

    protected ApiCallThread(Activity activity, String name) {
        super(name);
        this.activity = activity;
    }

    /** Makes the call, on the worker thread. */
    protected abstract Response<T> call() throws Exception;

    /** Reads the answer on the worker thread: the message to show, or null when the call succeeded. */
    protected String read(Response<T> response) throws Exception {
        // Subclasses can override this to read the body as well, returning null for success or a
        // message to show.
        return response.isSuccessful() ? null : Life360Platform.getErrorMessage(activity, response);
    }

    /** The success step, on the UI thread. */
    protected abstract void onSuccess();

    @Override
    public void run() {
        String error;
        try {
            error = read(call());
        } catch (Exception e) {
            Logger.warn(getName(), "the call failed: " + e);
            error = activity.getString(Strings.reg_connect_failed);
        }
        // Copied to a final local so the UI-thread runnable can capture it.
        final String message = error;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message is the only way to reach onSuccess; every failure ends in a long
                // toast instead.
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else {
                    onSuccess();
                }
            }
        });
    }
}
