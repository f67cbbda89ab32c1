/*
 * Keeps the whole entry list as one JSON string under a single preferences key; every method
 * parses it, changes that copy and writes it all back. Entries hold start and end in the samples'
 * clock and, once sent, an uploaded time. collectEntries returns what is not marked, and
 * markUploaded trims the list to its last entry, so a caller collects, uploads, then marks.
 */
package com.miritec.android.location;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detected activities not yet uploaded, kept as JSON in shared preferences. Each entry is one
 * activity with the elapsed-realtime span it lasted and the probable activities last seen for it.
 * The last entry stays after an upload, so that a continuing activity is told apart from a new one.
 */
class ActivityStore {
    private static final String PREFS_NAME = "ActivityDetectionStore";
    private static final String KEY_ENTRIES = "entries";

    private final SharedPreferences prefs;

    ActivityStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray entries() throws JSONException {
        // A missing key reads as an empty array.
        return new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
    }

    private void save(JSONArray entries) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so the next read here sees it.
        prefs.edit().putString(KEY_ENTRIES, entries.toString()).apply();
    }

    /** The name of the last stored activity; "" when there is none. */
    String getLastActivityName() throws JSONException {
        JSONArray entries = entries();
        return entries.length() == 0 ? "" : entries.getJSONObject(entries.length() - 1).getString("type");
    }

    void addActivity(JSONObject activities, String name, long sampledTimestamp) {
        try {
            JSONArray entries = entries();
            // A new entry starts and ends at the same sample; putOpt leaves out activities when it
            // is null.
            entries.put(new JSONObject().put("type", name).put("start", sampledTimestamp).put("end", sampledTimestamp)
                    .putOpt("activities", activities));
            save(entries);
        } catch (JSONException e) {
            // JSON errors become unchecked, so callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** The last activity goes on until this sample; it is to be uploaded again. */
    void updateLastActivity(JSONObject activities, String name, long sampledTimestamp) {
        try {
            JSONArray entries = entries();
            // With nothing stored, the sample starts a new entry instead.
            if (entries.length() == 0) {
                addActivity(activities, name, sampledTimestamp);
                return;
            }
            JSONObject last = entries.getJSONObject(entries.length() - 1);
            // Removing the uploaded mark makes a kept entry collectable again, now with its longer
            // span.
            last.put("end", sampledTimestamp).putOpt("activities", activities).remove("uploaded");
            save(entries);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the entries not yet uploaded to data, with wall-clock start and end times (now is the
     * current elapsed realtime, the clock of the samples); returns how many.
     */
    int collectEntries(JSONArray data, long now) throws JSONException {
        JSONArray entries = entries();
        // The offset turns elapsed realtime into wall-clock time; e.g. now 5000 and current time
        // 105000 give offset 100000, so a start of 4000 becomes 104000.
        long offset = System.currentTimeMillis() - now;
        int count = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (!entry.has("uploaded")) {
                data.put(new JSONObject().put("type", entry.getString("type"))
                        .put("startTime", entry.getLong("start") + offset).put("endTime", entry.getLong("end") + offset)
                        .putOpt("activities", entry.optJSONObject("activities")));
                count++;
            }
        }
        return count;
    }

    /** Everything stored is uploaded: only the last entry stays, marked with the upload time. */
    void markUploaded(long uploadTime) {
        try {
            JSONArray entries = entries();
            JSONArray kept = new JSONArray();
            if (entries.length() > 0) {
                // The kept entry is the one updateLastActivity extends; its uploaded mark hides it
                // from collectEntries until it changes.
                kept.put(entries.getJSONObject(entries.length() - 1).put("uploaded", uploadTime));
            }
            save(kept);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        // Each change is already written; nothing stays open.
    }
}
