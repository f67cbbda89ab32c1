/*
 * Keeps locally stored circles, members and places in step with the server while the app runs, and
 * reports every change through package-scoped broadcasts and queued ResultReceiver callbacks.
 * Callers use the static helpers, which build intents whose action suffix onStartCommand
 * dispatches on; asynchronous Retrofit callbacks then write to CircleManager, broadcast, notify
 * waiting receivers and call finishTask to release one queued start id. While a client is bound
 * the service counts as foreground: it fetches all circles, may open an MQTT connection whose
 * per-circle messages update member locations, and otherwise drives polling and smart-real-time
 * requests through one-shot AlarmManager alarms that re-arm themselves. The foreground flag,
 * start-id queue, receiver lists and MQTT fields are shared by all these paths, so whether the
 * service stops depends on the start-id queue being empty and on how the MQTT client is torn down.
 */
package com.miritec.android.core.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.emergency_contacts.ContactsSyncService;
import com.miritec.android.location.utils.LocationUtils;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.mqtt.MqttClient;
import com.miritec.android.mqtt.MqttEvent;
import com.miritec.android.mqtt.MqttMessage;
import com.miritec.android.mqtt.MqttMetrics;
import com.miritec.android.mqtt.MqttMetricsImpl;
import com.miritec.android.mqtt.MqttPermissions;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.receivers.AppStatusReceiver;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.SerializedObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateService extends Service {
    /**
     * Window for isReconnectCycle: two RECONNECTED events less than 3000 ms apart count as a
     * reconnect cycle. Being static, it is shared by every instance in the process.
     */
    private static long reconnectWindowMs = 3000L;
    /**
     * Backoff delay for failed fetch retries in scheduleSrtAlarm, in milliseconds. Being static,
     * it survives service recreation within the same process. Worked sequence of failures: 1000,
     * 2000, 4000, 8000, 16000, 32000, then 60000 because 64000 is not below the 60000 cap; one
     * success puts it back to 1000.
     */
    private static int retryDelayMs = 1000;
    /**
     * True from the first onBind/onRebind until onUnbind. It gates foreground-only alarms, whether
     * finishTask may stop the service, the smart-real-time loop and the HTTP fallback after MQTT
     * loss.
     */
    private boolean foreground = false;
    /**
     * Receivers waiting for the all-circles fetch. notifyReceivers clears the list only on
     * success, so after a failure they stay queued and hear the outcome of the next attempt as
     * well.
     */
    private ArrayList<ResultReceiver> circlesReceivers = new ArrayList();
    private CircleManager circleStore;
    /**
     * Receivers waiting for the active circle; filled by ACTION_GET_ACTIVE_CIRCLE and notified
     * only from circleCallback when the fetched circle is the active one.
     */
    private ArrayList<ResultReceiver> activeCircleReceivers = new ArrayList();
    /**
     * Receivers waiting for a places fetch; notified by placesCallback, and like the other lists
     * kept after a failure.
     */
    private ArrayList<ResultReceiver> placesReceivers = new ArrayList();
    /**
     * Start ids from onStartCommand in arrival order. Every call appends one id; each finished
     * task removes the oldest id, not necessarily the one that started that task.
     */
    private final ArrayList<Integer> pendingStartIds = new ArrayList();
    /**
     * Counts the fast 5000 ms circle polls in this foreground session; nextCirclePollInterval
     * allows three before slowing down, and onRebind resets it.
     */
    private int circleUpdateAttempts = 0;
    /**
     * Counts location-update alarms in this foreground session; scheduleLocationUpdate stops
     * re-arming after 20, and onRebind resets it to 0.
     */
    private int locationUpdateCount = 0;
    /**
     * Wall-clock time in seconds (milliseconds divided by 1000) of the last scheduled location
     * update, sent as the start point of the members history request.
     */
    private long lastLocationUpdateTime = 0;
    /**
     * Wall-clock milliseconds at which the current foreground smart-real-time session began; 0
     * after onUnbind, which makes isForegroundTimeLimitReached return true at once.
     */
    private long foregroundStartTime = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service instance and re-evaluates the MQTT subscription on every active-circle switch.
     */
    private BroadcastReceiver circleSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix, as in onStartCommand, so the package-name prefix of the action
            // does not have to be checked.
            if (intent.getAction().endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                handleCircleSwitch();
            }
        }
    };
    private AlarmManager alarmManager;
    private SessionManager userSession;
    private MqttClient mqttClient;
    /**
     * Topic of the current MQTT circle subscription, or null when none. Set only when a subscribe
     * succeeds, cleared on connection loss and before an unsubscribe; isMqttActive requires it to
     * be non-null.
     */
    private String subscribedTopic;
    /**
     * Timestamp of the last fresh MQTT location, as carried in the message. 0 means nothing
     * received since the last (re)subscribe or disconnect; the first non-zero value emits
     * SUBSCRIBED_RECEIVED.
     */
    private long lastMqttUpdateTime;
    private MqttMetrics mqttMetrics;
    /**
     * Subscription to the client's filtered message stream; disposed before a new one replaces it
     * and after an unsubscribe, so one subscription at a time handles messages.
     */
    private Disposable topicSubscription;
    private final IBinder binder = new LocalBinder();
    /**
     * Hot subject: bound observers see only the MQTT states emitted after they subscribe, never
     * the current one.
     */
    private PublishSubject<MqttState> stateSubject = PublishSubject.create();

    /**
     * Feeds a fresh device location to the service, which moves the signed-in member's marker if
     * the location is better than the stored one; nothing is fetched from the network.
     */
    public static void sendLocationUpdate(Context context, Location location) {
        Intent intent = new Intent(context, UpdateService.class).setPackage(context.getPackageName());
        intent.setAction(context.getPackageName() + ".SharedIntents.ACTION_UPDATE_SELF_ON_MAP");
        intent.putExtra("EXTRA_LOCATION", location);
        context.startService(intent);
    }

    /**
     * The service applies the member to each stored circle that contains it, reruns the circle
     * change detection for each, then broadcasts ACTION_MEMBER_UPDATED.
     */
    public static void sendMemberUpdate(Context context, FamilyMember member) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".UpdateService.ACTION_UPDATE_MEMBER");
        intent.putExtra("EXTRA_MEMBER", member);
        context.startService(intent);
    }

    /**
     * Applies a circle the caller already holds through handleUpdatedCircle, with no network call
     * and no start id kept past the handler.
     */
    public static void sendCircleUpdate(Context context, Circle circle) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_UPDATE_CIRCLE");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        context.startService(intent);
    }

    /**
     * The service removes the stored circle and refetches the list once none remain.
     */
    public static void sendCircleRemoval(Context context, String circleId) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_REMOVE_CIRCLE");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        context.startService(intent);
    }

    /**
     * Starts one circle fetch; with a null id onStartCommand skips the fetch and releases the
     * start id at once, so a null id is a no-op.
     */
    public static void sendGetCircle(Context context, String circleId) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_CIRCLE");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        context.startService(intent);
    }

    /** Fetches the circle; its update is broadcast (ACTION_CIRCLE_UPDATED, or a failure). */
    public static void requestCircleUpdate(Context context, String circleId) {
        sendGetCircle(context, circleId);
    }

    /**
     * Used as the alarm intent for active-circle polling; it carries no receiver, so those alarms
     * only refresh stored data.
     */
    public static Intent createActiveCircleIntent(Context context) {
        return createActiveCircleIntentWithReceiver(context, null);
    }

    /**
     * The receiver is optional; when given it is queued in activeCircleReceivers and gets 1 on
     * success or 2 on failure.
     */
    public static Intent createActiveCircleIntentWithReceiver(Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ACTIVE_CIRCLE");
        if (receiver != null) {
            intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", receiver);
        }
        return intent;
    }

    public static void requestActiveCircle(Context context, ResultReceiver receiver) {
        context.startService(createActiveCircleIntentWithReceiver(context, receiver));
    }

    /**
     * Blocks the calling thread until the active-circle fetch succeeds. A failure (code 2) does
     * not release it; the receiver stays queued, so the call returns on a later success from a
     * retry or poll, or on an interrupt.
     */
    public static void getActiveCircleBlocking(Context context) {
        final AtomicBoolean done = new AtomicBoolean(false);
        // A null Handler makes ResultReceiver run onReceiveResult on the thread that calls send,
        // not on this waiting thread.
        requestActiveCircle(context, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 1 is the success code sent by notifyReceivers; 2 means failure.
                if (resultCode == 1) {
                    synchronized (done) {
                        done.set(true);
                        done.notifyAll();
                    }
                }

            }
        });
        // The flag is checked under the same lock before waiting, so a result that arrives between
        // startService and this block is not missed.
        synchronized (done) {
            if (!done.get()) {
                try {
                    // Waits with no timeout; only notifyAll from the receiver or an interrupt ends
                    // it.
                    done.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and the method returns with no result.
                    Logger.warn("UpdateService", "interrupted");
                }
            }
        }
    }

    /**
     * Blocks only when the store has no active circle or it is not initialized yet; otherwise
     * returns at once with no network call.
     */
    public static void refreshCircleIfMissing(Context context) {
        Circle circle = CircleManager.getInstance(context).getActiveCircle();
        if (circle == null || !circle.isInitialized()) {
            getActiveCircleBlocking(context);
        }

    }

    /**
     * Also used as the 60000 ms re-poll alarm intent in circlesCallback; it carries no receiver.
     */
    public static Intent createAllCirclesIntent(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
        return intent;
    }

    public static void sendGetAllCircles(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
        context.startService(intent);
    }

    /**
     * The feature flag is read in the caller's process; when it is off no intent is sent at all.
     */
    public static void requestRealTimeUpdates(Context context, String circleId) {
        if (Features.isEnabledForActiveCircle(context, "smartRealTime")) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.setAction(context.getPackageName() + ".UpdateService.ACTION_REQUEST_REAL_TIME_UPDATES");
            intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
            context.startService(intent);
        }

    }

    /**
     * Same blocking pattern as getActiveCircleBlocking for the full circle list: only result code
     * 1 releases the wait.
     */
    public static void getAllCirclesBlocking(Context context) {
        final AtomicBoolean done = new AtomicBoolean(false);
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
        intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    synchronized (done) {
                        done.set(true);
                        done.notifyAll();
                    }
                }

            }
        });
        context.startService(intent);
        synchronized (done) {
            if (!done.get()) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Logger.warn("UpdateService", "interrupted");
                }
            }
        }
    }

    /**
     * Differs from getAllCirclesBlocking in releasing on any result code, so it also returns after
     * a failed fetch.
     */
    public static void getAllCirclesAndWait(Context context) {
        final AtomicBoolean done = new AtomicBoolean(false);
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
        intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                synchronized (done) {
                    done.set(true);
                    done.notifyAll();
                }

            }
        });
        context.startService(intent);
        synchronized (done) {
            if (!done.get()) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Logger.warn("UpdateService", "interrupted");
                }
            }
        }
    }

    /**
     * Fetch without a receiver: results arrive only as ACTION_PLACES_UPDATED broadcasts.
     */
    public static void getPlaces(Context context, String circleId) {
        requestPlaces(context, circleId, null);
    }

    public static void requestPlaces(Context context, String circleId, ResultReceiver receiver) {
        Intent intent = new Intent(context, UpdateService.class);
        // onStartCommand matches actions by suffix, so this action without the package prefix
        // still reaches the ACTION_GET_PLACES branch.
        intent.setAction(".UpdateService.ACTION_GET_PLACES");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        if (receiver != null) {
            intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", receiver);
        }

        context.startService(intent);
    }

    /**
     * No-op when either id is null or empty.
     */
    public static void syncEmergencyContacts(Context context, String userId, String circleId) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(circleId)) {
            ContactsSyncService.requestSyncAll(context, userId, circleId);
        }

    }

    /**
     * The service disconnects MQTT and cancels the smart-real-time timer; this action is checked
     * before the authentication test, so it is handled even after sign-out.
     */
    public static void logout(Context context) {
        Logger.info("UpdateService", "logout() invoked");
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(context.getPackageName() + ".UpdateService.ACTION_LOGOUT");
        context.startService(intent);
    }

    /**
     * Singletons and the alarm manager are fetched once per instance; the circle-switch receiver
     * registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        this.userSession = SessionManager.getInstance(this);
        this.circleStore = CircleManager.getInstance(this);
        this.alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        this.registerCircleSwitchReceiver();
    }

    private void registerCircleSwitchReceiver() {
        IntentFilter circleSwitchFilter = new IntentFilter();
        circleSwitchFilter.addAction(this.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH");
        this.registerReceiver(this.circleSwitchReceiver, circleSwitchFilter);
    }

    private void unregisterCircleSwitchReceiver() {
        this.unregisterReceiver(this.circleSwitchReceiver);
    }

    /**
     * Delegates to onRebind so the first bind and every later rebind share one foreground start
     * path; onUnbind returns true so later binds arrive through onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        this.onRebind(intent);
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Only the transition from background to foreground does work, so extra binds while
        // already foreground change nothing.
        boolean wasForeground = this.foreground;
        this.foreground = true;
        if (!wasForeground) {
            // Resetting both counters gives every foreground session three fast circle polls and
            // up to 20 location alarms.
            this.circleUpdateAttempts = 0;
            this.locationUpdateCount = 0;
            if (User.isAuthenticated(this)) {
                sendGetAllCircles(this);
                // The HTTP smart-real-time session starts here only when isPermitted with 3 is
                // false; when it is true, subscribeToCircleLocationUpdates sends that request
                // after the MQTT subscribe, or fallbackToHttpPolling does after a failure.
                if (!MqttPermissions.isPermitted(this, 3)) {
                    this.startSrtForegroundSession();
                }

                if (MqttPermissions.isPermitted(this, 1)) {
                    // Bind extras go to MqttPermissions.createClient; a null intent is allowed and
                    // passes null.
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    Logger.info("UpdateService", "Starting MQTT in foreground");
                    connectMqtt(extras);
                } else {
                    Logger.info("UpdateService", "MQTT connection not permitted");
                }
            }

            // Runs whether or not the user is authenticated, so the stored flag and app-status
            // notification always follow the bind state.
            SettingsPrefs.putBoolean(this, "isForeground", true);
            AppStatusReceiver.notifyAppToForeground(this);
        }

    }

    /**
     * Needs an active circle id; records the session start used by the five-minute limit, asks for
     * real-time updates (sent only when the smartRealTime feature is on) and arms the 20 s
     * ACTION_REQUEST_SMART_REAL_TIME alarm regardless of that feature.
     */
    private void startSrtForegroundSession() {
        if (!TextUtils.isEmpty(this.circleStore.getActiveCircleId())) {
            requestRealTimeUpdates(this, this.circleStore.getActiveCircleId());
            Logger.info("UpdateService", "SRT foreground session start");
            foregroundStartTime = System.currentTimeMillis();
            this.startSrtRequestTimer();
        }

    }

    /**
     * Marks the app as background and cancels foreground alarms. The location intent has no
     * extras, but PendingIntent matching ignores extras, so it matches and cancels the scheduled
     * location alarm. With an MQTT client the stop is left to disconnectMqtt; without one the
     * service stops now unless start ids are still queued.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this.foreground = false;
        SettingsPrefs.putBoolean(this, "isForeground", false);
        AppStatusReceiver.notifyAppToBackground(this);
        Intent locationIntent = new Intent(this, UpdateService.class);
        locationIntent.setAction(this.getPackageName() + ".UpdateService.ACTION_SCHEDULE_LOCATION_UPDATE_TASK");
        PendingIntent locationPending = PendingIntent.getService(this, 0, locationIntent, PendingIntent.FLAG_ONE_SHOT);
        this.alarmManager.cancel(locationPending);
        foregroundStartTime = 0;
        this.cancelSrtRequestTimer();
        if (this.mqttClient != null) {
            if (this.mqttMetrics != null) {
                this.mqttMetrics.stop();
            }

            this.disconnectMqtt();
        } else if (!this.hasPendingStartIds()) {
            this.stopSelf();
        }

        // Returning true asks the system to call onRebind, not onBind, on the next bind.
        return true;
    }

    /**
     * Appends every start id. Branches that begin an async fetch set taskAccepted and release the
     * id from their Retrofit callback; every other path, including null intents and unknown
     * actions, releases it at the end through finishTask.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean taskAccepted = false;
        this.pendingStartIds.add(startId);
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra(".CustomIntent.EXTRA_RESULT_RECEIVER");
            String action = intent.getAction();
            if (action != null) {
                // Checked before the authentication test so a logout is handled even when the user
                // is already signed out.
                if (action.endsWith(".UpdateService.ACTION_LOGOUT")) {
                    Logger.info("UpdateService", "Received logout action");
                    this.disconnectMqtt();
                    this.cancelSrtRequestTimer();
                } else if (User.isAuthenticated(this)) {
                    // Add, update and remove are handled synchronously from intent data, so they
                    // do not set taskAccepted.
                    if (action.endsWith(".CustomIntent.ACTION_ADD_CIRCLE")) {
                        this.handleAddedCircle((Circle) intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE"));
                    } else if (action.endsWith(".CustomIntent.ACTION_UPDATE_CIRCLE")) {
                        this.handleUpdatedCircle((Circle) intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE"));
                    } else if (action.endsWith(".CustomIntent.ACTION_REMOVE_CIRCLE")) {
                        this.handleRemovedCircle(intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
                    } else {
                        // The receiver is queued before the fetch starts so the callback finds it;
                        // every GET_ALL_CIRCLES also starts a new request, even if one is already
                        // running.
                        if (action.endsWith(".CustomIntent.ACTION_GET_ALL_CIRCLES")) {
                            if (receiver != null) {
                                this.circlesReceivers.add(receiver);
                            }

                            this.fetchCircles();
                            taskAccepted = true;
                        } else if (action.endsWith(".CustomIntent.ACTION_GET_ACTIVE_CIRCLE")) {
                            if (receiver != null) {
                                this.activeCircleReceivers.add(receiver);
                            }

                            // Without stored circles there is no active one yet: the circle list
                            // is fetched, and its reply fetches the circle that becomes active.
                            String activeCircleId = this.circleStore.getActiveCircleId();
                            if (activeCircleId != null) {
                                this.fetchCircle(activeCircleId);
                            } else {
                                this.fetchCircles();
                            }
                            taskAccepted = true;
                        } else if (action.endsWith(".CustomIntent.ACTION_GET_CIRCLE")) {
                            String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
                            // Without an id no fetch starts and taskAccepted stays false, so the
                            // id is released right away.
                            if (circleId != null) {
                                this.fetchCircle(circleId);
                                taskAccepted = true;
                            }
                        } else if (action.endsWith(".UpdateService.ACTION_UPDATE_MEMBER")) {
                            this.handleMemberUpdate((FamilyMember) intent.getParcelableExtra("EXTRA_MEMBER"));
                        } else if (action.endsWith(".UpdateService.ACTION_GET_PLACES")) {
                            if (receiver != null) {
                                this.placesReceivers.add(receiver);
                            }

                            // taskAccepted is set even when the circle id is null; placesCallback
                            // still calls finishTask, so the start id is released either way.
                            this.fetchPlaces(intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
                            taskAccepted = true;
                        } else if (action.endsWith(".SharedIntents.ACTION_UPDATE_SELF_ON_MAP")) {
                            Location location = intent.getParcelableExtra("EXTRA_LOCATION");
                            FamilyMember member = this.circleStore.getActiveMember();
                            // Updates the active member's stored location object in place only
                            // when LocationUtils judges the new fix better; the circle is not
                            // saved to the store here.
                            if (member != null && member.location != null) {
                                MapLocation myLocation = member.location;
                                if (LocationUtils.isBetterLocation(location, myLocation.toLocation())) {
                                    myLocation.updateFrom(location);
                                    // The marker colour depends on the realTimeLocationAdmin
                                    // feature of the active circle.
                                    int markerColor = ColorResolver.resolve(this, Features.isEnabledForActiveCircle(this, "realTimeLocationAdmin") ? R.color.main_mango_500 : R.color.location_update_pulse);
                                    DensityUtils.updateMapMarker(this, member, markerColor);
                                }
                            }
                        } else if (action.endsWith(".UpdateService.ACTION_SCHEDULE_LOCATION_UPDATE_TASK")) {
                            // Location polling runs only in the foreground and only while MQTT is
                            // not delivering fresh locations; the polling rate defaults to 15000
                            // ms when the extra is missing.
                            if (this.foreground && !this.isMqttActive()) {
                                this.lastLocationUpdateTime = System.currentTimeMillis() / 1000L;
                                this.scheduleLocationUpdate(intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"), intent.getLongExtra("EXTRA_POLLING_RATE", 15000L));
                            }
                        } else if (action.endsWith(".UpdateService.ACTION_REQUEST_REAL_TIME_UPDATES")) {
                            String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
                            // The HTTP request runs in an AsyncTask off the main thread; on
                            // success it starts location polling every 3000 ms unless MQTT is
                            // active.
                            new UpdateService.RealTimeRequestTask().execute(new String[]{circleId});
                        } else if (action.endsWith(".UpdateService.ACTION_REQUEST_SMART_REAL_TIME")) {
                            String circleId = this.circleStore.getActiveCircleId();
                            // Each alarm sends one smart-real-time request and re-arms itself 20 s
                            // later until five minutes have passed since foregroundStartTime.
                            // Example: a session started at T gets requests near T+20 s, T+40 s
                            // and so on; the first alarm at or after T+300 s still sends its
                            // request but then cancels the timer. In background or with no active
                            // circle the timer is cancelled and nothing is sent.
                            if (this.foreground && !TextUtils.isEmpty(circleId)) {
                                new UpdateService.SmartRealTimeRequestTask().execute(new String[]{circleId});
                                if (this.isForegroundTimeLimitReached()) {
                                    Logger.info("UpdateService", "cancelSrtRequestTimer foreground time limit reached");
                                    this.cancelSrtRequestTimer();
                                } else {
                                    this.startSrtRequestTimer();
                                }
                            } else {
                                this.cancelSrtRequestTimer();
                            }
                        }
                    }
                }
            }
        }

        if (!taskAccepted) {
            this.finishTask();
        }

        // If the process dies before stopSelf(startId) for this id, the system restarts the
        // service and delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * True while any started task has not called finishTask yet; used to keep the service alive
     * after MQTT disconnects or an unbind.
     */
    private boolean hasPendingStartIds() {
        return !this.pendingStartIds.isEmpty();
    }

    /**
     * Releases the oldest start id. In the foreground the id is dropped without stopping.
     * stopSelf(int) stops the service only when that id is the most recent start id, so the
     * service stays while newer starts exist. An empty queue or a null element ends in an
     * unconditional stopSelf.
     */
    private void finishTask() {
        if (!this.pendingStartIds.isEmpty()) {
            try {
                int startId = this.pendingStartIds.remove(0).intValue();
                if (!this.foreground) {
                    this.stopSelf(startId);
                }
            } catch (NullPointerException e) {
                Logger.warn("UpdateService", "Zeroth element was null");
                this.stopSelf();
            }
        } else {
            Logger.warn("UpdateService", "UpdateService: taskDone called too many times");
            this.stopSelf();
        }

    }

    /**
     * Any waiting receiver lets scheduleSrtAlarm keep retrying failed fetches in the background.
     */
    private boolean hasPendingReceivers() {
        return !this.activeCircleReceivers.isEmpty() || !this.circlesReceivers.isEmpty() || !this.placesReceivers.isEmpty();
    }

    /**
     * closeMqttClient releases the client only for a signed-out user; for a signed-in one it just
     * stops listening.
     */
    @Override
    public void onDestroy() {
        Logger.info("UpdateService", "onDestroy()");
        this.unregisterCircleSwitchReceiver();
        this.closeMqttClient();
        this.circleStore.release();
    }

    // On failure the retry delay doubles each time, capped at one minute; success resets it.
    private void scheduleSrtAlarm(Intent intent, int srtDuration, boolean success) {
        // && binds tighter than ||, so an alarm is set in the foreground for any result, and in
        // the background only after a failure while some receiver still waits. A background
        // success sets no alarm, which ends the polling chain.
        if (this.foreground || !success && this.hasPendingReceivers()) {
            if (success) {
                retryDelayMs = 1000;
            }

            // Success uses the caller's interval and failure the backoff delay. Example: a failed
            // all-circles fetch in the foreground at retryDelayMs 4000 sets the alarm 4000 ms
            // ahead, not 60000, and leaves retryDelayMs at 8000.
            long updateTimeMillis = System.currentTimeMillis() + (long) (!success ? retryDelayMs : srtDuration);
            // PendingIntent matching ignores extras and every alarm here uses request code 0, so
            // cancelling first leaves at most one pending alarm per action.
            // AlarmManager.RTC is wall-clock time that does not wake the device.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            this.alarmManager.cancel(pendingIntent);
            this.alarmManager.set(AlarmManager.RTC, updateTimeMillis, pendingIntent);
            if (!success) {
                retryDelayMs = retryDelayMs * 2 < 60000 ? retryDelayMs * 2 : 60000;
            }
        }

    }

    /**
     * setPackage keeps these broadcasts inside this app; the circle list is sent as an extra, so
     * receivers need not read the store.
     */
    private void broadcastCirclesUpdated(Circles circles) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_CIRCLES_UPDATED");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLES", circles);
        this.sendBroadcast(simpleNotification);
    }

    private void broadcastCircleAdded(Circle circle) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_CIRCLE_ADDED");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        this.sendBroadcast(simpleNotification);
    }

    /**
     * Sends one intent twice: first as ACTION_CIRCLE_UPDATED, then, for the active circle, as
     * ACTION_ACTIVE_CIRCLE_UPDATED with the same extras. EXTRA_LOCATION_ONLY tells listeners that
     * only member positions moved.
     */
    private void broadcastCircleUpdated(Circle circle, boolean isLocationUpdateOnly) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_CIRCLE_UPDATED");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circle.getId());
        simpleNotification.putExtra("EXTRA_LOCATION_ONLY", isLocationUpdateOnly);
        this.sendBroadcast(simpleNotification);
        if (DensityUtils.isActiveCircle(this, circle)) {
            simpleNotification.setAction(this.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED");
            this.sendBroadcast(simpleNotification);
        }

    }

    /**
     * Sent after a fetch of the active circle found no change, so listeners can stop waiting
     * without redrawing.
     */
    private void broadcastActiveCircleNoChange() {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE");
        simpleNotification.setPackage(this.getPackageName());
        this.sendBroadcast(simpleNotification);
    }

    private void broadcastCircleNoChange(Circle circle) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_CIRCLE_NO_CHANGE");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        this.sendBroadcast(simpleNotification);
    }

    /**
     * Same two-step pattern as broadcastCircleUpdated: a general places broadcast, then an
     * active-circle one when the circle is active.
     */
    private void broadcastPlacesUpdated(Circle circle) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".UpdateService.ACTION_PLACES_UPDATED");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
        this.sendBroadcast(simpleNotification);
        if (DensityUtils.isActiveCircle(this, circle)) {
            simpleNotification.setAction(this.getPackageName() + ".UpdateService.ACTION_ACTIVE_PLACES_UPDATED");
            this.sendBroadcast(simpleNotification);
        }

    }

    /**
     * A null id means the whole circle-list request failed, not one circle.
     */
    private void broadcastCircleUpdateFailed(String circleId) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED");
        simpleNotification.setPackage(this.getPackageName());
        if (circleId != null) {
            simpleNotification.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        }

        this.sendBroadcast(simpleNotification);
    }

    /**
     * The second broadcast is sent only when the member is the signed-in user; the session's user
     * id is dereferenced, so it must be set.
     */
    private void broadcastMemberUpdated(FamilyMember member) {
        Intent simpleNotification = new Intent(this.getPackageName() + ".UpdateService.ACTION_MEMBER_UPDATED");
        simpleNotification.setPackage(this.getPackageName());
        simpleNotification.putExtra("EXTRA_MEMBER", member);
        this.sendBroadcast(simpleNotification);
        if (this.userSession.getUserId().equals(member.getId())) {
            simpleNotification.setAction(this.getPackageName() + ".UpdateService.ACTION_ACTIVE_MEMBER_UPDATED");
            this.sendBroadcast(simpleNotification);
        }

    }

    /**
     * Asynchronous; Retrofit delivers the callback on the Android main thread, where the receiver
     * lists and start-id queue are changed.
     */
    private void fetchCircles() {
        Life360Platform.getInterface(this).getCircles().enqueue(this.circlesCallback());
    }

    private Callback<Circles> circlesCallback() {
        return new Callback<Circles>() {
            @Override
            public void onResponse(Call<Circles> call, Response<Circles> response) {
                // A 401 triggers the unauthorized broadcast only when ApiErrorTracker allows it.
                // Otherwise the 401 takes the normal path, where response.body() is null for an
                // error, so nothing is stored but receivers still get success and the 60 s alarm
                // is set.
                if (response.code() == 401 && ApiErrorTracker.shouldNotifyUnauthorized(UpdateService.this)) {
                    Intent intentUserUnauthorized = new Intent(IntentFactory.getPackagedAction(UpdateService.this,
                            ".Life360BaseApplication.ACTION_USER_UNAUTHORIZED"));
                    Logger.info("UpdateService", "Send Intent - " + intentUserUnauthorized + " 401 Count= " + ApiErrorTracker.getUnauthorizedCount(UpdateService.this));
                    UpdateService.this.sendBroadcast(intentUserUnauthorized);
                    UpdateService.this.notifyReceivers(UpdateService.this.circlesReceivers, false);
                    UpdateService.this.finishTask();
                } else {
                    Circles oldCircles = UpdateService.this.circleStore.getCircles();
                    Circles newCircles = response != null ? response.body() : null;
                    if (newCircles != null) {
                        // A change in premium state between the stored and fetched lists refreshes
                        // the feature flags.
                        if (newCircles.isPremiumDifferent(oldCircles)) {
                            Features.update(UpdateService.this, true);
                        }

                        // The list is stored and broadcast only when circle-level fields differ;
                        // member and place changes are found later by the per-circle fetches.
                        if (!newCircles.equalsExcludeMembersAndPlaces(oldCircles)) {
                            UpdateService.this.circleStore.setCircles(newCircles);
                            UpdateService.this.broadcastCirclesUpdated(UpdateService.this.circleStore.getCircles());
                        }

                        // The active circle is fetched first, then each other circle. Each
                        // sendGetCircle is a separate startService with its own start id and
                        // finishTask. A null active id makes the first request a no-op.
                        String activeCircleId = UpdateService.this.circleStore.getActiveCircleId();
                        UpdateService.sendGetCircle(UpdateService.this, activeCircleId);

                        for (Circle circle : newCircles) {
                            if (!circle.getId().equals(activeCircleId)) {
                                UpdateService.sendGetCircle(UpdateService.this, circle.getId());
                            }
                        }
                    }

                    UpdateService.this.notifyReceivers(UpdateService.this.circlesReceivers, true);
                    // While foreground the full list is re-polled every 60000 ms; each success
                    // resets the backoff.
                    UpdateService.this.scheduleSrtAlarm(createAllCirclesIntent(UpdateService.this), 60000, true);
                    UpdateService.this.finishTask();
                }
            }

            @Override
            public void onFailure(Call<Circles> call, Throwable t) {
                // No other stored data changes on failure; receivers stay queued and a backoff
                // retry is scheduled if scheduleSrtAlarm allows it.
                UpdateService.this.broadcastCircleUpdateFailed(null);
                UpdateService.this.notifyReceivers(UpdateService.this.circlesReceivers, false);
                UpdateService.this.scheduleSrtAlarm(createAllCirclesIntent(UpdateService.this), 60000, false);
                UpdateService.this.finishTask();
            }
        };
    }

    private void fetchCircle(String circleId) {
        Life360Platform.getInterface(this).getCircle(circleId).enqueue(this.circleCallback(circleId));
    }

    private Callback<Circle> circleCallback(final String circleId) {
        return new Callback<Circle>() {
            @Override
            public void onResponse(Call<Circle> call, Response<Circle> response) {
                // A null body (for example a non-2xx reply) skips the update, yet the rest of the
                // method still counts the fetch as successful for the active circle.
                Circle circle = response != null ? response.body() : null;
                if (circle != null) {
                    UpdateService.this.handleUpdatedCircle(circle);
                    UpdateService.this.circleStore.markFetchSucceeded();
                }

                // Only the active circle drives waiting receivers and periodic polling; fetches of
                // other circles are one-off.
                if (UpdateService.this.isActiveCircle(circleId)) {
                    UpdateService.this.notifyReceivers(UpdateService.this.activeCircleReceivers, true);
                    // Interval example: the first three successful active fetches after a bind
                    // re-poll in 5000 ms, then every 45000 ms while MQTT is active or 15000 ms
                    // otherwise.
                    UpdateService.this.scheduleSrtAlarm(createActiveCircleIntent(UpdateService.this), UpdateService.this.nextCirclePollInterval(), true);
                }

                UpdateService.this.finishTask();
            }

            @Override
            public void onFailure(Call<Circle> call, Throwable t) {
                // Failure broadcasts the circle id, marks the store, and for the active circle
                // retries with backoff; the interval still advances nextCirclePollInterval's
                // counter even though it is not used on failure.
                UpdateService.this.broadcastCircleUpdateFailed(circleId);
                UpdateService.this.circleStore.markFetchFailed();
                if (UpdateService.this.isActiveCircle(circleId)) {
                    UpdateService.this.notifyReceivers(UpdateService.this.activeCircleReceivers, false);
                    UpdateService.this.scheduleSrtAlarm(createActiveCircleIntent(UpdateService.this), UpdateService.this.nextCirclePollInterval(), false);
                }

                UpdateService.this.finishTask();
            }
        };
    }

    private void fetchPlaces(String circleId) {
        Life360Platform.getInterface(this).getGeofences(circleId).enqueue(this.placesCallback(circleId));
    }

    private Callback<Places> placesCallback(final String circleId) {
        return new Callback<Places>() {
            @Override
            public void onResponse(Call<Places> call, Response<Places> response) {
                // Places are attached to the stored copy of the circle. With no stored circle or
                // no body nothing is saved or broadcast and placesReceivers are not notified, but
                // the start id is still released.
                Circle circle = UpdateService.this.circleStore.getCircle(circleId);
                Places places = response != null ? response.body() : null;
                if (circle != null && places != null) {
                    circle.setPlaces(places);
                    UpdateService.this.circleStore.saveCircle(circle);
                    UpdateService.this.broadcastPlacesUpdated(circle);
                    UpdateService.this.notifyReceivers(UpdateService.this.placesReceivers, true);
                }

                UpdateService.this.finishTask();
            }

            @Override
            public void onFailure(Call<Places> call, Throwable t) {
                // Receivers get failure code 2 and stay queued; no retry alarm is set for places.
                UpdateService.this.notifyReceivers(UpdateService.this.placesReceivers, false);
                UpdateService.this.finishTask();
            }
        };
    }

    /**
     * Ignored unless the signed-in user is a member; otherwise stores the circle and sends both
     * the list broadcast and ACTION_CIRCLE_ADDED.
     */
    private void handleAddedCircle(Circle circle) {
        if (circle.hasFamilyMember(this.userSession.getUserId())) {
            this.circleStore.saveCircle(circle);
            this.broadcastCirclesUpdated(this.circleStore.getCircles());
            this.broadcastCircleAdded(circle);
        }

    }

    /**
     * Merges an incoming circle with the stored copy and sorts the difference into four flags:
     * circle fields, membership or member fields, member locations only, and places. Any flag set
     * saves and broadcasts the circle; none set sends the no-change broadcasts. Returns without
     * effect for an empty circle, an empty store or a circle the signed-in user is not in.
     */
    private void handleUpdatedCircle(Circle circle) {
        Circles circles = this.circleStore.getCircles();
        boolean familyChanged = false;
        boolean familyLocationChanged = false;
        boolean placesChanged = false;
        Logger.info("UpdateService", "Updating Circle");
        if (!Circle.isEmpty(circle)) {
            if (circles != null) {
                if (circle.hasFamilyMember(this.userSession.getUserId())) {
                    // Members are sorted before comparison, so a reordered but equal member list
                    // counts as unchanged.
                    circle.sortFamily(this, true);
                    String circleId = circle.getId();
                    Circle oldCircle = circles.get(circleId);
                    boolean circlePropsChanged = !circle.equalsExcludeMembersAndPlaces(oldCircle);
                    List<FamilyMember> members = circle.getFamilyMembers();
                    if (circle.isPremiumDifferent(oldCircle)) {
                        Features.update(this, true);
                    }

                    if (members != null) {
                        for (FamilyMember member : members) {
                            // Stamps the owning circle id on every member, since the server
                            // payload is not relied on to carry it.
                            member.circleId = circleId;
                        }
                    }

                    if (oldCircle != null) {
                        List<FamilyMember> oldMembers = oldCircle.getFamilyMembers();
                        // A different member count marks the family changed outright and skips the
                        // per-member comparison; every member is saved either way.
                        familyChanged = members.size() != oldMembers.size();
                        if (!familyChanged) {
                            int memberCount = members.size();

                            for (int i = 0; i < memberCount; i++) {
                                FamilyMember member = members.get(i);
                                ApiProvider.getInstance(this).saveMember(member);
                                FamilyMember oldMember = oldCircle.getFamilyMember(member.getId());
                                // A member whose only difference is location sets just the
                                // location flag; a member missing from the old circle or changed
                                // in any other field sets familyChanged. Example: three members,
                                // one moved, none edited gives familyChanged false and
                                // familyLocationChanged true, so the update is broadcast as
                                // location-only.
                                if (oldMember != null && member.equalsExcludeLocation(oldMember)) {
                                    if (!DensityUtils.areLocationsEqual(member.location, oldMember.location)) {
                                        familyLocationChanged = true;
                                    }
                                } else {
                                    familyChanged = true;
                                }
                            }
                        } else {
                            for (FamilyMember member : members) {
                                ApiProvider.getInstance(this).saveMember(member);
                            }
                        }

                        // A payload without places keeps the stored places, so a member-only
                        // update does not erase them, and placesChanged stays false.
                        if (!circle.hasPlacesData() && oldCircle.hasPlacesData()) {
                            circle.setPlaces(oldCircle.getPlaces());
                        } else {
                            placesChanged = !circle.getPlaces().equals(oldCircle.getPlaces());
                        }
                    } else {
                        // A circle not stored before counts as having changed places exactly when
                        // it carries places data.
                        placesChanged = circle.hasPlacesData();
                    }

                    this.circleStore.commitChanges();
                    if (!circlePropsChanged && !familyChanged && !familyLocationChanged && !placesChanged) {
                        this.broadcastCircleNoChange(circle);
                        if (DensityUtils.isActiveCircle(this, circle)) {
                            this.broadcastActiveCircleNoChange();
                        }
                    } else {
                        Logger.info("UpdateService", "Updating Circle - Changed circleChanged " + circlePropsChanged + " familyChanged " + familyChanged + " familyLocChanged " + familyLocationChanged + " placesChanged " + placesChanged);
                        this.circleStore.saveCircle(circle);
                        // The location-only flag is true only when membership and member fields
                        // are unchanged but some member moved.
                        this.broadcastCircleUpdated(circle, !familyChanged && familyLocationChanged);
                        if (placesChanged) {
                            this.broadcastPlacesUpdated(circle);
                        }
                    }

                    // A circle still lacking places after the merge triggers a places fetch;
                    // placesCallback then attaches the result to the stored copy.
                    if (!circle.hasPlacesData()) {
                        getPlaces(this, circleId);
                    }

                    String userId = this.userSession.getUserId();
                    // Emergency contacts are synced when the store reports a negative index for
                    // this circle id.
                    if (this.circleStore.getCircleIndex(circleId) < 0) {
                        syncEmergencyContacts(this, userId, circleId);
                    }

                }
            }
        }
    }

    /**
     * The member is applied to each stored circle containing it and each such circle goes through
     * the full change detection; the member broadcast is sent once afterwards even if no circle
     * contained it.
     */
    private void handleMemberUpdate(FamilyMember member) {
        Circles circles = this.circleStore.getCircles();

        for (Circle circle : circles) {
            if (circle.hasFamilyMember(member.getId())) {
                circle.addOrUpdateFamilyMember(member);
                this.handleUpdatedCircle(circle);
            }
        }

        this.broadcastMemberUpdated(member);
    }

    /**
     * The list broadcast is sent only when a circle was actually removed; an empty store then
     * triggers a fresh fetch of all circles.
     */
    private void handleRemovedCircle(String circleId) {
        if (this.circleStore.removeCircle(circleId)) {
            this.broadcastCirclesUpdated(this.circleStore.getCircles());
        }

        if (!this.circleStore.hasCircles()) {
            sendGetAllCircles(this);
        }

    }

    /**
     * Also records the fetch outcome in the store. Every queued receiver gets 1 for success or 2
     * for failure, and the list is cleared only on success, so a receiver that saw a failure is
     * notified again by the next attempt.
     */
    private void notifyReceivers(ArrayList<ResultReceiver> receivers, boolean success) {
        if (success) {
            this.circleStore.markFetchSucceeded();
        } else {
            this.circleStore.markFetchFailed();
        }

        for (ResultReceiver receiver : receivers) {
            receiver.send(success ? 1 : 2, null);
        }

        if (success) {
            receivers.clear();
        }

    }

    /**
     * False when there is no active circle, so fetches then never drive active-circle receivers or
     * polling.
     */
    private boolean isActiveCircle(String circleId) {
        String activeCircleId = this.circleStore.getActiveCircleId();
        return activeCircleId != null && activeCircleId.equals(circleId);
    }

    /**
     * Returns 5000 ms for the first three calls after a bind, then 45000 ms while MQTT delivers
     * live locations or 15000 ms otherwise.
     */
    private int nextCirclePollInterval() {
        int srtTime = 45000;
        if (this.circleUpdateAttempts < 3) {
            srtTime = 5000;
            ++this.circleUpdateAttempts;
        } else if (this.isMqttActive()) {
            Logger.debug("UpdateService", "Using slow poll interval for Circle Update since MQTT location updates are active");
        } else {
            srtTime = 15000;
        }

        return srtTime;
    }

    /**
     * Cancelling first leaves one pending alarm per action, since every alarm here uses request
     * code 0 and matching ignores extras. RTC alarms use wall-clock time and do not wake the
     * device.
     */
    private void scheduleExactAlarm(Intent intent, long updateDelay) {
        PendingIntent locationUpdatePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        this.alarmManager.cancel(locationUpdatePendingIntent);
        // setExact exists from API 19; the SDK 23 threshold is the one this code uses.
        if (Build.VERSION.SDK_INT >= 23) {
            this.alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + updateDelay, locationUpdatePendingIntent);
        } else {
            this.alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + updateDelay, locationUpdatePendingIntent);
        }

    }

    /**
     * The circle id and polling rate travel in the alarm intent, so each firing re-arms with the
     * same rate.
     */
    private static Intent createLocationUpdateIntent(Context context, String circleId, long pollingRate) {
        Intent updateLocationIntent = new Intent(context, UpdateService.class);
        updateLocationIntent.setAction(context.getPackageName() + ".UpdateService.ACTION_SCHEDULE_LOCATION_UPDATE_TASK");
        updateLocationIntent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        updateLocationIntent.putExtra("EXTRA_POLLING_RATE", pollingRate);
        return updateLocationIntent;
    }

    /**
     * Every call fetches member history since lastLocationUpdateTime, then re-arms itself through
     * an alarm that returns to onStartCommand. After 20 alarms the chain is cancelled. Example: at
     * the 3000 ms rate from RealTimeRequestTask, 20 re-arms cover about 60 s of polling per
     * foreground session.
     */
    private void scheduleLocationUpdate(String circleId, long pollingRate) {
        (new UpdateService.MembersHistoryTask()).execute(new String[]{circleId});
        Intent updateLocationIntent = createLocationUpdateIntent(this, circleId, pollingRate);
        if (this.locationUpdateCount < 20) {
            ++this.locationUpdateCount;
            this.scheduleExactAlarm(updateLocationIntent, pollingRate);
        } else {
            PendingIntent locationUpdatePendingIntent = PendingIntent.getService(this, 0, updateLocationIntent, PendingIntent.FLAG_ONE_SHOT);
            this.alarmManager.cancel(locationUpdatePendingIntent);
        }

    }

    private Intent createSmartRealTimeIntent() {
        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction(this.getPackageName() + ".UpdateService.ACTION_REQUEST_SMART_REAL_TIME");
        return intent;
    }

    /**
     * Same action, request code 0 and flag as the alarm set by startSrtRequestTimer, so this
     * PendingIntent matches it for cancellation.
     */
    private PendingIntent createSmartRealTimePendingIntent() {
        return PendingIntent.getService(this, 0, this.createSmartRealTimeIntent(), PendingIntent.FLAG_ONE_SHOT);
    }

    private void cancelSrtRequestTimer() {
        Logger.info("UpdateService", "Canceling SRT request timer as no longer in foreground or circleID is empty or foreground SRT session time reached");
        PendingIntent srtRequestPendingIntent = this.createSmartRealTimePendingIntent();
        this.alarmManager.cancel(srtRequestPendingIntent);
        // The PendingIntent itself is cancelled too, so a copy already handed to AlarmManager can
        // no longer be sent.
        srtRequestPendingIntent.cancel();
    }

    private void startSrtRequestTimer() {
        Logger.info("UpdateService", "Starting SRT request timer as UI is in foreground");
        long requestInterval = 20000L;
        Intent srtRequestIntent = this.createSmartRealTimeIntent();
        this.scheduleExactAlarm(srtRequestIntent, requestInterval);
    }

    private boolean isForegroundTimeLimitReached() {
        // 300000 ms is five minutes; a foregroundStartTime of 0 makes the limit count as reached
        // at once.
        long foregroundTimeLimit = 300000L;
        return System.currentTimeMillis() >= this.foregroundStartTime + foregroundTimeLimit;
    }

    /**
     * Runs the request synchronously, so it must be called off the main thread, as the AsyncTasks
     * here do. An IOException is reported and, like a non-2xx reply, yields false.
     */
    private boolean requestSmartRealTime(String circleId) {
        Response<Void> response = null;

        try {
            response = Life360Platform.getInterface(this).postStartSmartRealTime(circleId).execute();
        } catch (IOException e) {
            ErrorReporter.report(e);
        }

        return response != null && response.isSuccessful();
    }

    /**
     * Groups the history entries per user with DensityUtils.parseMapMarkers and uses the first
     * entry of each group. The signed-in user's own entry and members without a stored location
     * are skipped. A bad entry is reported and the loop continues.
     */
    private void updateMapMarkers(JSONArray locations, String circleId) {
        HashMap<String, JSONArray> liveUsers = DensityUtils.parseMapMarkers(locations);
        boolean hasChanged = false;
        Circle circle = CircleManager.getInstance(this).getCircle(circleId);
        if (circle == null) {
            Logger.info("UpdateService", "updateMapMarkers: getCircle(...) returned null");
        } else {
            for (Map.Entry<String, JSONArray> entry : liveUsers.entrySet()) {
                JSONArray data = entry.getValue();

                try {
                    JSONObject currentUserData = data.getJSONObject(0);
                    String userId = currentUserData.getString("userId");
                    FamilyMember mapMember = circle.getFamilyMember(userId);
                    String myUserId = SessionManager.getInstance(this).getUserId();
                    if (mapMember != null && mapMember.location != null && !TextUtils.isEmpty(myUserId) && !myUserId.equals(userId)) {
                        MapLocation myLocation = mapMember.location;
                        double lat = Double.parseDouble(currentUserData.getString("latitude"));
                        double lon = Double.parseDouble(currentUserData.getString("longitude"));
                        long endTimestamp = DensityUtils.parseTimestamp(currentUserData.getString("endTimestamp"));
                        // Exact double comparison: only a changed position replaces the member's
                        // location, so repeated identical coordinates cause no save or broadcast.
                        if (lat != myLocation.latitude || lon != myLocation.longitude) {
                            // The whole entry is mapped by Gson into a MapLocation; a positive
                            // endTimestamp in seconds then replaces its timestamp in milliseconds,
                            // for example 90 becomes 90000.
                            MapLocation newLocation = Life360Platform.getGson().fromJson(String.valueOf(currentUserData), MapLocation.class);
                            if (endTimestamp > 0L) {
                                newLocation.setTimestamp(endTimestamp * 1000L);
                            }

                            mapMember.location = newLocation;
                            mapMember.circleId = circleId;
                            circle.updateFamilyMember(mapMember);
                            hasChanged = true;
                            ApiProvider.getInstance(this).saveMember(mapMember);
                        }
                    }
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                }
            }

            // One save and one location-only broadcast cover all members changed in this batch.
            if (hasChanged) {
                Logger.info("UpdateService", "Updating circles through SRT");
                this.circleStore.saveCircle(circle);
                this.broadcastCircleUpdated(circle, true);
            }
        }
    }

    /**
     * Creates the client and its event subscription only once per client object, but each call
     * makes a fresh metrics object and starts a new connect.
     */
    private void connectMqtt(Bundle extras) {
        Logger.info("UpdateService", "mqttConnect()");
        if (!MqttPermissions.isPermitted(this, 1)) {
            Logger.debug("UpdateService", "MQTT connection not allowed, ignoring MQTT connect request");
        } else {
            if (this.mqttClient == null) {
                this.mqttClient = MqttPermissions.createClient(this, extras);
                Logger.debug("UpdateService", "New MQTT client created: " + this.mqttClient.toString());
                // This subscription stays attached to the client object for as long as that object
                // is kept, including across disconnects while signed in.
                this.mqttClient.events().subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        this.onMqttEvent((MqttEvent) event);
                    }

                    private void onMqttEvent(MqttEvent event) throws Exception {
                        // Clearing the topic and last update time makes isMqttActive false, so the
                        // HTTP fallback and location polling can take over.
                        if (event.getType() == MqttEvent.EventType.CONNECTION_LOST || event.getType() == MqttEvent.EventType.CONNECT_FAILED) {
                            Logger.debug("UpdateService", "MQTT connection lost");
                            UpdateService.this.mqttMetrics.onDisconnected();
                            UpdateService.this.mqttMetrics.onConnectFailure();
                            UpdateService.this.subscribedTopic = null;
                            UpdateService.this.lastMqttUpdateTime = 0L;
                            UpdateService.this.fallbackToHttpPolling();
                            UpdateService.this.reportMqttEvent("mqtt-connect-error");
                            if (event.getError() != null) {
                                EventTracker.track(UpdateService.this, "mqtt-connect-error", new String[]{"app-state", ActivityTracker.isInForeground() ? "foreground" : "background", "mqtt-error", event.getError().toString()});
                            }
                        } else if (event.getType() == MqttEvent.EventType.RECONNECTED) {
                            Logger.debug("UpdateService", "MQTT reconnected");
                            UpdateService.this.mqttMetrics.onConnected();
                            UpdateService.this.reportMqttEvent("mqtt-connect");
                            // When reconnects come in quick succession the mqttDisconnectOnCycle
                            // feature chooses between dropping the connection and subscribing
                            // again as usual.
                            if (UpdateService.this.isReconnectCycle()) {
                                UpdateService.this.reportMqttEvent("mqtt-reconnect-cycle");
                                if (Features.isEnabledForActiveCircle(UpdateService.this, "mqttDisconnectOnCycle")) {
                                    Logger.info("UpdateService", "Reconnect cycle detected, disconnecting...");
                                    UpdateService.this.disconnectMqtt();
                                } else {
                                    UpdateService.this.subscribeToCircleLocationUpdates();
                                }
                            } else {
                                UpdateService.this.subscribeToCircleLocationUpdates();
                            }
                        }

                        // DISCONNECTING is reported as CONNECTED; any type not listed, including
                        // CONNECTION_LOST and CONNECT_FAILED, emits DISCONNECTED and resets the
                        // last update time.
                        switch (event.getType()) {
                            case DISCONNECTING:
                            case CONNECTED:
                            case RECONNECTED:
                                UpdateService.this.stateSubject.onNext(UpdateService.MqttState.CONNECTED);
                                break;
                            case SUBSCRIBED:
                                UpdateService.this.stateSubject.onNext(UpdateService.MqttState.SUBSCRIBED);
                                break;
                            default:
                                UpdateService.this.stateSubject.onNext(UpdateService.MqttState.DISCONNECTED);
                                UpdateService.this.lastMqttUpdateTime = 0L;
                        }

                    }
                });
            }

            // Replaces any earlier metrics object, so counts begin again with each connect.
            this.mqttMetrics = new MqttMetricsImpl();
            this.mqttMetrics.start();
            this.mqttClient.connect().subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(Object connectResult) {
                    // The client field can be cleared by closeMqttClient while the connect is
                    // pending; that case is treated as a connect failure.
                    if (UpdateService.this.mqttClient != null) {
                        Logger.debug("UpdateService", "MQTT connected");
                        UpdateService.this.mqttClient.markConnected();
                        UpdateService.this.mqttMetrics.onConnected();
                        UpdateService.this.reportMqttEvent("mqtt-connect");
                        UpdateService.this.subscribeToCircleLocationUpdates();
                    } else {
                        Logger.warn("UpdateService", "MQTT client null after connect");
                        UpdateService.this.mqttMetrics.onConnectFailure();
                        UpdateService.this.reportMqttEvent("mqtt-connect-error");
                        UpdateService.this.fallbackToHttpPolling();
                    }

                }

                @Override
                public void onError(Throwable e) {
                    Logger.info("UpdateService", "MQTT connect failed", e);
                    UpdateService.this.mqttMetrics.onConnectFailure();
                    UpdateService.this.reportMqttEvent("mqtt-connect-error");
                    UpdateService.this.fallbackToHttpPolling();
                }

                @Override
                public void onComplete() {
                    Logger.info("UpdateService", "connect onCompleted");
                }
            });
        }
    }

    /**
     * On success the client is closed or kept per closeMqttClient and the service stops once no
     * start ids remain; on error only closeMqttClient runs. A null client makes this a no-op.
     */
    private void disconnectMqtt() {
        Logger.info("UpdateService", "mqttDisconnect()");
        if (this.mqttClient != null) {
            this.mqttClient.disconnect().subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(Object connectResult) {
                    Logger.debug("UpdateService", "MQTT disconnected");
                    UpdateService.this.reportMqttEvent("mqtt-disconnect");
                    UpdateService.this.mqttMetrics.onDisconnected();
                    UpdateService.this.closeMqttClient();
                    if (!UpdateService.this.hasPendingStartIds()) {
                        Logger.debug("UpdateService", "Stopping after disconnect");
                        UpdateService.this.stopSelf();
                    }

                }

                @Override
                public void onError(Throwable e) {
                    Logger.info("UpdateService", "MQTT disconnect failed", e);
                    UpdateService.this.closeMqttClient();
                }

                @Override
                public void onComplete() {
                    Logger.info("UpdateService", "disconnect onCompleted");
                }
            });
        }

    }

    /**
     * Listening always stops, but the client is closed and dropped only when the user is signed
     * out. A signed-in user keeps the same client, whose event subscription is reused by the next
     * connectMqtt.
     */
    private void closeMqttClient() {
        if (this.mqttClient != null) {
            this.mqttClient.stopListening();
            if (!User.isAuthenticated(this)) {
                try {
                    this.mqttClient.close();
                } catch (Exception e) {
                    Logger.info("UpdateService", "Failed to close MQTT client", e);
                }

                this.mqttClient = null;
            }
        }

    }

    /**
     * Needs a connected client. The topic comes from MqttPermissions.resolveCircleId and also
     * becomes subscribedTopic, which handleCircleSwitch compares against the active circle.
     */
    private void subscribeToCircleLocationUpdates() {
        Logger.info("UpdateService", "subscribeToCircleLocationUpdates()");
        if (!MqttPermissions.isPermitted(this, 2)) {
            Logger.info("UpdateService", "MQTT subscription not permitted");
        } else {
            final String topic = MqttPermissions.resolveCircleId(this, null);
            if (topic == null) {
                Logger.info("UpdateService", "No active circle to subscribe to, cancelling subscription request");
            } else {
                this.mqttMetrics.onSubscribing();
                // With isPermitted 3, an active circle and smartRealTime on, a smart-real-time
                // request and its 20 s timer start alongside the subscription.
                if (MqttPermissions.isPermitted(this, 3) && !TextUtils.isEmpty(this.circleStore.getActiveCircleId()) && Features.isEnabled(this, "smartRealTime", this.circleStore.getActiveCircleId())) {
                    (new RealTimeRequestTask()).execute(new String[]{this.circleStore.getActiveCircleId()});
                    this.startSrtRequestTimer();
                }

                this.mqttClient.subscribeTopic(topic).subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object subscriptionResult) {
                        Logger.debug("UpdateService", "MQTT subscribed to topic:" + topic);
                        UpdateService.this.reportMqttEvent("mqtt-subscribe");
                        UpdateService.this.subscribedTopic = topic;
                        // Resetting the last update time means isMqttActive stays false until the
                        // first fresh location arrives on the new topic.
                        UpdateService.this.lastMqttUpdateTime = 0L;
                        // The old message subscription is disposed before the new one is stored,
                        // so a resubscribe does not handle each message twice.
                        if (UpdateService.this.topicSubscription != null && !UpdateService.this.topicSubscription.isDisposed()) {
                            UpdateService.this.topicSubscription.dispose();
                        }

                        // Only topics accepted by MqttPermissions.isAllowedTopic reach the
                        // handler.
                        UpdateService.this.topicSubscription = UpdateService.this.mqttClient.messages().filter(new Predicate<Object>() {
                            private boolean isTopicAllowed(MqttMessage message) throws Exception {
                                return MqttPermissions.isAllowedTopic(message.getTopic());
                            }

                            @Override
                            public boolean test(Object message) throws Exception {
                                return this.isTopicAllowed((MqttMessage) message);
                            }
                        }).subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object message) throws Exception {
                                this.onMessage((MqttMessage) message);
                            }

                            private void onMessage(MqttMessage message) throws Exception {
                                // Import permission is checked again for every message, so a
                                // permission change takes effect without resubscribing.
                                if (!MqttPermissions.isPermitted(UpdateService.this, 3)) {
                                    Logger.info("UpdateService", "MQTT import not permitted");
                                } else if (message.getError() != null) {
                                    Logger.info("UpdateService", "Malformed MQTT message", message.getError());
                                } else {
                                    String payload = new String(message.getPayload());
                                    Logger.debug("UpdateService", "Message arrived with topic:\n" + message.getTopic() + "\nmessage:" + payload);
                                    UpdateService.this.handleMqttMessage(payload, message.getTopic());
                                }

                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.info("UpdateService", "MQTT subscribe failed", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.info("UpdateService", "subscribeToTopic onCompleted");
                    }
                });
            }

        }
    }

    /**
     * disconnectAfter asks for a disconnect once the unsubscribe has finished, whether it
     * succeeded or failed.
     */
    private void unsubscribeFromCircleLocationUpdates(final boolean disconnectAfter) {
        Logger.info("UpdateService", "unsubscribeFromCircleLocationUpdates()");
        if (this.subscribedTopic == null) {
            Logger.debug("UpdateService", "No active circle MQTT subscription topic, ignoring unsubscribe request.");
        } else {
            final String topic = this.subscribedTopic;
            // The topic is cleared before the async call, so isMqttActive turns false at once and
            // a later subscribe is not skipped.
            this.subscribedTopic = null;
            if (topic != null) {
                Logger.debug("UpdateService", "Unsubscribing from topic: " + topic);

                try {
                    // Errors thrown while starting the unsubscribe are logged and no disconnect
                    // follows.
                    this.mqttClient.unsubscribeTopic(topic).subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Object result) {
                            Logger.info("UpdateService", "MQTT unsubscribed from topic: " + topic);
                            UpdateService.this.reportMqttEvent("mqtt-unsubscribe");
                            if (UpdateService.this.topicSubscription != null && !UpdateService.this.topicSubscription.isDisposed()) {
                                UpdateService.this.topicSubscription.dispose();
                            }

                            if (disconnectAfter) {
                                UpdateService.this.disconnectMqtt();
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.info("UpdateService", "Error unsubscribing from topic: " + topic, e);
                            if (disconnectAfter) {
                                UpdateService.this.disconnectMqtt();
                            }

                        }

                        @Override
                        public void onComplete() {
                            Logger.info("UpdateService", "unsubscribeFromTopic onCompleted");
                        }
                    });
                } catch (Exception e) {
                    Logger.info("UpdateService", "Error unsubscribing from topic: " + topic, e);
                }

            }
        }
    }

    /**
     * Only in the foreground with isPermitted 3; it then starts the HTTP smart-real-time session
     * in place of MQTT delivery.
     */
    private void fallbackToHttpPolling() {
        if (this.foreground && MqttPermissions.isPermitted(this, 3)) {
            Logger.info("UpdateService", "MQTT not connected; falling back to HTTP polling for SRT");
            this.mqttMetrics.onFallbackToHttp();
            this.startSrtForegroundSession();
        }

    }

    /**
     * All five conditions must hold. Example: connected and subscribed but no fresh location yet
     * (lastMqttUpdateTime 0) gives false, so HTTP location polling continues until the first
     * message.
     */
    private boolean isMqttActive() {
        return MqttPermissions.isPermitted(this, 3) && this.mqttClient != null && this.mqttClient.isConnected() && this.subscribedTopic != null && this.lastMqttUpdateTime > 0L;
    }

    /**
     * Accepts a message only with member id, circle id, location and a non-zero timestamp. Unknown
     * circles and members are ignored, and a location older than the stored one is dropped.
     * Example: stored 5000, incoming 3000 drops it and reports (5000 - 3000) / 1000 = 2 as
     * staleness.
     */
    private void handleMqttMessage(String message, String topic) {
        FamilyMember newMember;
        try {
            newMember = MqttPermissions.parseMemberMessage(message, topic);
        } catch (Exception e) {
            Logger.warn("UpdateService", "Invalid JSON: " + message);
            return;
        }

        if (newMember != null && !TextUtils.isEmpty(newMember.id) && !TextUtils.isEmpty(newMember.circleId) && newMember.location != null && newMember.location.timestamp != 0L) {
            this.reportMqttEvent("mqtt-import");
            this.mqttMetrics.onMessageReceived();
            Circle circle = this.circleStore.getCircle(newMember.circleId);
            if (circle == null) {
                return;
            }

            FamilyMember oldMember = circle.getFamilyMember(newMember.id);
            Circle activeCircle;
            if (oldMember != null) {
                if (oldMember.location != null && oldMember.location.timestamp > newMember.location.timestamp) {
                    Logger.debug("UpdateService", "MQTT location timestamp older than last location, ignoring");
                    this.mqttMetrics.onStaleLocationDropped((oldMember.location.timestamp - newMember.location.timestamp) / 1000);
                    return;
                }

                if (this.lastMqttUpdateTime == 0L) {
                    Logger.debug("UpdateService", "First fresh location update from MQTT, changing state to SUBSCRIBED_RECEIVED");
                    this.stateSubject.onNext(UpdateService.MqttState.SUBSCRIBED_RECEIVED);
                }

                // Storing the message timestamp makes lastMqttUpdateTime non-zero, which can
                // switch isMqttActive to true and stop HTTP location polling.
                this.lastMqttUpdateTime = newMember.location.timestamp;
                oldMember.location = newMember.location;
                circle.updateFamilyMember(oldMember);
                this.circleStore.saveCircle(circle);
                ApiProvider.getInstance(this).saveMember(oldMember);
                Logger.info("UpdateService", "Updated location for member: " + oldMember.getFirstName());
                activeCircle = this.circleStore.getActiveCircle();
                // The marker is updated when the member's circle is the active one or the member
                // also belongs to the active circle.
                if (activeCircle != null && (newMember.circleId.equals(activeCircle.getId()) || activeCircle.hasFamilyMember(newMember.id))) {
                    DensityUtils.updateMapMarker(this, oldMember, ColorResolver.resolve(this, R.color.location_update_pulse));
                } else {
                    Logger.info("UpdateService", "Not updating map marker since updated member (" + oldMember.getFirstName() + ") is not in active circle");
                }
            }
        } else {
            Logger.warn("UpdateService", "Missing data, cannot update member location");
        }

    }

    /**
     * With a connected client, resubscribes when the subscribed topic differs from the circle
     * resolved for the new active circle. A null resolved circle only unsubscribes, and also
     * disconnects when isPermitted 1 is false. Without a connection, connects again if permitted.
     */
    private void handleCircleSwitch() {
        if (this.mqttClient != null && this.mqttClient.isConnected()) {
            String activeCircleId = null;
            if (MqttPermissions.isPermitted(this, 2)) {
                activeCircleId = MqttPermissions.resolveCircleId(this, null);
            }

            if (!TextUtils.equals(this.subscribedTopic, activeCircleId)) {
                if (activeCircleId == null) {
                    this.unsubscribeFromCircleLocationUpdates(!MqttPermissions.isPermitted(this, 1));
                } else {
                    if (this.subscribedTopic != null) {
                        this.unsubscribeFromCircleLocationUpdates(false);
                    }

                    this.subscribeToCircleLocationUpdates();
                }
            }
        } else if (MqttPermissions.isPermitted(this, 1)) {
            Logger.info("UpdateService", "Reconnecting MQTT on circle switch");
            this.connectMqtt(null);
        }

    }

    private void reportMqttEvent(String eventName) {
        EventTracker.track(this, eventName, new String[]{"app-state", ActivityTracker.isInForeground() ? "foreground" : "background"});
    }

    /**
     * Emissions come from the thread that delivered the MQTT event; ServiceStateConnection moves
     * them to the main thread.
     */
    public Observable<MqttState> getStateStream() {
        return this.stateSubject;
    }

    /**
     * SystemClock.elapsedRealtime of the previous RECONNECTED event; starting at 0 makes the first
     * delta the device uptime, normally far above the window.
     */
    private long lastReconnectTime = 0;

    // Two reconnects closer together than the window count as a reconnect cycle.
    private boolean isReconnectCycle() {
        // elapsedRealtime is not affected by wall-clock changes, so the delta cannot turn negative
        // from a clock adjustment.
        long current = SystemClock.elapsedRealtime();

        long delta = current - lastReconnectTime;
        Logger.info("UpdateService", "Reconnect delta: " + delta);

        lastReconnectTime = current;

        // Example: reconnects at 10000 and 12500 ms give a delta of 2500 ms, under the 3000 ms
        // window, so the second counts as a cycle.
        return delta < reconnectWindowMs;
    }

    /**
     * SUBSCRIBED_RECEIVED follows SUBSCRIBED once the first fresh location has been applied.
     */
    public enum MqttState {
        DISCONNECTED,
        CONNECTED,
        SUBSCRIBED,
        SUBSCRIBED_RECEIVED
    }

    /**
     * Fetches member location history off the main thread and applies it to markers on the main
     * thread. circleId is set in the background step and read in onPostExecute; AsyncTask makes
     * that write visible there.
     */
    private class MembersHistoryTask extends AsyncTask<String, Void, JSONArray> {
        String circleId;

        @Override
        protected JSONArray doInBackground(String... params) {
            return this.fetchMembersHistory(params);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            this.onHistoryLoaded(result);
        }

        protected JSONArray fetchMembersHistory(String... params) {
            JSONArray locations = null;
            // Without a circle id or a signed-in user no request is made and the result stays
            // null, so nothing is applied.
            if (params != null && params.length != 0 && User.isAuthenticated(UpdateService.this) && !TextUtils.isEmpty(params[0])) {
                this.circleId = params[0];

                try {
                    // lastLocationUpdateTime is in seconds and was set just before this task was
                    // started.
                    Response<ResponseBody> responseBody = Life360Platform.getInterface(UpdateService.this).getMembersHistory(this.circleId, lastLocationUpdateTime).execute();
                    String response;
                    if (responseBody.isSuccessful()) {
                        response = responseBody.body().string();
                        JSONObject historyJson = new JSONObject(response);
                        locations = historyJson.getJSONArray("locations");
                    } else {
                        response = responseBody.errorBody().string();
                        Logger.warn("UpdateService", "Members History: call failed " + response);
                    }
                } catch (IOException | JSONException e) {
                    ErrorReporter.report(e);
                }
            }

            return locations;
        }

        protected void onHistoryLoaded(JSONArray locations) {
            if (locations != null) {
                updateMapMarkers(locations, this.circleId);
            }
        }
    }

    /**
     * Used by same-process clients to watch MQTT states: on connection it subscribes the given
     * observer to the service's state stream, delivered on the main thread.
     */
    public static class ServiceStateConnection implements ServiceConnection {
        private Observer<UpdateService.MqttState> stateObserver;
        private SerializedObserver<UpdateService.MqttState> stateSubscription;

        public ServiceStateConnection(Observer<UpdateService.MqttState> stateObserver) {
            this.stateObserver = stateObserver;
            this.stateSubscription = new SerializedObserver<>(this.stateObserver);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the LocalBinder from onBind, which only a client in this process
            // receives.
            if (this.stateObserver != null) {
                ((UpdateService.LocalBinder) service).getService().getStateStream().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this.stateObserver);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (this.stateSubscription != null && !this.stateSubscription.isDisposed()) {
                this.stateSubscription.dispose();
            }

        }
    }

    /**
     * Asks the server for smart real time; on success, and only while MQTT is not delivering
     * locations, starts location polling every 3000 ms through onStartCommand.
     */
    private class RealTimeRequestTask extends AsyncTask<String, Void, Boolean> {
        String circleId;

        @Override
        protected Boolean doInBackground(String... param) {
            return this.requestRealTimeUpdate(param);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onRequestComplete(result);
        }

        protected Boolean requestRealTimeUpdate(String... params) {
            // null stands for "no circle id given" and is treated like a failure in
            // onRequestComplete.
            Boolean result = null;
            if (params != null && params.length != 0) {
                this.circleId = params[0];
                result = UpdateService.this.requestSmartRealTime(this.circleId);
            }

            return result;
        }

        protected void onRequestComplete(Boolean success) {
            if (success != null && success && !UpdateService.this.isMqttActive()) {
                Intent intent = createLocationUpdateIntent(UpdateService.this, this.circleId, 3000L);
                UpdateService.this.startService(intent);
            }

        }
    }

    /**
     * Sends one smart-real-time request per timer tick; its result is not used, since the timer in
     * onStartCommand re-arms on its own. A circle id must be passed as the first parameter.
     */
    private class SmartRealTimeRequestTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... param) {
            return this.requestSrt(param);
        }

        protected Boolean requestSrt(String... params) {
            Logger.info("UpdateService", "Requesting SRT from platform");
            return UpdateService.this.requestSmartRealTime(params[0]);
        }
    }

    /**
     * Gives same-process clients a direct reference to the running service, used to reach its
     * state stream.
     */
    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }
}
