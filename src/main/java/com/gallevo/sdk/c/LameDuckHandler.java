/*
 * Logs the job's tag, then runs a fresh Uploader for the given context and returns its upload()
 * value unchanged to the caller.
 */
package com.gallevo.sdk.c;

import android.content.Context;

import com.firebase.jobdispatcher.JobParameters;
import com.gallevo.sdk.j.Uploader;
import com.gallevo.sdk.utilities.Logger;

/**
 * A one-off "lame duck" job: the SDK, torn down or about to be, uploads what it still holds.
 */
public final class LameDuckHandler {

    private LameDuckHandler() {
    }

    /** The upload's result: 0 done, 1 to run again. */
    public static int handle(Context context, JobParameters job) {
        Logger.debug("Lame duck job " + job.getTag());
        return new Uploader(context).upload();
    }
}
