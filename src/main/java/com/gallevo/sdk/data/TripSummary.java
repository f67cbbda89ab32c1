/*
 * Holds a finished drive's id and its length in meters.
 */
package com.gallevo.sdk.data;

/**
 * A finished trip's summary for the SDK's backend, filed at the trip's end.
 */
public class TripSummary extends DataPoint {
    public final String driveId;
    public final double distanceMeters;

    public TripSummary(long timestamp, String driveId, double distanceMeters) {
        super(timestamp);
        this.driveId = driveId;
        this.distanceMeters = distanceMeters;
    }

    /** Whether records of the class are uploaded as part of trip summaries. */
    public static boolean isPartOfTripSummary(Class<?> dataClass) {
        // Compares class identity, so a subclass of TripSummary gives false.
        return dataClass == TripSummary.class;
    }
}
