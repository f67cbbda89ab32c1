// Stand-in for PubNub 3.x (not served by any registry): an error handed to errorCallback.
package com.pubnub.api;

public class PubnubError {
    public final int errorCode;
    private final String message;

    public PubnubError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorString() {
        return message;
    }

    @Override
    public String toString() {
        return "PubnubError " + errorCode + " : " + message;
    }
}
