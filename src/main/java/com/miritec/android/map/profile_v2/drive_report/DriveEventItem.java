/*
 * Pairs a drive from history with one of its events, so the event list can sort by the event's
 * time and open the drive it belongs to.
 */
package com.miritec.android.map.profile_v2.drive_report;

import com.miritec.android.core.models.gson.DrivesFromHistory;

/**
 * One event of the event list with the drive it happened on.
 */
public class DriveEventItem {
    private final DrivesFromHistory.Drive drive;
    private final DrivesFromHistory.Drive.Event event;

    DriveEventItem(DrivesFromHistory.Drive drive, DrivesFromHistory.Drive.Event event) {
        this.drive = drive;
        this.event = event;
    }

    public DrivesFromHistory.Drive getDrive() {
        return drive;
    }

    /** When the event happened, in milliseconds. */
    public long getTime() {
        // eventTime is in seconds; the long literal makes the product a long, e.g. 1,500,000,000 s
        // becomes 1,500,000,000,000 ms.
        return event.eventTime * 1000L;
    }
}
