/*
 * Holds one event type's seven daily values built by DriveReportData; hasEvents lets the report
 * tell a week of placeholder bars from one with real counts.
 */
package com.miritec.android.map.profile_v2.drive_report;

import com.miritec.android.map.profile_v2.DriveEventType;

import java.util.List;

/**
 * One event type's week for its bar graph: a value per day, Monday first. A day without events has
 * the placeholder value 0.67, drawn as a low neutral bar without a label.
 */
public class DriveReportAlert {
    static final float NO_EVENTS = 0.67f;

    private final DriveEventType type;
    private final List<Float> values;

    DriveReportAlert(DriveEventType type, List<Float> values) {
        this.type = type;
        this.values = values;
    }

    public DriveEventType getType() {
        return type;
    }

    public List<Float> getValues() {
        return values;
    }

    /** Whether any day of the week had an event of this type. */
    public boolean hasEvents() {
        for (Float value : values) {
            // Any other value is a count of at least 1, so a single such day is enough.
            if (value != NO_EVENTS) {
                return true;
            }
        }
        return false;
    }
}
