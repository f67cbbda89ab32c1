/*
 * Collects the task's outcome in a bundle that the subclass fills during its background work. When
 * the task finishes on the main thread, that same bundle goes to the ResultHolder with RESULT_OK.
 */
package com.miritec.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.shared.ui.ResultHolder;

/**
 * Background work whose outcome is a bundle: the task fills getResultBundle() while it runs, and
 * the bundle goes to the screen's ResultHolder with RESULT_OK once it is done.
 */
public abstract class BaseResultTask extends AsyncTask {
    public static final int RESULT_OK = 1;

    private final ResultHolder resultHolder;
    private final Bundle resultBundle = new Bundle();

    protected BaseResultTask(FragmentActivity activity, ResultHolder resultHolder) {
        this.resultHolder = resultHolder;
    }

    /**
     * The same bundle instance on every call, so entries added while the task runs are what gets
     * sent.
     */
    public Bundle getResultBundle() {
        return resultBundle;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Always sends RESULT_OK, whatever the background work returned; a cancelled AsyncTask
        // skips onPostExecute, so it sends nothing.
        resultHolder.send(RESULT_OK, resultBundle);
    }
}
