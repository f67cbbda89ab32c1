/*
 * Gives each reason a sensor returns no data a fixed int code; UNAVAILABLE is 1.
 */
package com.miritec.android.sensorframework;

/**
 * Why a sensor gives no data, with the code errors carry.
 */
public enum SensorErrorType {
    UNAVAILABLE(1);

    private final int code;

    SensorErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
