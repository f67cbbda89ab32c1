/*
 * Three stages: no drive, a possible drive, and being in one.
 */
package com.gallevo.sdk.i;

/**
 * Where the SDK's drive detection stands.
 */
public enum DetectionState {
    IDLE,
    MAYBE_IN_DRIVE,
    IN_DRIVE
}
