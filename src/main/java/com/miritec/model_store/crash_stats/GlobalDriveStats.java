package com.miritec.model_store.crash_stats;

/**
 * The drive statistics of all users, as v4/drivereport/globalstats answers them.
 */
public class GlobalDriveStats {
}
