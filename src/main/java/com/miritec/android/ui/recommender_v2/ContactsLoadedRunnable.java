/*
 * Reads the activity's contacts field when it runs, not when it is built, so it shows whichever
 * list was stored last.
 */
package com.miritec.android.ui.recommender_v2;

/**
 * Shows the contacts the activity keeps, on the main thread.
 */
class ContactsLoadedRunnable implements Runnable {
    private final RecommenderV2Activity activity;

    ContactsLoadedRunnable(RecommenderV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setupAdapter(activity.contacts);
    }
}
