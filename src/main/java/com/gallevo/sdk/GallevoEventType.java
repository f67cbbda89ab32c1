/*
 * GallevoEvent parcels these by name, so renaming one breaks older parcels.
 */
package com.gallevo.sdk;

/**
 * What the SDK can detect on a drive.
 */
public enum GallevoEventType {
    HARD_BRAKE,
    AGGRESSIVE_ACCELERATION,
    OVERSPEEDING,
    PHONE_USE,
    COLLISION
}
