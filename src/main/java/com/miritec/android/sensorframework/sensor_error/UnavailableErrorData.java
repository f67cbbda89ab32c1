/*
 * Sensor error data that carries the UNAVAILABLE code from SensorErrorType together with a
 * description supplied by the caller.
 */
package com.miritec.android.sensorframework.sensor_error;

import com.miritec.android.sensorframework.SensorErrorData;
import com.miritec.android.sensorframework.SensorErrorType;

public class UnavailableErrorData extends SensorErrorData {

    public UnavailableErrorData(String description) {
        super(SensorErrorType.UNAVAILABLE.getCode(), description);
    }

}
