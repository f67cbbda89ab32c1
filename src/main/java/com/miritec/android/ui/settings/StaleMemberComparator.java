/*
 * Compares members by full name, ignoring case.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.core.models.gson.FamilyMember;

import java.util.Comparator;

/**
 * Orders members without a recent location: by name.
 */
class StaleMemberComparator implements Comparator<FamilyMember> {

    StaleMemberComparator(FamilyPreferencesActivity activity) {
    }

    @Override
    public int compare(FamilyMember a, FamilyMember b) {
        // Because case is ignored, "anna" sorts before "Bob".
        return a.getFullName().compareToIgnoreCase(b.getFullName());
    }
}
