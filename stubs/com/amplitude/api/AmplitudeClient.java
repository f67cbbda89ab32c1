// Stand-in for Amplitude analytics (not served by any registry). A plain stand-in: events go
// nowhere.
package com.amplitude.api;

import org.json.JSONObject;

public class AmplitudeClient {
    AmplitudeClient() {
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
    }
}
