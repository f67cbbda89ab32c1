/*
 * Carried by GallevoOperationResult; a result without a code means success.
 */
package com.gallevo.sdk;

/**
 * Why an SDK call failed.
 */
public enum GallevoErrorCode {
    SDK_NOT_SETUP,
    INVALID_CONFIGURATION,
    INVALID_SESSION_ID,
    INVALID_DRIVE_ID,
    DRIVE_IN_PROGRESS,
    NO_ACTIVE_DRIVE
}
