// Stand-in for the Amplitude analytics SDK (not served by any registry). A plain stand-in: events
// and user properties go nowhere.
package com.amplitude.api;

import org.json.JSONObject;

public final class Amplitude {
    private static final Amplitude INSTANCE = new Amplitude();

    private Amplitude() {
    }

    public static Amplitude getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here, while Amplitude's SDK queues and uploads events.
     */
    public void logEvent(String eventType, JSONObject eventProperties) {
    }

    public void setUserProperties(JSONObject userProperties) {
    }
}
