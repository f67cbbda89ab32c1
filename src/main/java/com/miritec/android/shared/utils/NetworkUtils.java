/*
 * Reports connectivity; both methods return BatteryUtils.isConnected(context), so they always give
 * the same answer.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

/**
 * Whether the device has a network connection.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return BatteryUtils.isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return BatteryUtils.isConnected(context);
    }
}
