/*
 * Keeps two preferences per key in one app-wide file: key.last holds the last trigger time and
 * key.count holds how many triggers there have been. recordTrigger writes both in one edit,
 * setting last to now and count one higher.
 */
package com.miritec.utils360;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per key (a nudge's name or the service's), when it last fired and how many times.
 */
public class NudgeStore {
    private static NudgeStore instance;
    private final SharedPreferences prefs;

    private NudgeStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("nudges", Context.MODE_PRIVATE);
    }

    public static synchronized NudgeStore getInstance(Context context) {
        if (instance == null) {
            instance = new NudgeStore(context);
        }
        return instance;
    }

    /** The time of the last trigger in ms, or -1 when there was none. */
    public long getLastTriggerTime(String key) {
        return prefs.getLong(key + ".last", -1L);
    }

    /** The number of triggers recorded so far, which numbers the next one from 0. */
    public long getNextTriggerTime(String key) {
        return prefs.getLong(key + ".count", 0L);
    }

    public void recordTrigger(String key) {
        prefs.edit()
                .putLong(key + ".last", System.currentTimeMillis())
                .putLong(key + ".count", getNextTriggerTime(key) + 1)
                .apply();
    }
}
