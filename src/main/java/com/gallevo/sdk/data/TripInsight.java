/*
 * Carries only its time, yet the class still takes part in uploads under its own key.
 */
package com.gallevo.sdk.data;

/**
 * Something the analysis found in a trip, at its time (this build's engine analyses no sensor
 * data, so it files none).
 */
public class TripInsight extends DataPoint {

    public TripInsight(long timestamp) {
        super(timestamp);
    }
}
