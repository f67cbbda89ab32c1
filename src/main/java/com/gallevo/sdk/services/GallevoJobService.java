/*
 * Runs the SDK's scheduled jobs on the executor owned by GallevoCore. onStartJob wraps a job in a
 * JobTask, tracks it in runningJobs and starts it. The task picks its work from the job tag and
 * broadcasts how late it started. On completion it untracks itself and calls jobFinished; unless
 * it asked for a retry, it also records the finish time and passes the job to
 * JobCompletionRunnable. The static instance exists so cancelAll can reach the tasks of a running
 * service.
 */
package com.gallevo.sdk.services;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.SimpleArrayMap;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.c.DataCleaner;
import com.gallevo.sdk.c.DatabaseHelper;
import com.gallevo.sdk.c.LameDuckHandler;
import com.gallevo.sdk.c.SettingsStore;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.f.BackgroundExecutor;
import com.gallevo.sdk.f.LocalBroadcaster;
import com.gallevo.sdk.g.ValidityChecker;
import com.gallevo.sdk.j.Uploader;
import com.gallevo.sdk.metrics.EventFactory;
import com.gallevo.sdk.utilities.ClassUtils;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.HttpResponse;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class GallevoJobService extends com.firebase.jobdispatcher.JobService {

  /**
   * Set when a job starts and cleared once runningJobs becomes empty, so cancelAll does nothing
   * while no job is tracked.
   */
  private static GallevoJobService instance = null;

  /**
   * Maps each job to its task; every access in this class synchronizes on the map itself.
   */
  private final SimpleArrayMap<JobParameters, JobTask> runningJobs = new SimpleArrayMap<>();

  /**
   * Cancels every tracked task with interruption. Each cancelled task then ends in onCancelled
   * instead of onPostExecute, which reports the job for rescheduling.
   */
  public static void cancelAll() {
    GallevoJobService jobService = GallevoJobService.instance;
    if (jobService != null) {
      synchronized (jobService.runningJobs) {
        final SimpleArrayMap<JobParameters, JobTask> jobs = jobService.runningJobs;
        for (int i = 0; i < jobs.size(); i++) {
          JobTask job = jobs.valueAt(i);
          if (job != null) {
            job.cancel(true);
          }
        }
      }
    }
  }

  @Override
  public boolean onStartJob(JobParameters job) {
    // False tells the dispatcher the job is over at once; true means work continues on another
    // thread and jobFinished follows later.
    boolean busy = false;
    GallevoCore pres = GallevoCore.getInstance();
    ScheduledExecutorService executorService = pres != null ? pres.executorService : null;
    if (executorService == null) {
      // the SDK is not set up, so the job is rejected
      Logger.debug("SDK not set up. Skipping job: " + job.getTag());
    } else {
      JobTask task = new JobTask(this, job);
      // Registered before the task starts, so its completion callbacks always find an entry and
      // cancelAll can reach it while it runs.
      synchronized (runningJobs) {
        instance = this;
        runningJobs.put(job, task);
      }
      task.executeOnExecutor(executorService);
      busy = true;
    }
    return busy;
  }

  @Override
  public boolean onStopJob(JobParameters job) {
    synchronized (runningJobs) {
      JobTask task = runningJobs.remove(job);
      boolean reschedule;
      if (task != null) {
        reschedule = true;
        task.cancel(true);
      } else {
        if (runningJobs.isEmpty()) {
          instance = null;
        }
        reschedule = false;
      }
      return reschedule;
    }
  }

  /**
   * Result codes: 1 asks the dispatcher to retry, while 0 and 2 end the job. The task also
   * measures how late the job started compared with when it was scheduled.
   */
  private static final class JobTask extends AsyncTask<Void, Void, Integer> {
    @SuppressLint("StaticFieldLeak")
    private final GallevoJobService service;
    private final JobParameters job;
    /**
     * Actual start minus the planned run time, or -1 when the job has no scheduledTimestamp extra;
     * -1 suppresses the metrics broadcast.
     */
    private final long delay;
    private final long startTimestamp;

    private JobTask(GallevoJobService service, JobParameters job) {
      this.service = service;
      this.job = job;
      this.startTimestamp = Clock.getTimestamp();
      long delay = -1;
      long startTimestamp = this.startTimestamp;
      Bundle bundle = job.getExtras();
      if (bundle != null) {
        long scheduledTimestamp = bundle.getLong("scheduledTimestamp", -1);
        if (scheduledTimestamp != -1) {
          JobTrigger trigger = job.getTrigger();
          if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            final JobTrigger.ExecutionWindowTrigger executionWindowTrigger =
                (JobTrigger.ExecutionWindowTrigger) trigger;
            final int window = executionWindowTrigger.getWindowEnd();
            final int start = executionWindowTrigger.getWindowStart();
            // Window bounds are in seconds, hence the factor of 1000. For a window of 60 to 120
            // scheduled at 1,000,000, the midpoint is (180 * 1000) / 2 + 1,000,000 = 1,090,000. A
            // start at 1,100,000 then gives a delay of 10,000.
            long midExecutionWindow = ((start + window) * 1000L) / 2 + scheduledTimestamp;
            delay = startTimestamp - midExecutionWindow;
          } else if (trigger != Trigger.NOW) {
            Logger.debug("Invalid trigger for job type: " + job.getTag());
            delay = startTimestamp - scheduledTimestamp;
          } else {
            delay = startTimestamp - scheduledTimestamp;
          }
        }
      }
      this.delay = delay;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      GallevoJobService service = this.service;
      JobParameters job = this.job;
      // Unknown tags run only if they have the lame duck prefix. Any other unknown tag gets result
      // 2, which onPostExecute neither retries nor records.
      MaintenanceJobs.JobType jobType = MaintenanceJobs.JobType.fromTag(job.getTag());
      int result;
      if (jobType == null) {
        // not a known periodic job
        if (job.getTag().startsWith("gallevo_lame_duck")) {
          // one-off Lame Duck job
          result = LameDuckHandler.handle(service.getApplicationContext(), job);
        } else {
          result = 2;
        }
      } else {
        switch (jobType) {
          case UPLOAD: {
            Uploader uploader = new Uploader(service.getApplicationContext());
            result = uploader.upload();
            break;
          }
          case CLEANUP: {
            // Deletes in three passes. First, trips and trip insights below the earlier of the
            // cleanup cutoff and now minus RETENTION_PERIOD. Second, every other class below its
            // own cutoff. Third, rows inside the deletable ranges between valid trips. A retained
            // trip start caps each cutoff.
            DataCleaner dataCleaner = new DataCleaner(DatabaseHelper.getInstance());
            result = 0;
            long currentTimeMillis = System.currentTimeMillis();
            ArrayList allTrips = dataCleaner.dataStore.query(Trip.class, 0L, currentTimeMillis, -1);
            ArrayList<Trip> validTrips = new ArrayList<>(allTrips.size());
            for (int i = 0; i < allTrips.size(); i++) {
              Trip trip = (Trip) allTrips.get(i);
              if (trip.isValid) {
                validTrips.add(trip);
              }
            }
            long retainedTripStart = dataCleaner.getRetainedTripStart(validTrips);
            long cleanupCutoff = DataCleaner.getCleanupCutoff(validTrips);
            if (retainedTripStart != -1L) {
              // For example, a cleanup cutoff of 5,000 with a retained trip starting at 3,000
              // gives 3,000. A value of -1 means no trip is retained, and the cutoff stands.
              cleanupCutoff = Math.min(cleanupCutoff, retainedTripStart);
            }
            ClientSnapshot snapshot = dataCleaner.dataStore.getLatestClientSnapshot();
            ArrayList dataClasses = ClassUtils.getDataClasses();
            long uploadWatermark =
                snapshot.getUploadWatermark(ClassUtils.getUploadKey(TripSummary.class));
            long tripSummaryCutoff;
            if (uploadWatermark == 0L) {
              tripSummaryCutoff = 0L;
            } else {
              // latest trip before the upload watermark
              List earlierTrips = dataCleaner.dataStore.query(Trip.class, 0L, uploadWatermark, 1,
                  DatabaseHelper.Order.DESCENDING);
              tripSummaryCutoff = earlierTrips.isEmpty()
                  ? uploadWatermark : ((Trip) earlierTrips.get(0)).timestampEnd;
            }
            long tripCutoff = Math.min(cleanupCutoff,
                currentTimeMillis - DataCleaner.RETENTION_PERIOD);
            Logger.debug("database cleanup " + String.valueOf(Trip.class) + ": " + tripCutoff);
            dataCleaner.dataStore.delete(Trip.class, 0L, tripCutoff, 2000);
            dataCleaner.dataStore.delete(TripInsight.class, 0L, tripCutoff, 2000);
            List<DataCleaner.TimeRange> ranges =
                DataCleaner.getDeletableRanges(validTrips, retainedTripStart, currentTimeMillis);
            cleanup:
            for (Class dataClass : (ArrayList<Class>) dataClasses) {
              // Thread.interrupted clears the flag as it checks it. An interrupt from cancel(true)
              // stops the cleanup with result 2 and leaves the rest for a later run.
              if (Thread.interrupted()) {
                result = 2;
                break;
              }
              if (dataClass != Trip.class && dataClass != TripInsight.class) {
                long classCutoff;
                // The latest snapshot survives because deletion stops one before its timestamp;
                // snapshots also skip the range pass below.
                if (dataClass == ClientSnapshot.class) {
                  classCutoff = snapshot.timestamp - 1L;
                } else if (TripSummary.isPartOfTripSummary(dataClass)) {
                  // Trip summary classes and uploadable classes take the greater of cleanupCutoff
                  // and their watermark-based cutoff. For example, a cleanup cutoff of 3,000 and
                  // an upload watermark of 4,000 give 4,000, before the retained-trip cap applies.
                  classCutoff = Math.max(tripSummaryCutoff, cleanupCutoff);
                } else if (ClassUtils.getUploadKey(dataClass) != null) {
                  classCutoff = Math.max(cleanupCutoff,
                      snapshot.getUploadWatermark(ClassUtils.getUploadKey(dataClass)));
                } else {
                  classCutoff = cleanupCutoff;
                }
                if (retainedTripStart != -1L) {
                  classCutoff = Math.min(classCutoff, retainedTripStart);
                }
                Logger.debug("database cleanup " + dataClass + ":  " + classCutoff + " : ");
                dataCleaner.dataStore.delete(dataClass, 0L, classCutoff, 2000);
                if (dataClass != ClientSnapshot.class) {
                  for (DataCleaner.TimeRange range : ranges) {
                    if (Thread.interrupted()) {
                      result = 2;
                      break cleanup;
                    }
                    dataCleaner.dataStore.delete(dataClass, range.start, range.end, 2000);
                  }
                }
              }
            }
            break;
          }
          case KILL_SWITCH_POLLER: {
            ValidityChecker killSwitchPoller = new ValidityChecker(service.getApplicationContext());
            // Asks the server whether this application key and the device's android_id are still
            // valid. A 401 or 403 tears the SDK down, a 200 saves the response, and any other
            // status is only logged. Every outcome returns 0, so the poll is never retried and its
            // time is recorded.
            killSwitchPoller.applicationKey =
                SettingsStore.getInstance(killSwitchPoller.context).getApplicationKey();
            killSwitchPoller.installationId = Settings.Secure.getString(
                killSwitchPoller.context.getContentResolver(), "android_id");
            if (Thread.interrupted()) {
              result = 2;
              break;
            }
            HttpResponse response = NetworkHelper.checkValidity(killSwitchPoller.context,
                killSwitchPoller.applicationKey, killSwitchPoller.installationId);
            if (response.statusCode != 401 && response.statusCode != 403) {
              if (response.statusCode != 200) {
                Logger.debug(response.statusCode + " error checking application validity");
              } else {
                Logger.debug("Application is still valid.");
                SettingsStore.getInstance(killSwitchPoller.context).saveValidityResponse(response);
              }
            } else {
              // the application is no longer authorized
              GallevoCore.teardown(null);
            }
            result = 0;
            break;
          }
          default: {
            result = 2;
          }
        }
      }
      // Time spent on the work itself. It is broadcast with the start delay, plus a flag for NOW
      // triggers, only when a scheduled timestamp was present.
      long executionDelay = Clock.getTimestamp() - startTimestamp;
      if (delay != -1) {
        LocalBroadcaster.getInstance(service).sendBroadcast(
            EventFactory.create(job.getTag(), delay, executionDelay,
                job.getTrigger() == Trigger.NOW));
      }
      return result;
    }

    @Override
    protected void onPostExecute(Integer success) {
      // Only result 1 asks the dispatcher to retry. Any other result counts as done: the job
      // type's last-run time is stored, and JobCompletionRunnable runs in the background with the
      // job type and whether the tag has the required prefix.
      boolean reschedule = success == 1;
      synchronized (service.runningJobs) {
        service.runningJobs.remove(job);
        if (service.runningJobs.isEmpty()) {
          instance = null;
        }
      }
      service.jobFinished(job, reschedule);
      if (!reschedule) {
        MaintenanceJobs maintenanceJobs = MaintenanceJobs.getInstance(service);
        MaintenanceJobs.JobType jobType = MaintenanceJobs.JobType.fromTag(job.getTag());
        if (jobType != null) {
          // if we could not determine the JobType from a tag, the job is not part of the set of
          // MaintenanceJobs now. Nothing more needs to be rescheduled
          switch (jobType) {
            case UPLOAD: {
              maintenanceJobs.timestamps.setLastUpload(Clock.getTimestamp());
              break;
            }
            case CLEANUP: {
              maintenanceJobs.timestamps.setLastCleanup(Clock.getTimestamp());
              break;
            }
            // A LAME_DUCK_WATERMARK job falls to the default branch in doInBackground and returns
            // 2, so it always reaches this branch.
            case LAME_DUCK_WATERMARK: {
              maintenanceJobs.timestamps.setLastLameDuckWatermark(Clock.getTimestamp());
              break;
            }
            case KILL_SWITCH_POLLER: {
              maintenanceJobs.timestamps.setLastKillSwitchPoll(Clock.getTimestamp());
              break;
            }
          }
          // Tags with the "gallevo_required_" prefix are passed on as required.
          boolean required = job.getTag().startsWith("gallevo_required_");
          BackgroundExecutor
              .execute(new JobCompletionRunnable(maintenanceJobs, jobType, required, job));
        }
      }
    }

    @Override
    protected void onCancelled() {
      synchronized (service.runningJobs) {
        service.runningJobs.remove(job);
        if (service.runningJobs.isEmpty()) {
          GallevoJobService.instance = null;
        }
      }
      service.jobFinished(job, true);
    }
  }
}
