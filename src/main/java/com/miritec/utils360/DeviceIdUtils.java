/*
 * Reads the SIM's line number from TelephonyManager, but only after a permission check.
 */
package com.miritec.utils360;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * What the device tells about itself.
 */
public final class DeviceIdUtils {

    private DeviceIdUtils() {
    }

    /** The SIM's own phone number; null when it is not known or may not be read. */
    public static String getPhoneNumber(Context context) {
        // Without READ_PHONE_STATE granted to this app or its caller, the number is never asked
        // for and null comes back.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : telephony.getLine1Number();
    }
}
