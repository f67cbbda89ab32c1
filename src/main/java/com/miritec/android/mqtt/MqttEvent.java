/*
 * Value object naming one connection change, with its cause when one was given.
 */
package com.miritec.android.mqtt;

/**
 * A change of the MQTT connection, with the error that caused it if any.
 */
public class MqttEvent {

    /**
     * MqttClient emits all of these. DISCONNECTING comes before the disconnect starts, and
     * CONNECT_FAILED and CONNECTION_LOST carry the error.
     */
    public enum EventType {
        CONNECTED,
        CONNECT_FAILED,
        CONNECTION_LOST,
        RECONNECTED,
        SUBSCRIBED,
        DISCONNECTING,
        DISCONNECTED
    }

    private final EventType type;
    private final Throwable error;

    public MqttEvent(EventType type, Throwable error) {
        this.type = type;
        this.error = error;
    }

    public EventType getType() {
        return type;
    }

    public Throwable getError() {
        return error;
    }
}
