/*
 * Lists the driving event categories a drive report can count.
 */
package com.miritec.android.map.profile_v2;

/**
 * The kinds of driving events a drive report counts.
 */
public enum DriveEventType {
    DISTRACTED,
    SPEEDING,
    HARD_BRAKING,
    RAPID_ACCELERATION
}
