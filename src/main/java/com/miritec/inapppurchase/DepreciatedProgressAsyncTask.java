package com.miritec.inapppurchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Surface;

import com.miritec.android.shared.utils.Logger;

/**
 * Base class for Async tasks that have a progress meter. This class should be subclassed to do
 * a background task that takes a long time.
 *
 * @param <Result> The return type for doInBackground 
 */
@Deprecated
public abstract class DepreciatedProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String LOG_TAG = "DepreciatedProgressAsyncTask";

    private static final String UPDATE_ACTION_EXT = ".ui.PROGRESS_UPDATE_ACTION";

    private int oldOrientation;
    private ProgressDialog progressDialog;
    private Result result;
    private boolean mIsCancellable = true;

    private String message;
    private Context context;

    /**
     * This function should be overriden, as it is called after doInBackground. It runs on the UI thread.
     * 
     * @param result The result of the background operation. 
     */
    abstract protected void onComplete(Result result);

    /**
     * Constructs an AsyncTask with a progress dialog that displays when the task is running.
     * 
     * @param context Context in which to create progress dialog
     * @param message Message to display in the progress dialog
     */
    public DepreciatedProgressAsyncTask(Context context, int message) {
        this.context = context;
        // The string resource is resolved immediately, so context must not be null.
        this.message = context.getString(message);
    }

    /**
     * Constructs an AsyncTask with a progress dialog that displays when the task is running.
     * 
     * @param context Context in which to create progress dialog
     * @param message Message to display in the progress dialog
     */
    public DepreciatedProgressAsyncTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Constructs an AsyncTask with a progress dialog that displays when the task is running.
     * 
     * @param context Context in which to create progress dialog
     */
    public DepreciatedProgressAsyncTask(Context context) {
        // A null message makes onPreExecute show wait_txt instead.
        this(context, (String)null);
    }

    /**
     * Constructs an AsyncTask with a progress dialog that displays when the task is running maintaining the
     * cancellable flag.
     *
     * @param context Context in which to create progress dialog
     * @param message Message to display in the progress dialog
     * @param cancellable  Cancellable flag
     */
    public DepreciatedProgressAsyncTask(Context context, int message, boolean cancellable) {
        this(context, context.getString(message), cancellable);
    }

    /**
     * Constructs an AsyncTask with a progress dialog that displays when the task is running maintaining the
     * cancellable flag.
     *
     * @param context Context in which to create progress dialog
     * @param message Message to display in the progress dialog
     * @param cancellable  Cancellable flag
     */
    public DepreciatedProgressAsyncTask(Context context, String message, boolean cancellable) {
        this(context, message);
        mIsCancellable = cancellable;
    }

    /**
     * Set the message for the progress dialog
     * 
     * @param message
     */
    protected void setMessage(String message) {
        this.message = message;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }
    
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Initialize the dialog.
     */
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context) {

            // onComplete is run from here, after the dialog leaves the window, not directly from
            // onPostExecute. Any removal of the dialog, including a cancel, runs it with whatever
            // result is stored, which is null if onPostExecute has not run.
            @Override
            public void onDetachedFromWindow() {              
                super.onDetachedFromWindow();

                DepreciatedProgressAsyncTask.super.onPostExecute(result);
                DepreciatedProgressAsyncTask.this.onComplete(result);

                //Kill the reference if possible.
                result = null;
                // Nulling these makes later setMessage and onCancelled calls skip this dialog.
                progressDialog = null; 
            }
        };
        progressDialog.setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.wait_txt): message);
        progressDialog.setCancelable(mIsCancellable);
        // Only the back key can cancel the dialog, and only when mIsCancellable is true.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Force orientation and store previous one
        oldOrientation = Integer.MIN_VALUE;
        // Integer.MIN_VALUE means nothing was saved. A context that is not an Activity leaves it
        // unchanged, so onPostExecute skips the restore.
        if (context instanceof Activity) {
            oldOrientation = ((Activity)context).getRequestedOrientation();
            int contextOrientation = context.getResources().getConfiguration().orientation;
            // The current orientation is locked, so the screen cannot rotate while the dialog is
            // up.
            int dispRotation = ((Activity)context).getWindowManager().getDefaultDisplay().getOrientation();

            int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            switch (dispRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    // For example, ROTATION_90 with a landscape configuration gives
                    // SCREEN_ORIENTATION_LANDSCAPE.
                    requestedOrientation = contextOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    // Flipped rotations map to the reverse variants. Any other configuration keeps
                    // the portrait default.
                    if(contextOrientation == Configuration.ORIENTATION_PORTRAIT)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    else if(contextOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
            ((Activity)context).setRequestedOrientation(requestedOrientation);
        }

        super.onPreExecute();
    }

    /**
     * Dismiss the progress dialog. Set the result for the {@link #onComplete(Object)} callback.
     */
    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);

        // The result is stored before dismiss, so onDetachedFromWindow hands onComplete the real
        // value.
        this.result = result;

        // If the dialog is no longer showing, nothing here triggers onComplete.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Reset orientation setting
        if (oldOrientation != Integer.MIN_VALUE) {
            ((Activity)context).setRequestedOrientation(oldOrientation);
        }
    }
    
    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            try {
                // Dismissing a dialog whose window is already gone throws
                // IllegalArgumentException, which is logged rather than propagated.
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e) {
                Logger.warn(LOG_TAG, "Could not dismiss dialog", e);
            }
        }
    }

    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (syncLock) {
                syncLock.notify();
            }
        }
    }


    private static final int MAX_SYNC_WAIT = 1000 * 30;
    private final Object syncLock = new Object();
}
