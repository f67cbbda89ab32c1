/*
 * Maps each selector move to a signed week offset: FORWARD adds 1 and BACKWARD subtracts 1, so two
 * forward steps from this week reach offset 2.
 */
package com.miritec.android.map.profile_v2.drive_report;

/**
 * A move of the week selector: forward to the week before (one more week back), backward to the
 * week after.
 */
public enum DriveReportStep {
    FORWARD(1),
    BACKWARD(-1);

    private final int offset;

    DriveReportStep(int offset) {
        this.offset = offset;
    }

    /** What the step adds to the week offset (weeks back from this one). */
    public int getOffset() {
        return offset;
    }
}
