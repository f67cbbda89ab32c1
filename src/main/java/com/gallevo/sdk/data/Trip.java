/*
 * Holds one drive's span: the inherited timestamp marks its start and timestampEnd its end, and
 * the constructor never compares the two.
 */
package com.gallevo.sdk.data;

/**
 * A recorded drive, from its start (timestamp) to its end; an invalid one (too short, no drive)
 * is kept only until cleanup.
 */
public class Trip extends DataPoint {
    public final long timestampEnd;
    public final boolean isValid;

    public Trip(long timestamp, long timestampEnd, boolean isValid) {
        super(timestamp);
        this.timestampEnd = timestampEnd;
        this.isValid = isValid;
    }
}
