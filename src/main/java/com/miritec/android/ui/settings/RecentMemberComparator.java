/*
 * Compares members by last update time, newest first.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.FamilyMember;

import java.util.Comparator;

/**
 * Orders members with a recent location: the latest update first.
 */
class RecentMemberComparator implements Comparator<FamilyMember> {

    RecentMemberComparator(FamilyPreferencesActivity activity) {
    }

    @Override
    public int compare(FamilyMember a, FamilyMember b) {
        // The arguments are swapped for descending order: times 200 and 100 put the 200 member
        // first. Long.compare avoids the overflow that subtraction could cause.
        return Long.compare(b.getLastUpdateTime(), a.getLastUpdateTime());
    }
}
