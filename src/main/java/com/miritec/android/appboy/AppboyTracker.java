/*
 * Turns premium-flow, onboarding and user events into Analytics.track calls with prefixed names
 * and alternating property name/value pairs. User identity goes through Analytics.setUserId, and
 * attribute syncs go through AttributeUpdaterService. The event methods do not read their Context
 * argument; only the user methods pass it on.
 */
package com.miritec.android.appboy;

import android.content.Context;

import com.miritec.android.core.SessionManager;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.Analytics;

/**
 * The premium flows' events for in-app marketing (Appboy). The Appboy SDK is not in the build,
 * so the events go to the log with the app's other metrics.
 */
public final class AppboyTracker {
    /**
     * Every event name starts with this prefix; for example trackLearnMore records
     * "appboy-learn-more".
     */
    private static final String PREFIX = "appboy-";

    private AppboyTracker() {
    }

    public static void logTrialStarted(Context context, String hookType) {
        // hookType is passed as the value of the hook-type property.
        Analytics.track(PREFIX + "trial-started", "hook-type", hookType);
    }

    public static void trackPurchaseCancelled(Context context, boolean driverProtect) {
        // Properties are passed as name then value; here there is a single pair, driver-protect
        // with the boolean flag.
        Analytics.track(PREFIX + "purchase-cancelled", "driver-protect", driverProtect);
    }

    public static void trackLearnMore(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "learn-more", "driver-protect", driverProtect);
    }

    public static void trackFreeTrial(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "free-trial", "driver-protect", driverProtect);
    }

    public static void trackUpsellViewed(Context context, boolean driverProtect) {
        // Records the same event name as the three-argument overload, but without the category
        // pair.
        Analytics.track(PREFIX + "upsell-viewed", "driver-protect", driverProtect);
    }

    public static void trackUpsellViewed(Context context, boolean driverProtect, String category) {
        // Adds a category pair after driver-protect, so both overloads feed one event name with
        // different property sets.
        Analytics.track(PREFIX + "upsell-viewed", "driver-protect", driverProtect, "category", category);
    }

    public static void logPromoShown(Context context, boolean driverProtect, String category) {
        Analytics.track(PREFIX + "promo-shown", "driver-protect", driverProtect, "category", category);
    }

    public static void logScreen(Context context, boolean driverProtect, String category) {
        // Same property layout as logPromoShown, under the screen-shown name.
        Analytics.track(PREFIX + "screen-shown", "driver-protect", driverProtect, "category", category);
    }

    public static void logPromoLeftClicked(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "promo-left-clicked", "driver-protect", driverProtect);
    }

    public static void logPromoRightClicked(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "promo-right-clicked", "driver-protect", driverProtect);
    }

    public static void trackUpsellTap(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "upsell-tap", "driver-protect", driverProtect);
    }

    public static void trialTap(Context context, boolean driverProtect) {
        Analytics.track(PREFIX + "trial-tap", "driver-protect", driverProtect);
    }

    /** The new user chose to create a circle: they are its admin. */
    public static void trackFueAdmin(Context context) {
        // No properties are attached; the event name alone records the choice.
        Analytics.track(PREFIX + "fue-admin");
    }

    public static void trackRegistration(Context context) {
        Analytics.track(PREFIX + "registration");
    }

    public static void trackSignUpCompleted(Context context) {
        Analytics.track(PREFIX + "sign-up-completed");
    }

    /** Appboy's user becomes the signed-in one, none when signed out (the events are tagged with the user's id). */
    public static void setAppboyUser(Context context) {
        // Only an authenticated session supplies an id; otherwise null is set, so events recorded
        // after sign-out are not tied to the last user.
        Analytics.setUserId(SettingsPrefs.isAuthenticated(context) ? SessionManager.getInstance(context).getUserId() : null);
    }

    public static void setUser(Context context) {
        // Delegates with no other work, so the two methods are interchangeable.
        setAppboyUser(context);
    }

    public static void clearUser(Context context) {
        // Records a clear-user event only and does not reset the Analytics user id; setAppboyUser
        // does that when signed out.
        Analytics.track(PREFIX + "clear-user");
    }

    /** Sends the user's attributes again. */
    public static void syncUser(Context context) {
        // The service recomputes the attributes and stores them only when they changed.
        AttributeUpdaterService.start(context);
    }

    public static void flush(Context context) {
        // Recorded as an ordinary event; no other work happens here.
        Analytics.track(PREFIX + "flush");
    }
}
