/*
 * Keeps one process-wide set of last-run times backed by a private preferences file. The
 * constructor loads all four values, callers change them through the Timestamps setters, and save
 * writes them back in one commit. JobType turns a job tag back into its job.
 */
package com.gallevo.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's periodic maintenance jobs (run by GallevoJobService) and when each last ran. A job's
 * tag is "gallevo_" + its name, or "gallevo_required_" + its name for a run that must happen.
 */
public class MaintenanceJobs {
    public enum JobType {
        UPLOAD("upload"),
        CLEANUP("cleanup"),
        LAME_DUCK_WATERMARK("lame_duck_watermark"),
        KILL_SWITCH_POLLER("kill_switch_poller");

        private final String name;

        JobType(String name) {
            this.name = name;
        }

        /** null for a tag of no periodic job. */
        public static JobType fromTag(String tag) {
            for (JobType type : values()) {
                // Both tag forms give the same type: for example, "gallevo_cleanup" and
                // "gallevo_required_cleanup" both give CLEANUP. A null tag matches nothing because
                // equals(null) is false.
                if (("gallevo_" + type.name).equals(tag) || ("gallevo_required_" + type.name).equals(tag)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** When each job last ran to the end (ms); saved by save(). */
    public static class Timestamps {
        /**
         * These fields are private, yet the outer class reads and writes them directly when
         * loading and saving.
         */
        private long lastUpload;
        private long lastCleanup;
        private long lastLameDuckWatermark;
        private long lastKillSwitchPoll;

        public void setLastUpload(long timestamp) {
            lastUpload = timestamp;
        }

        public void setLastCleanup(long timestamp) {
            lastCleanup = timestamp;
        }

        public void setLastLameDuckWatermark(long timestamp) {
            lastLameDuckWatermark = timestamp;
        }

        public void setLastKillSwitchPoll(long timestamp) {
            lastKillSwitchPoll = timestamp;
        }
    }

    private static MaintenanceJobs instance;
    public final Timestamps timestamps = new Timestamps();
    private final SharedPreferences prefs;

    private MaintenanceJobs(Context context) {
        prefs = context.getSharedPreferences("gallevo_maintenance_jobs", Context.MODE_PRIVATE);
        // Missing keys read as 0, so a job that never ran looks as if it last ran at time 0.
        timestamps.lastUpload = prefs.getLong("lastUpload", 0);
        timestamps.lastCleanup = prefs.getLong("lastCleanup", 0);
        timestamps.lastLameDuckWatermark = prefs.getLong("lastLameDuckWatermark", 0);
        timestamps.lastKillSwitchPoll = prefs.getLong("lastKillSwitchPoll", 0);
    }

    public static synchronized MaintenanceJobs getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the same preferences file is used no matter which
            // component asks first.
            instance = new MaintenanceJobs(context.getApplicationContext());
        }
        return instance;
    }

    /** Writes the timestamps (on the caller's thread). */
    public void save() {
        // All four values go through one editor and one commit, so they are written together;
        // commit blocks until the write ends.
        prefs.edit().putLong("lastUpload", timestamps.lastUpload).putLong("lastCleanup", timestamps.lastCleanup)
                .putLong("lastLameDuckWatermark", timestamps.lastLameDuckWatermark)
                .putLong("lastKillSwitchPoll", timestamps.lastKillSwitchPoll).commit();
    }
}
