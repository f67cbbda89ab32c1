/*
 * GallevoCore's stopDrive marks every drive it ends as DRIVE.
 */
package com.gallevo.sdk;

/**
 * What a recorded trip turned out to be.
 */
public enum GallevoDriveType {
    DRIVE,
    NON_DRIVING,
    INVALID
}
