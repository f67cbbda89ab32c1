/*
 * Sign-out hook for in-app campaign state; reset writes one debug log line naming the app package
 * and changes nothing else.
 */
package com.miritec.android.swrve;

import android.content.Context;

import com.miritec.android.shared.utils.Logger;

/**
 * The app's side of Swrve, the in-app campaign service. Swrve is a plain stand-in here that keeps
 * nothing about the user, so forgetting a signed-out user's campaigns only tells the log.
 */
public final class SwrveManager {

    private SwrveManager() {
    }

    /** Forgets the signed-out user's campaigns. */
    public static void reset(Context context) {
        Logger.debug("SwrveManager", "reset for " + context.getPackageName());
    }
}
