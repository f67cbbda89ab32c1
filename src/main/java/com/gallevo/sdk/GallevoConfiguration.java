/*
 * Immutable. GallevoCore.setup rejects it with INVALID_CONFIGURATION when the key is null or empty
 * or the driver id fails InputValidator; the mode becomes the instance's starting detection mode.
 */
package com.gallevo.sdk;

/**
 * What the SDK is set up with: the application's key, the driver it records for and the
 * detection mode.
 */
public class GallevoConfiguration {
    public final String applicationKey;
    public final String driverId;
    public final GallevoDriveDetectionMode driveDetectionMode;

    public GallevoConfiguration(String applicationKey, String driverId, GallevoDriveDetectionMode driveDetectionMode) {
        this.applicationKey = applicationKey;
        this.driverId = driverId;
        this.driveDetectionMode = driveDetectionMode;
    }
}
