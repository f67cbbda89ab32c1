/*
 * Builds the job-execution intent for the metrics broadcast; all data travels as extras under the
 * keys tag, startDelay, executionTime and immediate.
 */
package com.gallevo.sdk.metrics;

import android.content.Intent;

/**
 * The SDK's metrics events as local broadcasts.
 */
public final class EventFactory {
    public static final String ACTION_JOB_EXECUTION = "job_execution_event";

    private EventFactory() {
    }

    /**
     * A maintenance job ran: how late it started against its plan and how long it ran (ms), and
     * whether it was to run at once.
     */
    public static Intent create(String jobTag, long startDelay, long executionTime, boolean immediate) {
        // Each putExtra returns the same intent, so the chain yields one intent holding all four
        // extras.
        return new Intent(ACTION_JOB_EXECUTION)
                .putExtra("tag", jobTag)
                .putExtra("startDelay", startDelay)
                .putExtra("executionTime", executionTime)
                .putExtra("immediate", immediate);
    }
}
