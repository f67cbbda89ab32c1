/*
 * Samples the battery at most every 20 minutes while the batteryTracking feature is enabled for
 * any circle. maybeSendMetrics runs on the caller's thread and starts this service with the
 * previous and current times. onHandleIntent stores the new time and level in the same preferences
 * file before computing drain since the last recorded level, the hourly rate and the charging
 * state. It then logs the result and sends it as one analytics event.
 */
package com.miritec.android.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;

/**
 * This is a class to track device's battery stats at a regular cadence when the feature is enabled.
 */
public class BatteryTrackingService extends IntentService {

    /**
     * Computes the percentage of battery drained per hour.
     *
     * @param timeDiffMilliSec difference in time between two events
     * @param batteryDrain     the amount of battery drained by that time
     */
    private double computeDrainRate(long timeDiffMilliSec, double batteryDrain) {
        // For example, 1800000 ms gives 0.5 h, so a drain of 2.0 yields 4.0 per hour.
        double hour = (double) timeDiffMilliSec / (1000 * 60 * 60);
        // A zero time difference returns 0 instead of dividing by zero.
        return hour == 0 ? 0 : batteryDrain / hour;
    }

    public BatteryTrackingService() {
        super("BatteryTrackingService");
    }

    /**
     * This method is called to check the last time battery tracking service was called and fire an  intent if
     * more than the sampling period has passed since then
     */
    public static void maybeSendMetrics(Context context) {
        boolean isBatteryTrackingEnabled = Features.isEnabledForAnyCircle(context, "batteryTracking");
        SharedPreferences prefs =
                context.getSharedPreferences("BatteryTrackingServicePrefFile", 0);
        long lastTimeBatteryUpdated = prefs.getLong("SHARED_PREF_LAST_TIME_UPDATED", 0);
        long currTime = System.currentTimeMillis();
        // 1200000 ms is 20 minutes. On the first call the stored default 0 makes the difference
        // large enough to pass.
        if (isBatteryTrackingEnabled && (currTime - lastTimeBatteryUpdated > 1200000L)) {
            Intent intent = new Intent(context, BatteryTrackingService.class);
            intent.putExtra("EXTRA_LAST_TIME_UPDATED", lastTimeBatteryUpdated);
            intent.putExtra("EXTRA_CURR_TIME", currTime);
            // The action is the package name with no separator before the suffix. onHandleIntent
            // only checks endsWith, so it still matches.
            intent.setAction(context.getPackageName() + "ACTION_SEND_METRICS");
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&
                intent.getAction().endsWith("ACTION_SEND_METRICS")) {

            SharedPreferences prefs = getSharedPreferences("BatteryTrackingServicePrefFile", 0);
            SharedPreferences.Editor editor = prefs.edit();

            long lastTimeBatteryUpdated = intent.getLongExtra("EXTRA_LAST_TIME_UPDATED", 0);
            long currTime = intent.getLongExtra("EXTRA_CURR_TIME", 0);
            // The time is saved first so that the next maybeSendMetrics measures from this run.
            editor.putLong("SHARED_PREF_LAST_TIME_UPDATED", currTime).apply();

            long timeDiffMilliSec = currTime - lastTimeBatteryUpdated;
            // Integer division truncates, so 59999 ms reports 59 s.
            long timeDiffSec = timeDiffMilliSec / 1000;

            float currentBatteryLevel = BatteryUtils.getBatteryLevel(this);
            // Defaults to the current level, so the first sample reports a drain of 0 and a rate
            // of 0.
            float lastRecordedBatteryLevel = prefs.getFloat("SHARED_PREF_LAST_RECORDED_BATTERY_LEVEL", currentBatteryLevel);
            editor.putFloat("SHARED_PREF_LAST_RECORDED_BATTERY_LEVEL", currentBatteryLevel).apply();
            // Positive when the level fell; while charging, the level usually rises and the drain
            // is negative.
            double batteryDrain = DensityUtils.round(lastRecordedBatteryLevel - currentBatteryLevel);
            double batteryDrainRate = DensityUtils.round(computeDrainRate(timeDiffMilliSec, batteryDrain));

            boolean kChargingState = BatteryUtils.isCharging(this);
            double batteryLevel = DensityUtils.round(currentBatteryLevel);

            Logger.debug("BatteryTrackingService", String.format("currTime=%d, chargingState=%d, batteryDrain=%f, timeDeltaInSec=%d, batteryDrainRate=%f, currentBatteryLevel=%f",
                    currTime, (kChargingState ? 1 : 0), batteryDrain, timeDiffSec, batteryDrainRate, batteryLevel));

            Analytics.logEvent("battery_tracking",
                    "charging_state", kChargingState ? 1 : 0,
                    "battery_drain", batteryDrain,
                    "elapsed_time", timeDiffSec,
                    "percent_drain_per_hour", batteryDrainRate,
                    "battery_level", batteryLevel
            );
        }
    }
}
