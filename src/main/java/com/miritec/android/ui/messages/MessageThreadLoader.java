/*
 * Runs the thread query off the main thread and keeps the last cursor it delivered, which it owns
 * and closes. Starting delivers that cursor again at once, and loads anew only when nothing is
 * held or the content was marked changed. Each new result replaces and closes the previous cursor,
 * and a reset closes the one held.
 */
package com.miritec.android.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.miritec.android.messaging.data.MessageStore;

/**
 * Loads the circle's message threads from the message store, newest first.
 */
class MessageThreadLoader extends AsyncTaskLoader<Cursor> {
    private final String circleId;
    private Cursor cursor;

    MessageThreadLoader(Context context, String circleId) {
        super(context);
        this.circleId = circleId;
    }

    @Override
    public Cursor loadInBackground() {
        // A null circle id is passed to the store as an empty string rather than as null.
        Cursor threads = MessageStore.getInstance(getContext()).getThreads(circleId == null ? "" : circleId);
        // Asking for the count here makes the cursor do that work on the loader's thread rather
        // than when the list first reads it.
        threads.getCount();
        return threads;
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, so the list never binds a
        // closed cursor; the same cursor delivered again is left open.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
