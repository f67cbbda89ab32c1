/*
 * Describes one stay or trip built from a run of history records, newest first. The constructor
 * derives the time span from the oldest and newest records. getTitle and getTimeRange turn the
 * summary into the two text lines shown for an entry, and a drive can be attached later with
 * setDrive.
 */
package com.miritec.android.map.profile_v2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.DrivesFromHistory;
import com.miritec.android.history.HistoryRecord;

import java.util.List;

/**
 * A stretch of a member's history: a stay at one place or a trip, from startTime to endTime (ms),
 * with its history records newest first and, for a recorded drive, the drive.
 */
public class TripSummary2 {
    public static final int TYPE_STAY = 0;
    public static final int TYPE_TRIP = 1;

    private final int type;
    private final long startTime;
    private final long endTime;
    private final List<HistoryRecord> historyRecords;
    /**
     * Null until setDrive is called.
     */
    private DrivesFromHistory.Drive drive;

    public TripSummary2(int type, List<HistoryRecord> historyRecords) {
        this.type = type;
        this.historyRecords = historyRecords;
        // historyRecords must be non-empty and newest first: the last record gives the start and
        // the first gives the end, so records 10:00–11:00 and 08:00–10:00 give 08:00 to 11:00.
        this.startTime = historyRecords.get(historyRecords.size() - 1).getStartTimestamp();
        this.endTime = historyRecords.get(0).getEndTimestamp();
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<HistoryRecord> getHistoryRecords() {
        return historyRecords;
    }

    public DrivesFromHistory.Drive getDrive() {
        return drive;
    }

    public void setDrive(DrivesFromHistory.Drive drive) {
        this.drive = drive;
    }

    /** "In transit", "At <place>", the address, or "Unknown address". */
    public String getTitle(Context context) {
        // Only the newest record names the entry, and a trip is always "In transit" whatever that
        // record holds.
        HistoryRecord record = historyRecords.get(0);
        if (type == TYPE_TRIP) {
            return context.getString(R.string.in_transit);
        } else if (!TextUtils.isEmpty(record.name)) {
            return context.getString(R.string.at_place_name, record.name);
        } else if (!TextUtils.isEmpty(record.getShortAddressNoUnknown())) {
            return record.getShortAddressNoUnknown();
        }
        return context.getString(R.string.unknown_address);
    }

    /** From when to when, as clock times. */
    public String getTimeRange(Context context) {
        // Both ends are formatted as clock times only.
        return DateUtils.formatDateRange(context, startTime, endTime, DateUtils.FORMAT_SHOW_TIME);
    }
}
