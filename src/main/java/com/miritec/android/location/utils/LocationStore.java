/*
 * Decides whether a new location replaces the saved latest one, and writes it together with the
 * Wi-Fi name and the mode. Reading, checking and writing all go through one PolicyEditor, and
 * nothing is stored until commit.
 */
package com.miritec.android.location.utils;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;

import com.miritec.android.location.PolicyStore;
import com.miritec.android.shared.utils.BatteryUtils;

/**
 * Saves a received location as the latest one when it is better than the one saved, with the
 * Wi-Fi network it was taken on and its mode ("fore" while the app is in the foreground, else
 * "back").
 */
public final class LocationStore {

    private LocationStore() {
    }

    /** Returns whether the location was saved. */
    public static boolean saveLocation(Context context, Location location) {
        // Always compares against the saved location first.
        return saveRawLocation(context, location, true);
    }

    /** Saves the location as the latest one; with onlyIfBetter, only when it is better. Returns whether it was saved. */
    public static boolean saveRawLocation(Context context, Location location, boolean onlyIfBetter) {
        PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
        Location saved = PolicyStore.getLocationSnapshot(context, editor).location;
        // A rejected location returns before the editor is committed, so the store is left
        // unchanged.
        if (onlyIfBetter && !LocationUtils.isBetterLocation(location, saved)) {
            return false;
        }
        // The mode is read through the same editor that is used for the write.
        String lMode = PolicyStore.isPolicyActive(context, "foreground", editor) ? "fore" : "back";
        PolicyStore.saveLocationSnapshot(context, location, getSsid(context), lMode, editor);
        editor.commit(context);
        return true;
    }

    /** The SSID of the connected Wi-Fi network, or null. */
    private static String getSsid(Context context) {
        // Null is returned when Wi-Fi is not connected, before WifiManager is asked.
        if (!BatteryUtils.isWifiConnected(context)) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getSSID();
    }
}
