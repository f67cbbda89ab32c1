package com.miritec.android.messaging;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.messaging.data.MessageStore;

/**
 * Removes the signed-out user's messaging: stops the messaging service and empties its store.
 */
public final class MessagingCleaner {

    private MessagingCleaner() {
    }

    public static void clear(Context context) {
        context.stopService(new Intent(context, MessagingService.class));
        MessageStore.getInstance(context).clearAll();
    }
}
