// Stand-in for PubNub 3.x (not served by any registry): the callbacks of every Pubnub call; each
// does nothing unless overridden.
package com.pubnub.api;

public abstract class Callback {
    public void successCallback(String channel, Object message) {
    }

    public void connectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }
}
