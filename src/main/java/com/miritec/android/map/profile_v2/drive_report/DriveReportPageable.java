/*
 * Implementers return, asynchronously, the week one step away from the one shown.
 */
package com.miritec.android.map.profile_v2.drive_report;

import io.reactivex.Single;

/**
 * A report that the week selector pages through.
 */
public interface DriveReportPageable {
    Single<DriveReportData> stepWeek(DriveReportStep step);
}
