/*
 * Each requestHistory call starts one background thread that calls HistoryFetchTask.fetchDay. The
 * result is posted to the main looper, where the callback chooses between failure and success. The
 * cancelled flag is the only state shared between cancel() and those posted runnables.
 */
package com.miritec.android.api.request.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.history.HistoryRecord;
import com.miritec.android.map.profile_v2.HistoryFetchTask;

import java.util.List;

/**
 * Fetches a member's location history for one day of the active circle from the API
 * (HistoryFetchTask.fetchDay), on its own thread; the callback hears the records, or the failure,
 * on the main thread. cancel() drops an answer still to come.
 */
public class HistoryRequester {

    /** Hears a request's answer on the main thread. */
    public interface Callback {
        void onHistoryReceived(String userId, int daysBack, List<HistoryRecord> records);

        void onHistoryFailed(String userId, int daysBack);
    }

    private final Context context;
    private final Callback callback;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread requestHistory
     * was called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so a cancel() from any thread is seen by the posted runnables; once set it is
     * never cleared, so this instance stays silent for all later requests too.
     */
    private volatile boolean cancelled;

    public HistoryRequester(Context context, Callback callback) {
        // Keeps only the application context, so a running thread does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** daysBack: 0 is today, -1 yesterday. */
    public void requestHistory(final String userId, final int daysBack) {
        // The circle is fixed when the request starts; switching circles during the fetch does not
        // change which circle is queried.
        final String circleId = CircleManager.getInstance(context).getActiveCircleId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null userId skips the fetch and is reported as a failure, and a null list from
                // fetchDay is a failure too.
                final List<HistoryRecord> records = userId == null ? null
                        : HistoryFetchTask.fetchDay(context, circleId, userId, daysBack);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery time, so cancel() suppresses answers that are
                        // already fetched but not yet delivered; the fetch itself still runs to
                        // the end.
                        if (cancelled) {
                            return;
                        }
                        if (records == null) {
                            callback.onHistoryFailed(userId, daysBack);
                        } else {
                            callback.onHistoryReceived(userId, daysBack, records);
                        }
                    }
                });
            }
        }, "HistoryRequester").start();
    }

    public void cancel() {
        cancelled = true;
    }
}
