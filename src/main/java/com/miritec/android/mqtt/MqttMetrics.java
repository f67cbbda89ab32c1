/*
 * Callbacks for one MQTT session, for metrics: start and stop bracket the session, and each on
 * method reports one event between them.
 */
package com.miritec.android.mqtt;

/**
 * What happens to one MQTT session, for metrics.
 */
public interface MqttMetrics {
    void start();

    void stop();

    void onConnected();

    void onConnectFailure();

    void onDisconnected();

    void onSubscribing();

    void onMessageReceived();

    /** A location older than the one held arrived; ageSeconds is how much older. */
    void onStaleLocationDropped(long ageSeconds);

    void onFallbackToHttp();
}
