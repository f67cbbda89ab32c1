package com.gallevo.sdk.support;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.GallevoEventType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which events the device can detect: all need an accelerometer, collisions a gyroscope as well.
 */
public final class EventSupportChecker {

    private EventSupportChecker() {
    }

    /**
     * Builds a map over every event type. Each type first gets the accelerometer check, then
     * COLLISION is overwritten with AccidentSupport's accelerometer-and-gyroscope check.
     */
    public static Map<GallevoEventType, Boolean> getEventSupport(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service, every type maps to false.
        boolean accelerometer = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        Map<GallevoEventType, Boolean> support = new EnumMap<>(GallevoEventType.class);
        for (GallevoEventType type : GallevoEventType.values()) {
            support.put(type, accelerometer);
        }
        // This runs after the loop so it replaces the accelerometer-only value. For example, a
        // phone without a gyroscope gets true for the other types but false here.
        support.put(GallevoEventType.COLLISION, AccidentSupport.isSupported(context));
        return support;
    }
}
