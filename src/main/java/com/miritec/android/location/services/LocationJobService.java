/*
 * Schedules two JobScheduler jobs on API 26 and above and runs a heartbeat check when either
 * fires. Job 1 waits for charging plus any network and job 2 for any network; each schedule method
 * adds its job only when no job with that id is pending. When a job runs, a heartbeat check starts
 * if the last heartbeat is older than the update frequency and ActivityTypes allows a check, sent
 * either as a foreground start of EventController or as a broadcast depending on a feature flag.
 * onStartJob and onStopJob both return false, so no job is kept running or rescheduled.
 */
package com.miritec.android.location.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.controllers.EventController;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.Logger;

public class LocationJobService extends JobService {

    /**
     * Triggered from JobScheduler.
     *
     * Starts a heartbeat check when the last heartbeat is older than the location
     * update frequency.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // The job id selects the branch: ids 1 and 2 share the heartbeat logic and any other id
        // does nothing.
        int id = params.getJobId();
        Logger.logInfo("LocationJobService", "onStartJob " + id);

        switch (id) {
            case 1: // power connected job
            case 2: // network available job
                // Heartbeat
                long lastHeartbeat = ActivityTypes
                        .getLastHeartbeatTime(this, 0L);
                // Times are compared in milliseconds; for example with a frequency of 600000 and a
                // last heartbeat 700000 ms ago, 700000 > 600000 and the check runs if
                // shouldCheckHeartbeat also agrees. When the default 0 is returned, the elapsed
                // time equals the current epoch time and exceeds any realistic frequency.
                if (System.currentTimeMillis() - lastHeartbeat >
                        Features.getLocationUpdateFreq(this) &&
                        ActivityTypes.shouldCheckHeartbeat(this)) {
                    DebugLog2.log(this, "LocationJobService", "Starting heartbeat check. job id " + id);
                    // With the flag on, the check goes straight to EventController as a foreground
                    // service; otherwise it is broadcast with the same action.
                    if (Features.isEnabledForAnyCircle(this, "locationV2Heartbeat")) {
                        Intent intent = IntentFactory.createIntent(this, ".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK");
                        intent.setClass(this, EventController.class);
                        startForegroundService(intent);
                    } else {
                        sendBroadcast(IntentFactory.createIntent(this, ".SharedIntents.ACTION_SCHEDULED_JOB_HEARTBEAT_CHECK"));
                    }
                }
                // The job finishes as soon as the check has been handed off; the check itself runs
                // in whatever receives the intent.
                break;
        }
        // Job is done
        return false;
    }

    /**
     * Called when the job is abruptly terminated due to various reason.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Do not reschedule
        return false;
    }

    /**
     * Does nothing below API 26; checking the pending job with id 1 keeps repeated calls from
     * replacing an already scheduled job.
     */
    public static void schedulePowerConnectedJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler.getPendingJob(1) == null) {
                DebugLog2.log(context, "LocationJobService", "Scheduling Power connected job");
                JobInfo.Builder builder = new JobInfo.Builder(1,
                        new ComponentName(context, LocationJobService.class));
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // Combined with any network type, the job can run only while the device is
                // charging and has a connection.
                builder.setRequiresCharging(true);
                scheduler.schedule(builder.build());
            } else {
                Logger.logInfo("LocationJobService", "Power connected job is already scheduled");
            }
        }
    }

    /**
     * Same pattern as the power-connected job but with id 2 and no charging requirement, so any
     * network connection lets it run.
     */
    public static void scheduleNetworkAvailableJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler.getPendingJob(2) == null) {
                DebugLog2.log(context, "LocationJobService", "Scheduling Network available job");
                JobInfo.Builder builder = new JobInfo.Builder(2,
                        new ComponentName(context, LocationJobService.class));
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                scheduler.schedule(builder.build());
            } else {
                Logger.logInfo("LocationJobService", "Network available job is already scheduled");
            }
        }
    }
}
