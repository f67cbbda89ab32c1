/*
 * Sends one device location to the server when asked by an explicit intent, and holds a partial
 * wake lock so the device stays awake until the request finishes. startSendLocation packs the
 * location, its mode and an activity flag into the intent extras. onHandleIntent runs on the
 * IntentService worker thread and wraps sendLocation2 in optional foreground sampling.
 * sendLocation2 drops unauthorized, missing, stale and future locations, builds a geo string, a
 * batch JSON and an encoded JSON body, then enqueues the request asynchronously. The response
 * callbacks update places and geofences, resume activity recognition, track events and close out
 * any push-wakeup timing started by UpdateDispatch.
 */
package com.miritec.android.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.LocationPutResponse;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.geofence.LocalGeofenceService;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Base64Encoder;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This service will wake the device and send the location immediately.
 */
public class SendLocationService extends IntentService {

    /**
     * Partial wake lock held from onCreate to onDestroy and while a send is in flight. It is
     * reference counted, so each acquire must be matched by exactly one release.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Decided once in onCreate. When true, each send is wrapped in ActivityTypes.enterForeground
     * and exitForeground calls, and onDestroy makes one more exit call.
     */
    private boolean samplingForeground;

    public SendLocationService() {
        super("SendLocationService");
    }

    /**
     * Acquires the first wake lock reference, which onDestroy releases, so the device stays awake
     * for the whole service lifetime and not just while an intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SendLocationService");
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire();

        // Picks foreground sampling by flag and API level. With the heartbeat flag on it is false.
        // Above API 25 it is true unless locationV2FgSvcDuringSampling is enabled. On API 23 to 25
        // it is always true. At 22 and below it is true only on one manufacturer's devices when a
        // given package is installed.
        samplingForeground = false;
        if (Features.isEnabledForAnyCircle(this, "locationV2Heartbeat")) {
            samplingForeground = false;
        } else if (Build.VERSION.SDK_INT > 25) {
            samplingForeground = !Features.isEnabledForAnyCircle(this, "locationV2FgSvcDuringSampling");
        } else if (Build.VERSION.SDK_INT > 22) {
            samplingForeground = true;
        } else {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") == true) {
                PackageManager pm = getPackageManager();
                // A NameNotFoundException means the package is absent and leaves the flag false.
                try {
                    if (pm.getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA) != null) {
                        samplingForeground = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the reference taken in onCreate. References taken per send are released by the
        // response callbacks, so the lock is fully freed only once those have run too.
        wakeLock.release();
        stopForegroundSampling();
    }

    /**
     * Only actions ending in .location.SEND_LOCATION are handled, matching what startSendLocation
     * builds; a null intent or any other action is ignored. sendLocation2 returns as soon as the
     * request is enqueued, so foreground sampling ends before the server replies.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) &&
                intent.getAction().endsWith(".location.SEND_LOCATION")) {
            startForegroundSampling();
            sendLocation2(intent.getExtras());
            stopForegroundSampling();
        }
    }

    /**
     * Closes out the push-wakeup timing begun by UpdateDispatch.markPushWorkflowReceived. It acts
     * only while the active flag is set, and it clears that flag first, so a push is reported once
     * even if several sends follow it. With no push pending it does nothing.
     */
    private static void recordWakeupResult(Context context, boolean isSuccess) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("location_push_workflow", 0);
        boolean isLocPushWorkflowInProgress = sharedPrefs.getBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false);
        if (isLocPushWorkflowInProgress) {
            //reset PREF_LOC_PUSH_WORKFLOW_ACTIVE flag and calculate request response time.
            sharedPrefs.edit().putBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false).apply();

            long now = System.currentTimeMillis();
            // delta runs from the stored queue request time and netDelta from the stored wake
            // receipt time. A missing time reads as 0, which makes the delta equal to the current
            // epoch time.
            long delta = now - sharedPrefs.getLong("PREF_LOC_PUSH_QUEUE_REQUEST_TIME", 0);
            long netDelta = now - sharedPrefs.getLong("PREF_LOC_PUSH_RECEIVED_WAKE_TIME", 0);
            String deltaLongMsg = (isSuccess ? "Sent request successfully." : "Failed to send.") +
                    " Epoch time = " + now + ". Delta(ms) = " + delta + ". Net Delta(ms) = " + netDelta;
            DebugLog.logDebug("DEBUG_LOG_LOC_PUSH_WORKFLOW", deltaLongMsg);

            // Integer division truncates to tenths of a second: a netDelta of 12,345 ms becomes
            // 123, then 12.3 s.
            float deltaInSecs = (netDelta / 100) / 10.f;
            Analytics.trackValues("wake_up_to_send_latency", "latency", deltaInSecs, "result", isSuccess ? "success" : "error");
            Analytics.track(isSuccess ? "wakeup-responded" : "wakeup-response-tx-failed");
            Logger.info("SendLocationService", isSuccess ? "wakeup-responded" : "wakeup-response-tx-failed");
        }
    }

    private void startForegroundSampling() {
        if (samplingForeground) {
            ActivityTypes.enterForeground(this, false);
        }
    }

    private void stopForegroundSampling() {
        if (samplingForeground) {
            ActivityTypes.exitForeground(this, false);
        }
    }

    @SuppressWarnings("UnusedAssignment")
    private void sendLocation2(final Bundle extras) {
        // Reads the three values put in by startSendLocation. The bundle is changed in place
        // below, so later reads see only the remaining caller extras.
        final Location location = extras.getParcelable("location");
        final String lmode = extras.getString("lmode");
        final boolean sendActivities = extras.getBoolean("sendActivities");

        // While the error tracker reports the account as unauthorized, every location is dropped
        // without a request.
        if (ApiErrorTracker.isUnauthorized(this)) {
            DebugLog.logDebug("SendLocationService", "Ignoring location cause api error 401 Count=" + ApiErrorTracker.getUnauthorizedCount(this));
            return;
        }

        // A location is dropped when it is 5 minutes old or more, or when it is timestamped in the
        // future. A null location is skipped, as there is nothing to send.
        if (location == null) {
            return;
        }
        if (location != null && (isLocationStale(location) || ActivityTypes.isFromFuture(location))) { //discard anything after a reboot without correct time and location
            // Log the age.
            EventTracker.track(SendLocationService.this, "discarded-loc-from-future", "age", Long.toString(ActivityTypes.getAge(location)));
            DebugLog.logDebug("SendLocationService", "Ignoring location with stale/future time stamp. age " + ActivityTypes.getAge(location));
            return;
        }

        // These values are kept in variables; remove them so they are not added to the request body
        extras.remove("location");
        extras.remove("lmode");
        extras.remove("sendActivities");

        // Counted as sent before the request exists, so this also counts sends that later fail.
        // The geo string built next has a form like geo:lat,lon,alt;lmode=push;u=accuracy, with
        // accuracy in meters as Location reports it.
        EventTracker.track(SendLocationService.this, "location-request-sent", "lmode", lmode, "source", "legacy");

        // build http params
        final String geo = "geo:" + location.getLatitude() + ","
                + location.getLongitude() + "," + location.getAltitude()
                + ";lmode=" + lmode
                + ";u=" + location.getAccuracy();

        // build json body
        final JSONObject dataObj = new JSONObject();

        // driving defaults to an empty string and shutdown to false when the caller did not set
        // them. All three feed the batch request.
        final String ssid = extras.getString("ssid");
        final String driving = extras.getString("fence_violation", "");
        final boolean shutdown = extras.getBoolean("shutdown", false);

        // batch the location for the request
        String batch = "";
        // If serialization throws, batch stays empty and the request is still sent.
        try {
            LocationBatcher.BatchRequest request = new LocationBatcher.BatchRequest(location, lmode, ssid, driving, shutdown);
            batch = LocationBatcher.toJson(request,  this);
        } catch (JSONException e1) {
            // unexpected
        }

        // build up the json obj for the request body
        DebugLog.logDebug("SendLocationService", "making HTTP request to send location");
        try {
            // The body is filled from the location and SSID first. fore and then the caller extras
            // are written after, so an extra with the same key overwrites either of them.
            LocationController.putLocation(this, location, dataObj, ssid);

            // always reported as background
            dataObj.put("fore", "0");

            // Bundle.getString yields null for non-String values, so only non-empty String extras
            // reach the body. The boolean shutdown flag, for one, is skipped here.
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    dataObj.put(key, value);
                }
            }
        } catch (JSONException e) {
        }
        // Alias for the service, used inside the anonymous callback, where this would mean the
        // callback.
        final SendLocationService context = this;
        // enqueue returns at once. The callbacks below can run after onHandleIntent returns, so
        // an extra wake lock reference is held until a callback runs.
        wakeLock.acquire();
        // The request carries the encoded JSON body, the geo string and the batch. A JSONException
        // above only leaves fields out of the body; it does not stop the request.
        Life360Platform.getInterfaceNoLocationData(context).sendLocation(Base64Encoder.encode(dataObj.toString().getBytes(), 2), geo, batch)
                .enqueue(new Callback<LocationPutResponse>() {
                    @Override
                    public void onResponse(Call<LocationPutResponse> call, Response<LocationPutResponse> response) {
                        // Releases the reference taken before enqueue. It comes first so every
                        // response, successful or not, frees it.
                        wakeLock.release();
                        if (response.isSuccessful() && response.body() != null) {
                            LocationPutResponse locationPutResponse = response.body();
                            // A non-empty places list is saved and passed to the local geofence
                            // service. An absent or empty list disconnects local geofencing.
                            if (locationPutResponse.places != null && locationPutResponse.places.size() > 0) {
                                PolicyStore.savePlaces((Context) context, locationPutResponse);
                                LocalGeofenceService.startUpdate(context, locationPutResponse);
                            } else {
                                LocalGeofenceService.startDisconnect(context);
                            }
                            // The smart real-time flag is set only when the send came from mode
                            // srt.
                            if (lmode.equals("srt")) {
                                // Set this flag only if this heartbeat was sent as a result of smart real-time
                                PolicyStore.putBoolean(context, "SMART-REALTIME-RESPONSE_SENT", true, null);
                            }
                            DebugLog.log("SendLocationService", "Successfully sent location " + geo);
                            recordWakeupResult(context, true);

                            // Activity recognition is restarted only for sends that asked for it.
                            // The branch on ColorResolver.isEnabled chooses between resuming with
                            // 0L and a full stop and start.
                            if (sendActivities) {
                                // After sending a location, resume activity recognition
                                Features.update(context, false);
                                if (ColorResolver.isEnabled(context)) {
                                    ActivityRecognitionController.getInstance(context).resumeUpdates(0L);
                                } else {
                                    ActivityRecognitionController.getInstance(context).stopUpdates();
                                    ActivityRecognitionController.getInstance(context).startUpdates();
                                }
                            }

                            EventTracker.track(context, "location-request-send-success", "source", "legacy");

                            if (Features.isEnabledForAnyCircle(context, "sendLocationMetric")) {
                                long now = System.currentTimeMillis();
                                // time-delta is whole seconds since the stored last send time; for
                                // example, 95,500 ms gives 95. The stored time is only updated
                                // while this flag is on.
                                long lastTime = ActivityTypes.getLastSentTime(SendLocationService.this, now);
                                EventTracker.trackValues(context, "location-sent", "lmode", lmode, "accuracy",
                                        location.getAccuracy(), "time-delta", ((now - lastTime)/1000L),
                                        "wifi", BatteryUtils.isWifiConnected(SendLocationService.this) ? 1 : 0,
                                        "source", "legacy");
                                ActivityTypes.setLastSentTime(SendLocationService.this, now);
                            }

                            // Hands the sent location to a receiver by broadcast so it can be
                            // stored as a sent sample.
                            context.sendBroadcast(
                                    IntentFactory.create(context, ".SharedIntents.ACTION_SAVE_SENT_SAMPLE_FROM_LEGACY_DATABASE")
                                            .putExtra("EXTRA_LOCATION_DATA", location)
                            );
                        } else {
                            // A non-2xx reply or an empty body counts as a failure. It is logged
                            // with the HTTP message and code, and it closes any push-wakeup timing
                            // as failed.
                            DebugLog.log("SendLocationService", "Failed to send location " + geo +
                                    " response " + response.message());
                            EventTracker.track(context, "location-request-error", "error", response.message(),
                                    "source", "legacy",
                                    "response-code", String.valueOf(response.code()));
                            recordWakeupResult(context, false);
                            // On failure, activity recognition restarts only when
                            // ColorResolver.isEnabled is true, unlike the success path, which also
                            // handles the disabled case.
                            if (sendActivities && ColorResolver.isEnabled(context)) {
                                // resume activity recognition
                                ActivityRecognitionController.getInstance(context).stopUpdates();
                                ActivityRecognitionController.getInstance(context).startUpdates();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LocationPutResponse> call, Throwable t) {
                        // Network and conversion errors land here. The extra wake lock reference
                        // is freed the same way as in onResponse.
                        wakeLock.release();
                        DebugLog.log("SendLocationService", "Failed to send location " + t.getMessage());
                        recordWakeupResult(context, false);
                        // The cause's toString is preferred because it names the underlying
                        // exception type. The message is used when there is no cause.
                        String errMsg = t.getCause() != null ? t.getCause().toString() : t.getMessage();
                        EventTracker.track(context, "location-request-error", "error", errMsg,  "source", "legacy");
                        if (sendActivities && ColorResolver.isEnabled(context)) {
                            // resume activity recognition
                            ActivityRecognitionController.getInstance(context).stopUpdates();
                            ActivityRecognitionController.getInstance(context).startUpdates();
                        }
                    }
                });
    }

    /**
     * A location counts as stale at 300,000 ms or older, so an age of exactly 5 minutes is already
     * dropped.
     */
    private boolean isLocationStale(Location location) {
        long locationAgeInMilliSeconds = ActivityTypes.getAge(location);
        return locationAgeInMilliSeconds >= 300000L;
    }

    /**
     * Writes sendActivities, location and lmode into the caller's bundle, overwriting any
     * same-named entries. It also sets the class, so the intent is explicit. startService creates
     * the service if needed and queues the intent for the worker thread.
     */
    public static void startSendLocation(Context context, Location location, String lmode,
            Bundle extras, boolean sendActivities) {
        Intent sendLocationIntent = IntentFactory.create(context, ".location.SEND_LOCATION");
        sendLocationIntent.setClass(context, SendLocationService.class);
        extras.putBoolean("sendActivities", sendActivities);
        extras.putParcelable("location", location);
        extras.putString("lmode", lmode);
        sendLocationIntent.putExtras(extras);
        context.startService(sendLocationIntent);
    }
}
