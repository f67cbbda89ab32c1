package com.gallevo.sdk;

/**
 * What the SDK is doing: its detection mode and whether a drive is being recorded.
 */
public class GallevoState {
    public final GallevoDriveDetectionMode driveDetectionMode;
    public final boolean isDriveInProgress;

    public GallevoState(GallevoDriveDetectionMode driveDetectionMode, boolean isDriveInProgress) {
        this.driveDetectionMode = driveDetectionMode;
        this.isDriveInProgress = isDriveInProgress;
    }
}
