/*
 * Starts SyncService with an Intent that carries any given extras; requestSync, used for a push
 * about a list, takes the same path as sync.
 */
package com.miritec.todos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks SyncService to sync the to-do lists with the server.
 */
public final class TodoSyncHelper {
    private TodoSyncHelper() {
    }

    public static void sync(Context context, Bundle extras) {
        Intent intent = new Intent(context, SyncService.class);
        // Null extras start the service with a bare intent.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /** A sync asked for by a push about a list. */
    public static void requestSync(Context context, Bundle extras) {
        sync(context, extras);
    }
}
