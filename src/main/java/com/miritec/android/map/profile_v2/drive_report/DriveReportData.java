/*
 * Turns one week of API stats into what the report draws, or carries an error instead. The stats
 * constructor parses each day's date, maps it to a Monday-first bar, sums every event type into
 * the week's totals and keeps that day's count as the bar value. It then builds the header from
 * the week stats converted to the user's units, the event totals, and one DriveReportAlert per
 * event type.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.content.Context;

import com.miritec.android.core.models.gson.DriveReportStats;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.utils360.units.SpeedFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One week of the drive report, read from the API's stats: the totals, the event counts and a bar
 * graph per event type; or, when the week could not be loaded, the error.
 */
public class DriveReportData {
    private final String error;
    private final List<DriveReportStats.DailyStats> drives;
    private DriveReportHeader header;
    private DriveReportEventInfo eventInfo;
    private final List<DriveReportAlert> alerts = new ArrayList<>();
    private Date startTime;
    private Date endTime;

    /**
     * This path leaves header, eventInfo and both times null and alerts empty.
     */
    public DriveReportData(String error) {
        this.error = error;
        this.drives = null;
    }

    /** The days run from startTime to endTime in the order the API gives them. */
    public DriveReportData(Context context, DriveReportStats stats) {
        this.error = null;
        this.drives = stats.getDailyStatsList();
        DriveReportStats.WeekStats week = stats.getWeekStats();
        // Missing week stats or missing values count as zero.
        double distance = week != null && week.getDistance() != null ? week.getDistance() : 0;
        double topSpeed = week != null && week.getTopSpeed() != null ? week.getTopSpeed() : 0;
        // Speed and distance are converted to the user's units and then rounded to whole numbers.
        header = new DriveReportHeader(week != null ? week.getTotalTrips() : 0,
                (int) Math.round(SpeedFormatter.toUserSpeed(context, topSpeed)),
                (int) Math.round(SpeedFormatter.toUserDistance(context, distance)), SpeedFormatter.getSpeedUnit(context));

        // One row per event type and one column per weekday, all starting at the placeholder.
        Float[][] days = new Float[DriveEventType.values().length][7];
        for (Float[] type : days) {
            Arrays.fill(type, DriveReportAlert.NO_EVENTS);
        }
        int[] counts = new int[DriveEventType.values().length];
        if (drives != null) {
            SimpleDateFormat format = new SimpleDateFormat(DriveReportStats.DATE_FORMAT, Locale.US);
            Calendar calendar = Calendar.getInstance();
            for (DriveReportStats.DailyStats day : drives) {
                Date date;
                try {
                    // The day's date is turned into a string and parsed with DATE_FORMAT; a day
                    // that fails to parse is skipped and adds to no total.
                    date = format.parse(String.valueOf(day.getDate()));
                } catch (ParseException e) {
                    continue;
                }
                // The first parsed day becomes the start and the last parsed day the end.
                if (startTime == null) {
                    startTime = date;
                }
                endTime = date;
                // DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so Monday gives (2+5)%7 = 0 and
                // Sunday (1+5)%7 = 6.
                calendar.setTime(date);
                // Monday is bar 0 and Sunday bar 6.
                int bar = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // Read by ordinal, so this order must follow the declaration order of
                // DriveEventType.
                int[] dayCounts = {day.getDistractedCount(), day.getSpeedingCount(), day.getHardBrakingCount(),
                        day.getRapidAccelerationCount()};
                for (DriveEventType type : DriveEventType.values()) {
                    int count = dayCounts[type.ordinal()];
                    counts[type.ordinal()] += count;
                    if (count > 0) {
                        // A later day on the same weekday overwrites the bar, while the totals
                        // keep both days.
                        days[type.ordinal()][bar] = (float) count;
                    }
                }
            }
        }
        // With no parsable day, both ends become now.
        if (startTime == null) {
            startTime = endTime = new Date();
        }
        eventInfo = new DriveReportEventInfo(counts[DriveEventType.DISTRACTED.ordinal()], counts[DriveEventType.SPEEDING.ordinal()],
                counts[DriveEventType.HARD_BRAKING.ordinal()], counts[DriveEventType.RAPID_ACCELERATION.ordinal()]);
        for (DriveEventType type : DriveEventType.values()) {
            // Arrays.asList wraps the row array as a fixed-size list backed by it.
            alerts.add(new DriveReportAlert(type, Arrays.asList(days[type.ordinal()])));
        }
    }

    public String getError() {
        return error;
    }

    /** The week's days; null when the API sent none or the week failed. */
    public List<DriveReportStats.DailyStats> getDrives() {
        return drives;
    }

    public DriveReportHeader getHeader() {
        return header;
    }

    public DriveReportEventInfo getEventInfo() {
        return eventInfo;
    }

    public List<DriveReportAlert> getAlerts() {
        return alerts;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
