/*
 * Immutable record of one sensor failure: an int code and a text description, both set once in the
 * constructor and only read afterwards.
 */
package com.miritec.android.sensorframework;

/**
 * A sensor's failure: its type code and what happened.
 */
public class SensorErrorData {
    private final int code;
    private final String description;

    public SensorErrorData(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
