/*
 * Base of every stored record; each subclass passes its time in milliseconds to this constructor.
 */
package com.gallevo.sdk.data;

/**
 * A record of the SDK's store, filed under its timestamp (ms).
 */
public abstract class DataPoint {
    public final long timestamp;

    protected DataPoint(long timestamp) {
        this.timestamp = timestamp;
    }
}
