package com.miritec.android.messaging.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The circle's conversations, as the home-screen widget opens them. The list screen itself is the
 * older version's com.miritec.android.ui.messages.MessageThreadListActivity, named here by class
 * name because it comes into the build with the older version's screens.
 */
public final class MessageThreadListActivity {
    static final String SCREEN = "com.miritec.android.ui.messages.MessageThreadListActivity";

    private MessageThreadListActivity() {
    }

    /** Opens the list for the circle; the circle's id as a category keeps each circle's intent apart. */
    public static PendingIntent createPendingIntent(Context context, String circleId) {
        Intent intent = new Intent().setClassName(context, SCREEN);
        intent.addCategory(circleId);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
