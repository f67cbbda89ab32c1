/*
 * Computes deletion bounds from a list of valid trips. getCleanupCutoff and getDeletableRanges
 * depend only on their arguments and the clock; getRetainedTripStart alone reads the store,
 * through the latest client snapshot's upload watermark for TripSummary.
 */
package com.gallevo.sdk.c;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.utilities.ClassUtils;
import com.gallevo.sdk.utilities.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What the cleanup job may delete from the store. Valid trips are kept for RETENTION_PERIOD after
 * they end, with what was recorded during them; a trip whose summary is not uploaded yet is kept
 * whatever its age; what was recorded between trips is of no more use.
 */
public class DataCleaner {
    /**
     * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long RETENTION_PERIOD = 7 * 24 * 60 * 60 * 1000L;

    public final DatabaseHelper dataStore;

    public DataCleaner(DatabaseHelper dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * The start of the earliest valid trip that ended at or after the trip summary upload
     * watermark (not uploaded yet); -1 when there is none.
     */
    public long getRetainedTripStart(List<Trip> validTrips) {
        long watermark = dataStore.getLatestClientSnapshot().getUploadWatermark(ClassUtils.getUploadKey(TripSummary.class));
        long start = -1L;
        for (Trip trip : validTrips) {
            // Example: watermark 500 and trips 300–400, 550–600 and 520–700 give 520, since the
            // first trip ended before the watermark. An end exactly at the watermark counts.
            if (trip.timestampEnd >= watermark && (start == -1L || trip.timestamp < start)) {
                start = trip.timestamp;
            }
        }
        return start;
    }

    /**
     * Everything before this may go: the start of the earliest valid trip that ended within
     * RETENTION_PERIOD, or without one, RETENTION_PERIOD before now.
     */
    public static long getCleanupCutoff(List<Trip> validTrips) {
        // Example: now 1,000,000,000 gives cutoff 395,200,000; a trip from 390,000,000 to
        // 400,000,000 still ends after it, so the result falls to 390,000,000 and that trip is
        // kept whole.
        long cutoff = Clock.getTimestamp() - RETENTION_PERIOD;
        long earliest = cutoff;
        for (Trip trip : validTrips) {
            if (trip.timestampEnd >= cutoff) {
                earliest = Math.min(earliest, trip.timestamp);
            }
        }
        return earliest;
    }

    /**
     * The stretches between one valid trip's end and the next one's start, up to the retained trip
     * (or now when none is retained).
     */
    public static List<TimeRange> getDeletableRanges(List<Trip> validTrips, long retainedTripStart, long now) {
        // Example: trips 0–10, 20–30, 25–40 and 50–60 with none retained give [10, 20) and [40,
        // 50); with 20 retained they give only [10, 20), because a gap counts only when its
        // closing trip starts at or before the end.
        long end = retainedTripStart == -1L ? now : retainedTripStart;
        List<Trip> trips = new ArrayList<>(validTrips);
        Collections.sort(trips, new Comparator<Trip>() {
            @Override
            public int compare(Trip a, Trip b) {
                return Long.compare(a.timestamp, b.timestamp);
            }
        });
        List<TimeRange> ranges = new ArrayList<>();
        long previousEnd = -1L;
        for (Trip trip : trips) {
            if (previousEnd != -1L && trip.timestamp > previousEnd && trip.timestamp <= end) {
                ranges.add(new TimeRange(previousEnd, trip.timestamp));
            }
            // The max keeps the latest end so far, so a trip inside a longer one adds no gap:
            // 20–30 followed by 25–40 leaves 40.
            previousEnd = Math.max(previousEnd, trip.timestampEnd);
        }
        return ranges;
    }

    /** From start (included) to end (not included). */
    public static class TimeRange {
        public final long start;
        public final long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
