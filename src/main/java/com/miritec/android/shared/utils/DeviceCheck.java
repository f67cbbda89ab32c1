/*
 * Reads the debuggable flag from the app's manifest info, so the answer depends on how the app was
 * built, not on the device.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether this is a debuggable build, where debug options are on.
 */
public final class DeviceCheck {

    private DeviceCheck() {
    }

    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
