/*
 * Immutable snapshot; GallevoCore.getGallevoState builds a new one per call from its mode, whether
 * a drive is active and its current insurance period, so a returned state does not follow later
 * changes.
 */
package com.gallevo.sdk;

import com.gallevo.sdk.thrift.ZDRInsurancePeriod;

/**
 * What the SDK is doing: its detection mode, whether a drive is being recorded and the insurance
 * period (null outside one).
 */
public class GallevoState {
    public final GallevoDriveDetectionMode driveDetectionMode;
    public final boolean isDriveInProgress;
    public final ZDRInsurancePeriod insurancePeriod;

    public GallevoState(GallevoDriveDetectionMode driveDetectionMode, boolean isDriveInProgress, ZDRInsurancePeriod insurancePeriod) {
        this.driveDetectionMode = driveDetectionMode;
        this.isDriveInProgress = isDriveInProgress;
        this.insurancePeriod = insurancePeriod;
    }
}
