package com.miritec.android.data.geofence;

/**
 * A member arriving at or leaving a place, as the place screens hear of it; they take no action
 * on one.
 */
public class GeofenceViolation {
}
