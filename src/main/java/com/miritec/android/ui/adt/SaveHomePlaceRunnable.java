/*
 * Holds a place id until it is run, then passes that id to the home-place setup activity's
 * saveHomePlaceId.
 */
package com.miritec.android.ui.adt;

/**
 * Saves the place picked on the add-place screen as the home place.
 */
class SaveHomePlaceRunnable implements Runnable {
    private final ADTSetupHomePlaceActivity activity;
    private final String placeId;

    SaveHomePlaceRunnable(ADTSetupHomePlaceActivity activity, String placeId) {
        this.activity = activity;
        this.placeId = placeId;
    }

    @Override
    public void run() {
        activity.saveHomePlaceId(placeId);
    }
}
