/*
 * Acts as a watchdog while a day's history loads. Before starting it clears the previous points
 * and redraws the map. It then waits up to TIMEOUT_MS in 100 ms steps, about 300 checks, stopping
 * early if cancelled or interrupted. If the full wait passes and this is still the activity's
 * current loadTask, the day is reported failed through HistoryRequestCallback.
 */
package com.miritec.android.ui.history;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * While a day's history loads: the previous day's places leave the map, and if no answer comes
 * in TIMEOUT_MS the day shows empty. The answer (HistoryRequestCallback) cancels it.
 */
class HistoryLoadTask extends AsyncTask<Void, Void, Boolean> {
    static final long TIMEOUT_MS = 30000L;

    private final HistoryActivity activity;

    HistoryLoadTask(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The item list is created if absent, so clearPoints has a list to work on.
        if (activity.overlayItems == null) {
            activity.overlayItems = new ArrayList();
        }
        activity.clearPoints();
        activity.mapView.invalidate();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls rather than sleeping for the whole timeout, so a cancel is noticed within about
        // 100 ms.
        while (System.currentTimeMillis() < end) {
            if (isCancelled()) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean timedOut) {
        // The loadTask check keeps an older watchdog from failing a newer load that replaced it.
        if (timedOut && activity.loadTask == this) {
            new HistoryRequestCallback(activity).onHistoryFailed(null, 0);
        }
    }
}
