// Stand-in for PubNub 3.x (not served by any registry): a rejected call.
package com.pubnub.api;

public class PubnubException extends Exception {
    public PubnubException(String message) {
        super(message);
    }
}
