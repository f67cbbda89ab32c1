/*
 * Fetches one local calendar day of a member's location history in the background and groups it
 * into stay and trip summaries. doInBackground calls fetchDay, which blocks on the history request
 * and filters the records, and then group folds runs of records into TripSummary2 objects.
 * onPostExecute then hands the list to the callback on the main thread, or an empty list with the
 * error flag when loading failed.
 */
package com.miritec.android.map.profile_v2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.history.HistoryRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Loads one day of a member's location history (dayOffset 0 is today, -1 yesterday) and groups it
 * into stays and trips, newest first.
 */
public class HistoryFetchTask extends AsyncTask<Void, Void, List<TripSummary2>> {

    public interface HistoryFetchCallback {
        void onHistoryLoaded(String key, String memberId, int requestType, List<TripSummary2> responseData, boolean error);
    }

    private final Context context;
    private final String circleId;
    private final String memberId;
    private final int dayOffset;
    private final int requestType;
    private final HistoryFetchCallback callback;

    public HistoryFetchTask(Context context, String circleId, String memberId, int dayOffset, int requestType, HistoryFetchCallback callback) {
        // Only the application context is kept, so the task holds no activity while it runs.
        this.context = context.getApplicationContext();
        this.circleId = circleId;
        this.memberId = memberId;
        this.dayOffset = dayOffset;
        this.requestType = requestType;
        this.callback = callback;
    }

    /** The records, or null when they could not be loaded. */
    @Override
    protected List<TripSummary2> doInBackground(Void... params) {
        List<HistoryRecord> records = fetchDay(context, circleId, memberId, dayOffset);
        return records == null ? null : group(records);
    }

    /**
     * The member's records of one day (dayOffset 0 is today), newest first, as the API gives them;
     * null when they could not be loaded. Blocks, so it runs off the main thread.
     */
    public static List<HistoryRecord> fetchDay(Context context, String circleId, String memberId, int dayOffset) {
        // The window runs from local midnight of the chosen day to the next midnight; a dayOffset
        // of -1 gives yesterday 00:00 to today 00:00.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, 1);
        long end = day.getTimeInMillis();
        try {
            // The request carries only the start, in seconds; execute blocks until the response
            // arrives.
            Response<ResponseBody> response = Life360Platform.getInterface(context).getMembersHistory(circleId, start / 1000L).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONArray locations = new JSONObject(response.body().string()).getJSONArray("locations");
            List<HistoryRecord> records = new ArrayList<>();
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                HistoryRecord record = HistoryRecord.fromJson(location);
                // Keeps only memberId's records that start before the day ends, so a past day's
                // list drops later records; memberId must be non-null.
                if (memberId.equals(location.optString("userId")) && record.getStartTimestamp() < end) {
                    records.add(record);
                }
            }
            return records;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Runs of records (newest first) in transit, or at the same place, make one summary each. */
    private static List<TripSummary2> group(List<HistoryRecord> records) {
        List<TripSummary2> summaries = new ArrayList<>();
        List<HistoryRecord> run = new ArrayList<>();
        for (HistoryRecord record : records) {
            if (!run.isEmpty()) {
                HistoryRecord last = run.get(run.size() - 1);
                // A new run starts when the transit flag changes or when two stays have different
                // names, while consecutive trips always join one run. For example trip, trip, stay
                // at A, stay at A, stay at B give a trip of two records, a stay of two and a stay
                // of one.
                if (last.inTransit != record.inTransit || (!record.inTransit && !TextUtils.equals(last.name, record.name))) {
                    summaries.add(new TripSummary2(last.inTransit ? TripSummary2.TYPE_TRIP : TripSummary2.TYPE_STAY, run));
                    run = new ArrayList<>();
                }
            }
            run.add(record);
        }
        // The last run is never closed inside the loop, so it is added here; an empty input gives
        // an empty list.
        if (!run.isEmpty()) {
            summaries.add(new TripSummary2(run.get(0).inTransit ? TripSummary2.TYPE_TRIP : TripSummary2.TYPE_STAY, run));
        }
        return summaries;
    }

    @Override
    protected void onPostExecute(List<TripSummary2> summaries) {
        boolean error = summaries == null;
        // The key joins the circle and member ids; requestType is passed back untouched.
        callback.onHistoryLoaded(circleId + ":" + memberId, memberId, requestType,
                error ? new ArrayList<TripSummary2>() : summaries, error);
    }
}
