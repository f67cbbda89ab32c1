// Stand-in for Flurry analytics (not served by any registry). A plain stand-in: events go nowhere.
package com.flurry.android;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    /**
     * Empty, while Flurry records the event.
     */
    public static void logEvent(String eventId) {
    }
}
