/*
 * Sends one user property at a time to Amplitude and logs it.
 */
package com.miritec.android.metrics;

import com.amplitude.api.Amplitude;
import com.miritec.android.shared.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User properties of the metrics: a name and its value, attached to the user's later events.
 */
public final class UserPropertyMetrics {
    private UserPropertyMetrics() {
    }

    public static void setUserProperty(String name, String value) {
        try {
            // put throws for a null name. In that case nothing is sent, and the failure is only
            // logged.
            Amplitude.getInstance().setUserProperties(new JSONObject().put(name, value));
            Logger.log("UserPropertyMetrics", "user property " + name + " = " + value);
        } catch (JSONException e) {
            Logger.log("UserPropertyMetrics", "Unable to set user property " + name, e);
        }
    }
}
