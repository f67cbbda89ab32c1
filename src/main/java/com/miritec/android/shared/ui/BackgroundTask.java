/*
 * Wraps AsyncTask so its outcome reaches exactly one of three callback methods on the main thread.
 * onPreExecute may show a spinner, and onPostExecute and onCancelled both dismiss it before
 * calling back. The error reported is the one passed to setError if any, otherwise a result that
 * is itself an Exception.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.belroria.android.c.R;

/**
 * Work off the main thread whose outcome goes to a callback on the main thread: a result that is an
 * Exception counts as an error. With showProgress a progress dialog covers the screen meanwhile.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface BackgroundTaskCallback<T> {
        void onBackgroundTaskResult(T result);

        void onBackgroundTaskError(Exception error);

        void onBackgroundTaskCancelled();
    }

    private final Activity activity;
    private final boolean showProgress;
    private final BackgroundTaskCallback<Result> callback;
    private ProgressDialog progress;
    private Exception error;

    public BackgroundTask(Activity activity, boolean showProgress, BackgroundTaskCallback<Result> callback) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    /** Started and not finished yet. */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Indeterminate and not cancelable by the user, so it stays until the task finishes or
            // is cancelled.
            progress = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
        }
    }

    public Activity getContext() {
        return activity;
    }

    /** Makes the outcome an error, whatever doInBackground returns. */
    protected void setError(Exception error) {
        this.error = error;
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissProgress();
        if (callback != null) {
            // A stored error wins over the returned value, which is then ignored; with a null
            // callback the outcome is dropped but the dialog is still closed.
            if (error != null || result instanceof Exception) {
                callback.onBackgroundTaskError(error != null ? error : (Exception) result);
            } else {
                callback.onBackgroundTaskResult(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
        if (callback != null) {
            callback.onBackgroundTaskCancelled();
        }
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Dropping the reference means a later call finds nothing to close.
        progress = null;
    }
}
