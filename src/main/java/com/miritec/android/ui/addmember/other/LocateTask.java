/*
 * Runs one locate request for the member on a background thread and turns its outcome into the
 * next screen. onPreExecute registers a LocationResultReceiver for the service's update broadcast
 * and runs the alert's animationRunnable. doInBackground asks the service for the location, then
 * blocks on lock until the receiver sets located and the lock is notified, or until the timeout
 * passes. onPostExecute picks the success or failure screen and closes the receiver. The task and
 * the receiver share located and lock, and the alert's locating flag stays true from onPreExecute
 * until onPostExecute.
 */
package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.location.InstantLocationService;
import com.miritec.android.shared.utils.Logger;

/**
 * Asks the instant location service to locate the member (params: member id, transaction id) and
 * waits on its lock for the answer (LocationResultReceiver), at most TIMEOUT_MS. Located: the map
 * with the member (OtherPhoneSuccessAlert); else, or no answer, the reasons why not
 * (CouldNotLocateAlert). A screen closed meanwhile shows nothing more.
 */
class LocateTask extends AsyncTask<String, Void, Boolean> {
    /**
     * One minute is the longest doInBackground waits before it treats the attempt as not located.
     */
    static final long TIMEOUT_MS = 60000L;

    final Object lock = new Object();
    /** Set by the receiver: null until the answer comes. */
    volatile Boolean located;

    private final LocateUserAlert alert;
    private String circleId;

    LocateTask(LocateUserAlert alert) {
        this.alert = alert;
    }

    @Override
    protected void onPreExecute() {
        alert.locating = true;
        alert.locationReceiver = new LocationResultReceiver(alert);
        alert.registerReceiver(alert.locationReceiver, new IntentFilter(alert.getPackageName() + ".instantlocationservice.updated"));
        alert.animationRunnable.run();
        // Read once on the main thread, so the location request and the success screen use the
        // same circle.
        circleId = CircleManager.getInstance(alert).getActiveCircleId();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Logger.debug("LocateTask", "locating " + params[0] + " (transaction " + params[1] + ")");
        InstantLocationService.requestLocation(alert, params[0], circleId);
        synchronized (lock) {
            // The check is made under the lock, so an answer that arrived before the wait is not
            // missed and the wait is skipped.
            if (located == null) {
                try {
                    lock.wait(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through with whatever located holds at
                    // that moment.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Null when no answer came within the timeout; onPostExecute treats null the same as
        // false.
        return located;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        alert.locating = false;
        // A screen closed meanwhile gets no next screen and keeps its receiver registration as it
        // is.
        if (alert.isFinishing()) {
            return;
        }
        if (Boolean.TRUE.equals(result)) {
            alert.startActivity(new Intent(alert, OtherPhoneSuccessAlert.class)
                    .putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId).putExtra(".CustomIntent.EXTRA_MEMBER_ID", alert.getMemberId()));
        } else {
            alert.startActivity(alert.createIntent(CouldNotLocateAlert.class));
        }
        alert.closeReceiver();
    }
}
