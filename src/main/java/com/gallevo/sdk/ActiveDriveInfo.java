/*
 * Immutable; GallevoCore's startDrive creates it, and setup carries it over to a new instance so
 * the drive can still be stopped.
 */
package com.gallevo.sdk;

/**
 * The drive being recorded now; start time in milliseconds since the epoch.
 */
public class ActiveDriveInfo {
    public final String driveId;
    public final long startTimeMillis;
    public final String sessionId;

    public ActiveDriveInfo(String driveId, long startTimeMillis, String sessionId) {
        this.driveId = driveId;
        this.startTimeMillis = startTimeMillis;
        this.sessionId = sessionId;
    }
}
