/*
 * Set on the family list's rows: each click reads the FamilyMember held by the tapped row and
 * hands it to the details screen as an extra.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.preference.Preference;

/**
 * A member tapped in the family list opens that member's details (MemberPreferencesActivity).
 */
class MemberClickListener implements Preference.OnPreferenceClickListener {
    private final FamilyPreferencesActivity activity;

    MemberClickListener(FamilyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent details = new Intent(activity, MemberPreferencesActivity.class);
        // The cast holds only because this listener is set on MemberPreference rows; any other
        // Preference would throw ClassCastException.
        details.putExtra("com.miritec.ui.FAMILY_MEMBER", ((MemberPreference) preference).getMember());
        activity.startActivity(details);
        // Returning true marks the click as handled.
        return true;
    }
}
