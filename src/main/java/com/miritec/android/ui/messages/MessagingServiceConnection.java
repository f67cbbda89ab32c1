/*
 * Stores the bound service in the activity's shared messagingService field when the connection
 * comes up and clears it when the connection drops. The activity's other listeners therefore check
 * that field for null before they use it.
 */
package com.miritec.android.ui.messages;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miritec.android.messaging.MessagingService;

/**
 * Hands the thread list the bound MessagingService.
 */
class MessagingServiceConnection implements ServiceConnection {
    private final MessageThreadListActivity activity;

    MessagingServiceConnection(MessageThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any other type leaves the field as it was.
        if (binder instanceof MessagingService.LocalBinder) {
            activity.messagingService = ((MessagingService.LocalBinder) binder).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.messagingService = null;
    }
}
