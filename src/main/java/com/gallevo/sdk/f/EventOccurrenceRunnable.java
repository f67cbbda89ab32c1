/*
 * Captures one feedback answer (the drive, the event's time in microseconds, its type and whether
 * it occurred) and, on run, logs it along with the session id the core holds at that moment.
 */
package com.gallevo.sdk.f;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.utilities.Logger;

/**
 * Logs the app's feedback on whether an event of a drive happened.
 */
public class EventOccurrenceRunnable implements Runnable {
    private final GallevoCore core;
    private final String driveId;
    private final long timestampUs;
    private final boolean occurred;
    private final GallevoEventType eventType;

    public EventOccurrenceRunnable(GallevoCore core, String driveId, long timestampUs, boolean occurred, GallevoEventType eventType) {
        this.core = core;
        this.driveId = driveId;
        this.timestampUs = timestampUs;
        this.occurred = occurred;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        // %d formats the long timestampUs, and the session id shows as null until setSessionId has
        // been called.
        Logger.debug("Feedback: %s at %d us on drive %s occurred=%s (session %s)", eventType, timestampUs, driveId, occurred,
                core.driveSessionManager.getSessionId());
    }
}
