/*
 * Static helpers that read device state through system services and the sticky battery broadcast,
 * each answering on the spot with no state kept between calls. A missing service or broadcast
 * makes the checks answer false or 0 rather than throw. The permission helpers work on an
 * Activity, whose onRequestPermissionsResult receives the answers; the view helpers convert dp and
 * apply colour resources.
 */
package com.miritec.android.shared.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.View;

/**
 * The device's state: battery, power, connectivity and the location permission; permission
 * requests, the soft keyboard, toasts and view tints.
 */
public final class BatteryUtils {

    private BatteryUtils() {
    }

    private static Intent batteryStatus(Context context) {
        // A null receiver registers nothing and returns the last battery broadcast, or null when
        // there is none.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The battery level in percent (0-100), or 0 when unknown. */
    public static float getBatteryLevel(Context context) {
        Intent status = batteryStatus(context);
        if (status == null) {
            return 0f;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level 45 of scale 50 gives 90; a missing extra reads -1 and gives 0.
        return level < 0 || scale <= 0 ? 0f : 100f * level / scale;
    }

    public static boolean isCharging(Context context) {
        Intent status = batteryStatus(context);
        int state = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; without a broadcast the state is -1, so the answer is
        // false.
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isPowerConnected(Context context) {
        Intent status = batteryStatus(context);
        // Any nonzero plug type (AC, USB or wireless) counts as connected.
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static boolean isLowPowerState(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a power service the answer is false.
        return power != null && power.isPowerSaveMode();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no network.
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        // A connected mobile network answers false here but true in isConnected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location is checked, so a grant of coarse location alone answers false.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Sticky broadcasts need the BROADCAST_STICKY permission and were dropped in Android 9. */
    public static boolean canSendStickyBroadcast(Context context) {
        // The version check comes first, so on newer systems the permission is never looked up.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && context.checkCallingOrSelfPermission(Manifest.permission.BROADCAST_STICKY) == PackageManager.PERMISSION_GRANTED;
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        // The toast is only built; the caller shows it.
        return Toast.makeText(context, text, duration);
    }

    /** Hides the soft keyboard shown for the window. */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hides the keyboard however it was shown.
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getContext(), view.getWindowToken());
    }

    /** Focuses the view and shows the soft keyboard for it. */
    public static void showKeyboard(View view) {
        // The keyboard is shown for a focused view, so focus is asked for before the request.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
            // decline it.
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Asks for the permissions not granted yet; true when a request went out (its answer comes to
     * the activity's onRequestPermissionsResult under requestCode), false when all are granted.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // On the first missing permission the whole array is requested again, including
                // those already granted; an empty array answers false.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return true;
            }
        }
        return false;
    }

    /** Tells why the permission is needed, then asks for it again under requestCode. */
    public static void showPermissionRationale(final Activity activity, final String permission, final int requestCode,
                                               String title, String message) {
        // Cancel only dismisses the dialog, so nothing is requested and no result arrives.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this one permission is asked for, so the answer comes back under
                        // the requestCode passed in.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static float dpToPx(Resources resources, float dp) {
        // 16 dp at density 2 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void setBackgroundColor(Resources resources, View view, int colorRes) {
        // A null theme resolves the colour without theme attributes.
        view.setBackgroundColor(ResourcesCompat.getColor(resources, colorRes, null));
    }

    /** Tints the view's background with the colour resource. */
    public static void tintBackground(Resources resources, View view, int colorRes) {
        // The tint list holds one colour for every state.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ResourcesCompat.getColor(resources, colorRes, null)));
    }


    /** Background work that talks to the server runs only with a network connection. */
    public static boolean canRun(Context context) {
        // Answers exactly as isConnected does.
        return isConnected(context);
    }

    /** A location update of a member can be asked for only with a network connection. */
    public static boolean canRequestUpdate(Context context) {
        return isConnected(context);
    }
}
