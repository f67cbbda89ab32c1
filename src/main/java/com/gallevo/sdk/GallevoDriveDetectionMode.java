/*
 * Stored by GallevoCore at setup and by setDriveDetectionMode; reported in GallevoState.
 */
package com.gallevo.sdk;

/**
 * Whether the SDK detects drives on its own or only records the drives the app starts.
 */
public enum GallevoDriveDetectionMode {
    AUTO_ON,
    AUTO_OFF
}
