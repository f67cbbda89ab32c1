/*
 * Carries the week's total counts of distracted (phone), speeding, hard braking and rapid
 * acceleration events that DriveReportData sums over the parsed days; the values are fixed once
 * built.
 */
package com.miritec.android.map.profile_v2.drive_report;

/**
 * The week's event counts of the drive report, one per event type.
 */
public class DriveReportEventInfo {
    private final int phoneCount;
    private final int speedCount;
    private final int brakeCount;
    private final int accelCount;

    DriveReportEventInfo(int phoneCount, int speedCount, int brakeCount, int accelCount) {
        this.phoneCount = phoneCount;
        this.speedCount = speedCount;
        this.brakeCount = brakeCount;
        this.accelCount = accelCount;
    }

    public int getPhoneCount() {
        return phoneCount;
    }

    public int getSpeedCount() {
        return speedCount;
    }

    public int getBrakeCount() {
        return brakeCount;
    }

    public int getAccelCount() {
        return accelCount;
    }
}
