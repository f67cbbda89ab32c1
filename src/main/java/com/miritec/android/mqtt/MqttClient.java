/*
 * Wraps a Paho async client so that each MQTT operation is a cold Observable, and the client's
 * callbacks feed two subjects: one of connection events and one of messages. action() turns a Paho
 * listener into a single-item stream and also publishes the matching event. A first connect does
 * not set the connected flag, so the caller must call markConnected after connect succeeds;
 * reconnects, losses and disconnect update the flag themselves. stopListening mutes both subjects
 * until the next connect.
 */
package com.miritec.android.mqtt;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.subjects.PublishSubject;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The live-location MQTT connection: connect, subscribe to a circle's topic, and the messages and
 * connection events as streams. Each operation is an Observable that emits once when it is done.
 */
public class MqttClient {
    private final MqttAsyncClient client;
    private final MqttConnectOptions options;
    /**
     * A subject hands each item only to observers subscribed at that moment; nothing is replayed.
     */
    private final PublishSubject<MqttEvent> events = PublishSubject.create();
    private final PublishSubject<MqttMessage> messages = PublishSubject.create();
    private boolean connected;
    /**
     * Starts true, is cleared by stopListening and set again by connect, and gates both subjects.
     */
    private boolean listening = true;

    public MqttClient(String brokerUrl, String clientId, String userName, String password) throws MqttException {
        client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
        options = new MqttConnectOptions();
        // Paho reconnects by itself after a loss, and connectComplete reports it. With a clean
        // session the broker keeps no subscriptions, so topics must be subscribed again after each
        // new session.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setUserName(userName);
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Only reconnects are handled here. The first connect is reported through the
                // CONNECTED event of connect() and leaves connected false.
                if (reconnect) {
                    connected = true;
                    emit(new MqttEvent(MqttEvent.EventType.RECONNECTED, null));
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                connected = false;
                emit(new MqttEvent(MqttEvent.EventType.CONNECTION_LOST, cause));
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                if (listening) {
                    // Wraps the topic and raw payload with no error. Messages that arrive while
                    // not listening are dropped, not queued.
                    messages.onNext(new MqttMessage(topic, message.getPayload(), null));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    private void emit(MqttEvent event) {
        if (listening) {
            events.onNext(event);
        }
    }

    public Observable<MqttEvent> events() {
        return events;
    }

    public Observable<MqttMessage> messages() {
        return messages;
    }

    public boolean isConnected() {
        // This class's flag and Paho's own state must agree, e.g. this is false as soon as
        // disconnect() is called, even before Paho has finished.
        return connected && client.isConnected();
    }

    /** Records that the connection the caller was told about is up. */
    public void markConnected() {
        connected = true;
    }

    public Observable<Object> connect() {
        // Set at call time, before the returned Observable is subscribed and the connect actually
        // runs.
        listening = true;
        return action(new Action() {
            @Override
            public IMqttToken run(IMqttActionListener listener) throws MqttException {
                return client.connect(options, null, listener);
            }
        }, MqttEvent.EventType.CONNECTED, MqttEvent.EventType.CONNECT_FAILED);
    }

    public Observable<Object> disconnect() {
        // The event and the flag change happen when disconnect() is called, not when the returned
        // Observable runs. A failed disconnect emits no event.
        emit(new MqttEvent(MqttEvent.EventType.DISCONNECTING, null));
        connected = false;
        return action(new Action() {
            @Override
            public IMqttToken run(IMqttActionListener listener) throws MqttException {
                return client.disconnect(null, listener);
            }
        }, MqttEvent.EventType.DISCONNECTED, null);
    }

    public Observable<Object> subscribeTopic(final String topic) {
        return action(new Action() {
            @Override
            public IMqttToken run(IMqttActionListener listener) throws MqttException {
                // QoS 1: each message is delivered at least once.
                return client.subscribe(topic, 1, null, listener);
            }
        }, MqttEvent.EventType.SUBSCRIBED, null);
    }

    public Observable<Object> unsubscribeTopic(final String topic) {
        return action(new Action() {
            @Override
            public IMqttToken run(IMqttActionListener listener) throws MqttException {
                // Neither success nor failure emits an event.
                return client.unsubscribe(topic, null, listener);
            }
        }, null, null);
    }

    /** Stops passing on messages and events; the connection is kept for the next connect. */
    public void stopListening() {
        listening = false;
    }

    public void close() throws MqttException {
        client.close();
    }

    private interface Action {
        IMqttToken run(IMqttActionListener listener) throws MqttException;
    }

    private Observable<Object> action(final Action action, final MqttEvent.EventType onSuccess, final MqttEvent.EventType onFailure) {
        // The Observable is cold: the operation starts on each subscribe, so one never subscribed
        // does nothing and one subscribed twice runs twice. A MqttException thrown by run becomes
        // an error of the stream.
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                action.run(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        if (onSuccess != null) {
                            // The event goes out before the token, so event observers see the
                            // change first.
                            emit(new MqttEvent(onSuccess, null));
                        }
                        emitter.onNext(token);
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable error) {
                        if (onFailure != null) {
                            emit(new MqttEvent(onFailure, error));
                        }
                        // tryOnError drops the error when the observer has already disposed,
                        // instead of passing it to the global RxJava handler.
                        emitter.tryOnError(error);
                    }
                });
            }
        });
    }
}
