/*
 * Turns each event into one log line: the event name, then name=value for each pair of properties,
 * prefixed with the user id when one is set. The many public entry points, from trackEvent and
 * logEvent to the user-property setters and sessions, all end in track and differ only in the name
 * and properties they pass. setDebugEnabled picks the log level and setUserId the prefix; both are
 * static and last for the process.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The app's metric events: a name with properties given as alternating name, value. Events go to
 * the log under the signed-in user's id; no analytics service is called.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Read on every event, so events logged before setUserId, or after it is set to null, carry no
     * prefix.
     */
    private static String userId;
    private static boolean debugEnabled;

    private Analytics() {
    }

    public enum Category {
        PREMIUM,
        LOCATION
    }

    /** What a member's status on the map says about them. */
    public enum MemberStatus {
        PLACE,
        ADDRESS,
        NO_ADDRESS,
        LOCATION_PAUSED,
        LOCATION_PERMISSIONS,
        LOST_CONNECTION,
        LOGGED_OUT,
        OUT_OF_BATTERY;

        public String getName() {
            // Lower case with hyphens: LOCATION_PAUSED gives "location-paused"; Locale.US keeps
            // the lowering the same whatever the device's language.
            return name().toLowerCase(Locale.US).replace('_', '-');
        }
    }

    /** Message types of the messages that check-ins and reactions send. */
    public enum MetricEvent {
        CHECKIN_CURRENT_LOCATION("checkin-current-location"),
        CHECKIN_PLACE("checkin-place"),
        REACTION_CHECKIN("reaction-checkin"),
        REACTION_PILLAR("reaction-pillar"),
        TEXT("text");

        private final String value;

        MetricEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Where a sign-up screen's data came from, as the registration events name it. */
    public enum AnalyticsSource {
        PHONE,
        PASSWORD,
        EMAIL,
        NAME,
        AVATAR;

        public String getValue() {
            return nameOf(this);
        }
    }

    public enum RegistrationType {
        SIGNUP;

        public String getValue() {
            return nameOf(this);
        }
    }

    /** The choices of the sign-in screens, as the registration events name them. */
    public enum Key {
        FORGOT_PASSWORD,
        CLAIM_PHONE,
        LOGIN_EMAIL,
        LOGIN_PHONE;

        public String getValue() {
            return nameOf(this);
        }
    }

    /**
     * Same rule as MemberStatus.getName: CLAIM_PHONE gives "claim-phone".
     */
    private static String nameOf(Enum<?> constant) {
        return constant.name().toLowerCase(Locale.US).replace('_', '-');
    }

    public static void track(String event, Object... properties) {
        StringBuilder line = new StringBuilder(event);
        // Properties are read two at a time, and an unpaired last one is left out: track("x", "a",
        // 1, "b") gives "x a=1".
        for (int i = 0; i + 1 < properties.length; i += 2) {
            line.append(' ').append(properties[i]).append('=').append(properties[i + 1]);
        }
        // With user id "u1" that line becomes "[u1] x a=1"; values are appended as text, so a null
        // value shows as "null".
        String entry = (userId != null ? "[" + userId + "] " : "") + line;
        // Only the level changes with the debug flag; the line itself is the same.
        if (debugEnabled) {
            Logger.info(TAG, entry);
        } else {
            Logger.debug(TAG, entry);
        }
    }

    public static void trackEvent(String event, Object... properties) {
        track(event, properties);
    }

    public static void logEvent(String event, Object... properties) {
        track(event, properties);
    }

    /** A notification of the notification center was opened. */
    public static void logNotificationOpened(String type) {
        track("notification-opened", "type", type);
    }

    public static void recordEvent(String event, Object... properties) {
        track(event, properties);
    }

    /** The user's properties that events are tagged with: new admin, circle creator, onboarding. */
    public static void setFueAdmin(boolean admin) {
        // User properties are logged as ordinary events named "user-property" with one pair, e.g.
        // "user-property admin=true".
        track("user-property", "fue-admin", admin);
    }

    public static void setCreatedCircle(boolean created) {
        track("user-property", "created-circle", created);
    }

    public static void setAdmin(boolean admin) {
        track("user-property", "admin", admin);
    }

    public static void setOnboarding(boolean onboarding) {
        track("user-property", "onboarding", onboarding);
    }

    public static void trackValues(String event, Object... properties) {
        track(event, properties);
    }

    /** A screen's visit begins (and ends, below): logged as "session-start" and "session-end". */
    public static void startSession(Context context) {
        // Start and end lines carry the same screen name, so a visit can be paired by that name.
        track("session-start", "screen", context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        track("session-end", "screen", context.getClass().getSimpleName());
    }

    public static void trackWithParams(String event) {
        // Called with no properties, so the line is the event name alone.
        track(event);
    }

    /** With debug on, events are logged at info level, where a debug build's log shows them. */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /** A component that is no activity (e.g. the widget's service) starts sending events. */
    public static void start(Context context, String source) {
        // source is optional; when it is null the " from ..." part is left out.
        Logger.debug(TAG, "start " + context.getClass().getSimpleName() + (source != null ? " from " + source : ""));
    }

    public static void stop(Context context) {
        Logger.debug(TAG, "stop " + context.getClass().getSimpleName());
    }

    /** Reloads what events are tagged with; nothing is kept but the user id. */
    public static void refresh(Context context) {
        // Only logs; the user id and debug flag are left as they are.
        Logger.debug(TAG, "refresh");
    }

    /** A detection confidence as the metric value, e.g. 0.5 gives "0.50". */
    public static String formatConfidence(double confidence) {
        // Locale.US fixes the decimal point whatever the device's language; 0.126 gives "0.13" and
        // 1 gives "1.00".
        return String.format(Locale.US, "%.2f", confidence);
    }
}
