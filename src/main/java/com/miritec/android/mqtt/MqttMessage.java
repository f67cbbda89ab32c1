/*
 * Holds a topic, its raw payload and an optional error.
 */
package com.miritec.android.mqtt;

/**
 * A message that arrived on a topic; a message that could not be read carries its error instead.
 */
public class MqttMessage {
    private final String topic;
    private final byte[] payload;
    private final Throwable error;

    public MqttMessage(String topic, byte[] payload, Throwable error) {
        this.topic = topic;
        // The array is stored as given and returned as is, not copied. MqttClient always passes a
        // null error.
        this.payload = payload;
        this.error = error;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Throwable getError() {
        return error;
    }
}
