/*
 * Filters the service's update broadcasts down to the member this alert is locating. It stores the
 * broadcast's success flag on the running LocateTask and then asks the alert to wake that task.
 */
package com.miritec.android.ui.addmember.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears the instant location service's answer for the member and wakes the waiting LocateTask. */
class LocationResultReceiver extends BroadcastReceiver {
    private final LocateUserAlert alert;

    LocationResultReceiver(LocateUserAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String userId = intent.getStringExtra(".instantlocationservice.updated.userId");
        // Ignores a broadcast that has no user id, that names another member (compared ignoring
        // case), or that arrives when there is no task to wake.
        if (userId == null || !userId.equalsIgnoreCase(alert.getMemberId()) || alert.locateTask == null) {
            return;
        }
        alert.locateTask.located = intent.getBooleanExtra(".instantlocationservice.updated.didsucceed", false);
        alert.wakeLocateTask();
    }
}
