/*
 * Deletes the activity's place after the confirmation dialog's positive button. The circle and
 * place ids are read on the UI thread, and the delete call runs on a new thread. Its outcome is
 * handed back to the UI thread. An ApiException's message is shown as a toast and the screen stays
 * open; success sets result 204 and finishes.
 */
package com.miritec.android.ui.zonealerts;

import android.content.DialogInterface;
import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.places.geofences.GeofenceManager;
import com.miritec.android.shared.utils.ApiException;

/** "Yes" deletes the place from the active circle and closes (result 204); "No" keeps it. */
class DeleteDialogListener implements DialogInterface.OnClickListener {
    private final AddPlaceActivity activity;

    DeleteDialogListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one closes the dialog with no change.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // Both ids are read here, before the thread starts, so the background work does not read
        // the place.
        final String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        final String placeId = activity.place.getPlaceId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    GeofenceManager.deletePlace(activity, circleId, placeId);
                } catch (ApiException e) {
                    error = e.getMessage();
                }
                // The error is copied into a final local so the UI-thread runnable can use it.
                final String message = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else {
                            activity.setResult(204);
                            activity.finish();
                        }
                    }
                });
            }
        }, "DeleteDialogListener").start();
    }
}
