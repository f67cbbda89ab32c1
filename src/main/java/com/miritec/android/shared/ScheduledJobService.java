/*
 * On start, turns the job's "action" extra into a package-scoped broadcast through IntentFactory
 * and reports the job finished at once. A job without that extra does nothing.
 */
package com.miritec.android.shared;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs a scheduled job by broadcasting the app action named in its extras ("action": the
 * suffix after the package name).
 */
public class ScheduledJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        String action = params.getExtras().getString("action");
        if (action != null) {
            sendBroadcast(IntentFactory.create(this, action));
        }
        // Returning false means the work is already done, so no jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
