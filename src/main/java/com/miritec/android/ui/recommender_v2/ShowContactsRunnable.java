/*
 * Carries a loaded list to the main thread and hands it to setupAdapter. Unlike
 * ContactsLoadedRunnable, it uses the list it was built with, not the activity's field.
 */
package com.miritec.android.ui.recommender_v2;

import com.miritec.android.core.models.RecommenderContactInfo;

import java.util.List;

/**
 * Shows the loaded contacts, on the main thread.
 */
class ShowContactsRunnable implements Runnable {
    private final RecommenderV2Activity activity;
    private final List<RecommenderContactInfo> contacts;

    ShowContactsRunnable(RecommenderV2Activity activity, List<RecommenderContactInfo> contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    public void run() {
        activity.setupAdapter(contacts);
    }
}
