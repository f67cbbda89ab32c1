package com.miritec.model_store.crash_stats;

/**
 * A circle's drive statistics as v3/drivereport/circle/{circleId}/stats answers them.
 */
public class CircleDriveStats {
}
