/*
 * Tracks whether the strongest Wi-Fi access point stays the same across scans, and paces scanning
 * with alarms. WifiScanReceiver forwards scan broadcasts as SCAN_RESULTS, and onReceive then
 * compares the results with the ScanInfo stored in PolicyStore under "bssid_scan_info". If the
 * stored BSSID is still visible, forwarding is switched off and a SCAN_ALARM is set for 60 s, or
 * for 300 s after three sightings. Otherwise the strongest access point becomes the tracked one
 * and LocationController is notified. If results don't arrive in time, a SCAN_TIMEOUT switches
 * forwarding off and retries after 150 s; the alarm and timeout PendingIntents use request codes 1
 * and 2.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;

import java.util.List;

public class WifiConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiConnectionReceiver";

    /**
     * Holds the tracked BSSID, the one tracked before it, when tracking began in wall-clock ms,
     * how many later scans still saw it, and its level at the start; it is persisted as one
     * "<=>"-joined string.
     */
    private static class ScanInfo {
        public final String bssid;
        public String prevBssid = "";
        public long firstTimestamp = 0;
        public int seenCount = 0;
        public int level = 0;

        /**
         * Begins tracking now, with seenCount left at 0.
         */
        public ScanInfo(String bssid, String prevBssid, int level) {
            this.bssid = bssid;
            this.prevBssid = prevBssid;
            this.level = level;
            firstTimestamp = System.currentTimeMillis();
        }

        public ScanInfo(
                String bssid, String prevBssid, long firstTimestamp, int seenCount, int level) {
            this.bssid = bssid;
            this.prevBssid = prevBssid;
            this.firstTimestamp = firstTimestamp;
            this.seenCount = seenCount;
            this.level = level;
        }

        /**
         * A value without the separator, such as the empty default, splits to one token and gives
         * an empty bssid, which handleScanResults reads as nothing tracked. Exactly five tokens
         * are read in serialize's order, for example "aa<=>bb<=>100<=>2<=>-60" gives seenCount 2
         * and level -60. Any other token count throws, and non-numeric number fields throw
         * NumberFormatException.
         */
        public static ScanInfo parse(final String strInfo) {
            if (strInfo == null) {
                throw new IllegalArgumentException("scan info is null");
            }

            ScanInfo info = null;
            String[] tokens = strInfo.split("<=>", 0);
            if (tokens.length <= 1) {
                info = new ScanInfo("", "", 0);
            } else if (tokens.length == 5) {
                info = new ScanInfo(tokens[0], tokens[1],
                        Long.parseLong(tokens[2]),
                        Integer.parseInt(tokens[3]),
                        Integer.parseInt(tokens[4]));
            } else {
                throw new IllegalArgumentException("scan info is " + strInfo);
            }

            return info;
        }

        @Override
        public String toString() {
            return "ScanInfo{" +
                    "bssid='" + bssid + '\'' +
                    ", prevBssid='" + prevBssid + '\'' +
                    ", firstTimestamp=" + firstTimestamp +
                    ", seenCount=" + seenCount +
                    ", level=" + level +
                    '}';
        }

        /**
         * Field order and %d formatting match what parse expects, so a serialized value reads back
         * as the same five fields.
         */
        public String serialize() {
            return String.format("%s<=>%s<=>%d<=>%d<=>%d",
                    this.bssid,
                    this.prevBssid,
                    this.firstTimestamp,
                    this.seenCount,
                    this.level);
        }
    }

    /**
     * Actions are matched by suffix because every intent action here is prefixed with the package
     * name.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.verbose(TAG, "action: " + action);
        if (action.endsWith(".location.SCAN_RESULTS")) {
            // scan results forwarded by WifiScanReceiver
            scheduleScanTimeout(context);
            // If the results are stable, scanStable cancels the timeout armed just above;
            // otherwise it stays armed, so a missing follow-up scan ends in the timeout path.
            handleScanResults(context);
        } else if (action.endsWith(".location.SCAN_TIMEOUT")) {
            // Didn't receive scan complete event; on O and later try reading the results anyway.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && handleScanResults(context))) {
                // Reached before O, or on O and later when handleScanResults returned false
                // (results unreadable, or a new access point taken up), and backs off for 150 s.
                scanTimeout(context);
            }
        } else if (action.endsWith(".location.SCAN_ALARM")) {
            // Received scan alarm.
            onScanAlarm(context);
        }
    }

    /**
     * Enabling WifiScanReceiver lets scan broadcasts be forwarded; on O and later the 30 s timeout
     * also makes sure results get read even if no broadcast arrives.
     */
    public static void start(Context context) {
        DensityUtils.setComponentEnabled(context, WifiScanReceiver.class, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WifiConnectionReceiver.scheduleScanTimeout(context);
        }
    }

    /**
     * Repeats start's steps when a back-off alarm fires, which resumes the scan cycle.
     */
    private void onScanAlarm(Context context) {
        DensityUtils.setComponentEnabled(context, WifiScanReceiver.class, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WifiConnectionReceiver.scheduleScanTimeout(context);
        }
    }

    /**
     * cancelAlarm ignores the null returned when an alarm isn't armed, so stop can be called in
     * any state.
     */
    public static void stop(Context context) {
        DensityUtils.setComponentEnabled(context, WifiScanReceiver.class, false);
        cancelScanAlarm(context);
        cancelScanTimeout(context);
    }

    /**
     * Forwarding stays off until the alarm re-enables it. For example, seenCount 3 or more gives
     * 300000 ms, while 1 or 2 gives 60000 ms.
     */
    private void scanStable(Context context, int seenCount) {
        DensityUtils.setComponentEnabled(context, WifiScanReceiver.class, false);
        long scanInterval = ((seenCount >= 3)
                ? 300000L
                : 60000L);
        Logger.debug(TAG, "scanStable: re-scan in " + scanInterval + "ms");
        scheduleScanAlarm(context, scanInterval);
        cancelScanTimeout(context);
    }

    private void scanTimeout(Context context) {
        DensityUtils.setComponentEnabled(context, WifiScanReceiver.class, false);
        long timeout = 150000L;
        scheduleScanAlarm(context, timeout);
        Logger.debug(TAG, "scanTimeout: re-scan in " + timeout + "ms");
        cancelScanTimeout(context);
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so a new
     * am.set replaces any pending scan alarm instead of adding a second one.
     */
    private PendingIntent getScanAlarmPendingIntent(Context context) {
        Intent intent = createScanAlarmIntent(context);
        return PendingIntent.getBroadcast(
                context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * FLAG_NO_CREATE returns null only when no matching timeout PendingIntent exists. So the 30 s
     * timeout is armed once, repeated calls don't push it back, and the PendingIntent itself has
     * to be cancelled, as cancelAlarm does, before a new one can be armed.
     */
    private static void scheduleScanTimeout(Context context) {
        Intent intent = createScanTimeoutIntent(context);
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                2,
                intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pi == null) {
            pi = PendingIntent.getBroadcast(
                    context,
                    2,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts from boot, so it wakes the device and is not moved by
            // wall-clock changes.
            AlarmManager am = (AlarmManager)context .getSystemService(Context.ALARM_SERVICE);
            am.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30000L,
                    pi);
        }
    }

    /**
     * This is a lookup only; it gives null when no timeout is armed.
     */
    private static void cancelScanTimeout(Context context) {
        Intent intent = createScanTimeoutIntent(context);
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                2,
                intent,
                PendingIntent.FLAG_NO_CREATE);
        cancelAlarm(context, pi);
    }

    private static void cancelScanAlarm(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                1,
                createScanAlarmIntent(context),
                PendingIntent.FLAG_NO_CREATE);
        cancelAlarm(context, pi);
    }

    /**
     * When "disableWiFiScanAnalysis" is enabled, no alarm is set, so after scanStable or
     * scanTimeout has turned forwarding off, nothing here turns it back on until start is called.
     */
    private void scheduleScanAlarm(Context context, long timeout) {
        if(Features.isEnabledForAnyCircle(context, "disableWiFiScanAnalysis")) {
            DebugLog2.log(context, TAG, "Not setting scan alarm as Wifi scan analysis is disabled");
            return;
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getScanAlarmPendingIntent(context);
        if (pi != null) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, pi);
        }
    }

    /**
     * Both the alarm and the PendingIntent token are cancelled, so a later FLAG_NO_CREATE lookup
     * returns null.
     */
    private static  void cancelAlarm(Context context, PendingIntent pi) {
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
    }
    private boolean containsBssid(List<ScanResult> results, String bssid) {
        boolean contains = false;
        for (ScanResult r : results) {
            if (bssid.equals(r.BSSID)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * The package-prefixed action ends with the suffix onReceive checks, and setPackage limits
     * delivery to this app; equal intents also resolve to the same PendingIntent.
     */
    private static Intent createScanAlarmIntent(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(packageName + ".location.SCAN_ALARM");
        intent.setPackage(packageName);
        return intent;
    }

    private static Intent createScanTimeoutIntent(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(packageName + ".location.SCAN_TIMEOUT");
        intent.setPackage(packageName);
        return intent;
    }

    /**
     * Returns true only when the tracked access point is seen again. It returns false when results
     * can't be read, when no strongest result exists, or after switching to a new access point.
     */
    private boolean handleScanResults(Context context) {
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = null;
        if (ActivityTypes.canGetScanResults(context)) {
            results =  wifiMgr.getScanResults();
        }
        if (results == null) {
            return false;
        }
        Logger.debug(TAG, "num results: " + results.size());

        // A stored value with a token count other than one or five makes parse throw here.
        ScanInfo scanInfo = ScanInfo.parse(
                PolicyStore.getString(context, "bssid_scan_info", "", null));
        String currBssid = scanInfo.bssid;
        boolean stable = false;
        // For example, with a stored seenCount of 2 and the BSSID still visible, the count becomes
        // 3, is saved, and scanStable chooses 300 s.
        if (!currBssid.equals("") && containsBssid(results, currBssid)) {
            ++scanInfo.seenCount;
            PolicyStore.putString(context, "bssid_scan_info", scanInfo.serialize(), null);
            DebugLog2.log(context, TAG, "stable bssid: " + scanInfo);
            stable = true;
            scanStable(context, scanInfo.seenCount);
        } else {
            ScanResult strongest = ActivityTypes.getStrongestResult(results);
            if (strongest == null) {
                return false;
            }

            // reset conditions if we see a different bssid
            scanInfo = new ScanInfo(strongest.BSSID, currBssid, strongest.level);
            Logger.debug(TAG, "tracking ssid: " + strongest.SSID + " " + scanInfo);
            PolicyStore.putString(context, "bssid_scan_info", scanInfo.serialize(),
                    null);

            // LocationController is told only when the tracked access point is first set or
            // changes, not on repeat sightings.
            LocationController.onWifiScanCompleted(context);
            DebugLog.log("WifiConnectionReceiver",
                    "WiFi access point scan completed. Notifying policies");
        }

        return stable;
    }

}
