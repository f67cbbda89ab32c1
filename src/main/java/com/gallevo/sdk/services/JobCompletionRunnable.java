/*
 * Bundles what a finished job needs. On run, it writes all maintenance timestamps to preferences,
 * then logs the job type, its tag and whether it was a required run.
 */
package com.gallevo.sdk.services;

import com.firebase.jobdispatcher.JobParameters;
import com.gallevo.sdk.utilities.Logger;

/**
 * Runs (off the main thread) after a maintenance job finished without asking to run again: saves
 * the job timestamps it set.
 */
class JobCompletionRunnable implements Runnable {
    private final MaintenanceJobs maintenanceJobs;
    private final MaintenanceJobs.JobType jobType;
    private final boolean required;
    private final JobParameters job;

    JobCompletionRunnable(MaintenanceJobs maintenanceJobs, MaintenanceJobs.JobType jobType, boolean required, JobParameters job) {
        this.maintenanceJobs = maintenanceJobs;
        this.jobType = jobType;
        this.required = required;
        this.job = job;
    }

    @Override
    public void run() {
        // save blocks until the preferences commit finishes, which is why this work runs off the
        // main thread.
        maintenanceJobs.save();
        Logger.debug("%s job %s done%s", jobType, job.getTag(), required ? " (required)" : "");
    }
}
