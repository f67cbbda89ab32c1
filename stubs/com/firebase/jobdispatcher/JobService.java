// Stand-in for Firebase JobDispatcher (not served by any registry): a Service that runs jobs. No
// dispatcher runs in this build; whoever starts a job calls onStartJob/onStopJob, and
// jobFinished has nobody to report to.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Empty here, while JobDispatcher's tells its driver the job is done.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
