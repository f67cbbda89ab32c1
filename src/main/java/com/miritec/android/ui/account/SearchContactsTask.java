/*
 * Passes the user's first name, last name, email and result holder to LoadContactsTask unchanged
 * and adds no behaviour of its own, so all reading of contacts and delivery of results happen in
 * LoadContactsTask.
 */
package com.miritec.android.ui.account;

import android.support.v4.app.FragmentActivity;

import com.miritec.android.shared.ui.ResultHolder;

/**
 * Looks through the device's contacts for the user's family: the sections of LoadContactsTask,
 * with the likely family members (the same family name, family groups and nicknames, the most
 * contacted and starred) as its recommended section. The user's own card (their first name or
 * email) is left out of the recommendations.
 */
public class SearchContactsTask extends LoadContactsTask {

    public SearchContactsTask(FragmentActivity activity, String firstName, String lastName, String email,
                              ResultHolder resultHolder) {
        super(activity, firstName, lastName, email, resultHolder);
    }
}
