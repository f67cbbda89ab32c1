/*
 * Holds the id shared by all check-in request notifications and removes those notifications.
 */
package com.miritec.android.managers;

import android.content.Context;

/**
 * The check-in requests pushes brought (AppSessionStarter.startCheckin).
 */
public final class CheckinManager {
    static final int CHECKIN_REQUEST_ID = 1010;

    private CheckinManager() {
    }

    /** A check-in request could not be answered: its notification goes. */
    public static void clearCheckin(Context context, String memberId) {
        // Every check-in request notification is removed, whatever circle its tag names.
        AppSessionStarter.start(context, CHECKIN_REQUEST_ID);
    }
}
