/*
 * Static helpers with no shared state, used from data, map and UI code. The thread checks report
 * through Preconditions rather than throwing, and ensureInitialized reuses the background check.
 * hash adds null handling on top of sha1. registerReceiver and unregisterReceiver pair up around a
 * component's lifetime. updateMapMarker sends the member broadcast that receivers of its action
 * pick up.
 */
package com.miritec.android.shared.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.IntentFactory;
import com.miritec.utils360.checks.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import android.app.Activity;

/**
 * Small helpers of the data and map work: thread checks, hashes, number parsing and rounding,
 * component switches, and the broadcast that moves a member's marker on the map.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /** Reports a call made on the main thread for work that blocks. */
    public static void checkBackgroundThread() {
        // Compares the current thread's looper with the main one; a thread with no looper gets
        // null and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Preconditions.reportFailure("Blocking work called on the main thread");
        }
    }

    /** Reports a call made off the main thread for work that touches the UI. */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Preconditions.reportFailure("UI work called off the main thread");
        }
    }

    /** The debug build's state asserts; a release build checks nothing. */
    public static void checkState() {
    }

    /** The same check, before loading data that takes network work. */
    public static void ensureInitialized() {
        // Only the thread check runs; nothing is loaded or set up.
        checkBackgroundThread();
    }

    /** Hex SHA-1 of the text. */
    public static String sha1(String text) throws NoSuchAlgorithmException {
        // UTF-8 bytes keep the digest the same on every device. SHA-1 gives 20 bytes, so the
        // result is always 40 lowercase hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // "%02x" pads each byte to two digits, so 0x0a becomes "0a", and a negative byte
            // prints as its unsigned value, e.g. -1 as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Hex SHA-1 of the text, or null for null text. */
    public static String hash(String text) {
        try {
            return text == null ? null : sha1(text);
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is one of the digests every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Rounded to two decimals, e.g. 12.345 gives 12.35. */
    public static double round(double value) {
        // valueOf goes through the double's shortest decimal text, so 12.345 is seen as exactly
        // 12.345 and rounds up. new BigDecimal(12.345) would see 12.3449… and give 12.34. Halves
        // round away from zero, so -1.005 gives -1.01.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** An API timestamp in seconds; 0 when it is not a number. */
    public static long parseTimestamp(String seconds) {
        try {
            // Parsing as a double accepts fractional seconds, and the cast truncates, so "1234.9"
            // gives 1234 and "NaN" gives 0.
            return (long) Double.parseDouble(seconds);
        } catch (NumberFormatException | NullPointerException e) {
            // Null makes parseDouble throw NullPointerException, which is caught together with bad
            // text, so both give 0.
            return 0L;
        }
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the process running while the component changes state; the setting
        // lasts across restarts until it is changed again.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isActiveCircle(Context context, Circle circle) {
        // False for a null circle or id; otherwise the id is compared with the one CircleManager
        // holds as active.
        return circle != null && circle.getId() != null
                && circle.getId().equals(CircleManager.getInstance(context).getActiveCircleId());
    }

    /** Whether two locations are at the same place at the same time (both null counts as equal). */
    public static boolean areLocationsEqual(MapLocation first, MapLocation second) {
        if (first == null || second == null) {
            return first == second;
        }
        // The comparison is exact: any change in coordinates or timestamp makes two locations
        // differ.
        return first.latitude == second.latitude && first.longitude == second.longitude
                && first.timestamp == second.timestamp;
    }

    /** The live location entries, grouped by member id ("userId" of each entry). */
    public static HashMap<String, JSONArray> parseMapMarkers(JSONArray locations) {
        HashMap<String, JSONArray> byMember = new HashMap<>();
        // A null array gives an empty map.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            try {
                JSONObject entry = locations.getJSONObject(i);
                // An entry without "userId" throws here, is logged by its index and left out; the
                // rest keep their input order within each member's array.
                String userId = entry.getString("userId");
                JSONArray entries = byMember.get(userId);
                if (entries == null) {
                    entries = new JSONArray();
                    byMember.put(userId, entries);
                }
                entries.put(entry);
            } catch (JSONException e) {
                Logger.warn("DensityUtils", "bad location entry " + i);
            }
        }
        return byMember;
    }

    /** Tells the map that a member moved, with the colour its marker pulses in. */
    public static void updateMapMarker(Context context, FamilyMember member, int pulseColor) {
        Intent intent = IntentFactory.create(context, ".UpdateService.ACTION_MEMBER_UPDATED");
        intent.putExtra("EXTRA_MEMBER", member);
        intent.putExtra("EXTRA_PULSE_COLOR", pulseColor);
        // The broadcast reaches every receiver registered for the action; nothing is returned or
        // awaited.
        context.sendBroadcast(intent);
    }

    /**
     * Registers the receiver for the app's broadcasts of the given action suffixes (the package
     * name comes before each); nothing is registered for none.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actionSuffixes) {
        // Returning early avoids registering a filter with no actions, which could never match.
        if (actionSuffixes == null || actionSuffixes.length == 0) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String suffix : actionSuffixes) {
            // The suffix is appended directly, so it must bring its own leading separator, e.g.
            // ".ACTION_X".
            filter.addAction(context.getPackageName() + suffix);
        }
        // Each call registers the receiver again; pair it with unregisterReceiver on the same
        // context.
        context.registerReceiver(receiver, filter);
    }

    /** Unregisters a receiver of registerReceiver; one that was not registered is ignored. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that was never registered or was already removed throws
            // IllegalArgumentException. It is swallowed here, so teardown can call this every
            // time.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /** Waits on the calling thread; an interrupt ends the wait early and stays set. */
    public static void sleep(int millis) {
        try {
            // A negative value throws IllegalArgumentException from Thread.sleep.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets callers further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static Toast makeToast(Context context, int messageRes, int duration) {
        return Toast.makeText(context, messageRes, duration);
    }

    public static Toast makeToast(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /** Null-safe equality. */
    public static boolean isEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Opens the Terms of Service page in the browser. */
    public static Intent getTosIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/terms"));
    }

    /** Whether the digits pass the Luhn check that card numbers carry (12 to 19 digits). */
    public static boolean isValidCardNumber(String digits) {
        // The regex rejects spaces, dashes and any other non-digit, so callers must strip
        // separators first.
        if (digits == null || !digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // i counts from the rightmost digit, so the check digit itself is never doubled.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                // Every second digit from the right is doubled, and a two-digit result has its
                // digits summed, which is the same as subtracting 9: 7 doubles to 14 and counts as
                // 5.
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        // The number is valid when the total is a multiple of ten.
        return sum % 10 == 0;
    }


    public static int dpToPx(Context context, int dp) {
        // Rounds the float from BatteryUtils to the nearest whole pixel.
        return Math.round(BatteryUtils.dpToPx(context.getResources(), dp));
    }

    public static float dpToPx(Resources resources, float dp) {
        return BatteryUtils.dpToPx(resources, dp);
    }

    /** Whole dp for a length in pixels, rounded to the nearest. */
    public static int pxToDp(Context context, int px) {
        // Density is a float, so the division keeps the fraction: 300 px at density 2.625 is
        // 114.3, which gives 114.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidthDp(Activity activity) {
        // The width is taken from the activity's current configuration in dp, so it follows
        // rotation and window size.
        return activity.getResources().getConfiguration().screenWidthDp;
    }

    /** Equal when both are null or equals says so. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
