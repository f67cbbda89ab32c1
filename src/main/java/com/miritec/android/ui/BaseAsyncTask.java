/*
 * Wraps AsyncTask's status in two checks, so callers can tell a task that has not started, or is
 * still running, from one that has finished.
 */
package com.miritec.android.ui;

import android.os.AsyncTask;

/**
 * An AsyncTask that tells whether it is still waiting to run or running.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public boolean isPending() {
        return getStatus() == Status.PENDING;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }
}
