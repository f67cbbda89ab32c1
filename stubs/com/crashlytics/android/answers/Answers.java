// Stand-in for Crashlytics Answers (not served by any registry). A plain stand-in: events go
// nowhere.
package com.crashlytics.android.answers;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the event, which Answers would record.
     */
    public void logCustom(CustomEvent event) {
    }
}
