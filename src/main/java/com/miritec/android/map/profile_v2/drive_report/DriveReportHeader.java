/*
 * Holds the weekly totals DriveReportData computes: the drive count, plus top speed and distance
 * that SpeedFormatter has already converted to the user's units and that are rounded to whole
 * numbers, with the unit label shown beside them.
 */
package com.miritec.android.map.profile_v2.drive_report;

/**
 * The week's totals at the top of the drive report: drives, top speed and distance, in the user's
 * units (speedMetric names the speed unit).
 */
public class DriveReportHeader {
    private final int totalDrives;
    private final int topSpeed;
    private final int totalDistance;
    private final String speedMetric;

    DriveReportHeader(int totalDrives, int topSpeed, int totalDistance, String speedMetric) {
        this.totalDrives = totalDrives;
        this.topSpeed = topSpeed;
        this.totalDistance = totalDistance;
        this.speedMetric = speedMetric;
    }

    public int getTotalDrives() {
        return totalDrives;
    }

    public int getTopSpeed() {
        return topSpeed;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public String getSpeedMetric() {
        return speedMetric;
    }
}
