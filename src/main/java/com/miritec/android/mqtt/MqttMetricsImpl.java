/*
 * Counts each event of one MQTT session in its own field, and on stop sends all counts with the
 * session's length as one analytics event. start must come first, since it sets the time that stop
 * measures from. The counters are never reset, so reusing an instance adds to the earlier counts.
 */
package com.miritec.android.mqtt;

import android.os.SystemClock;

import com.miritec.android.shared.utils.Analytics;

/**
 * Counts one session's connects, failures and messages, and reports them when it stops.
 */
public class MqttMetricsImpl implements MqttMetrics {
    /**
     * Set by start from elapsedRealtime, which keeps counting in deep sleep and doesn't move when
     * the wall clock is changed.
     */
    private long startTime;
    private int connects;
    private int connectFailures;
    private int disconnects;
    private int subscribes;
    private int messages;
    private int staleLocations;
    private int httpFallbacks;

    @Override
    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void stop() {
        // The duration is in whole seconds, rounded down by integer division: 90500 ms gives 90.
        Analytics.track("mqtt-session", "duration", (SystemClock.elapsedRealtime() - startTime) / 1000,
                "connects", connects, "connect-failures", connectFailures, "disconnects", disconnects,
                "subscribes", subscribes, "messages", messages, "stale-locations", staleLocations,
                "http-fallbacks", httpFallbacks);
    }

    @Override
    public void onConnected() {
        connects++;
    }

    @Override
    public void onConnectFailure() {
        connectFailures++;
    }

    @Override
    public void onDisconnected() {
        disconnects++;
    }

    @Override
    public void onSubscribing() {
        subscribes++;
    }

    @Override
    public void onMessageReceived() {
        messages++;
    }

    @Override
    public void onStaleLocationDropped(long ageSeconds) {
        staleLocations++;
    }

    @Override
    public void onFallbackToHttp() {
        httpFallbacks++;
    }
}
