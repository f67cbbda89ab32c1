/*
 * Asks the SensorManager for a default accelerometer and a default gyroscope, and reports support
 * only when both exist.
 */
package com.gallevo.sdk.support;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Accident detection needs an accelerometer and a gyroscope.
 */
public final class AccidentSupport {

    private AccidentSupport() {
    }

    public static boolean isSupported(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts as unsupported instead of throwing.
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}
