/*
 * Rebuilds the family list through refreshMemberList on every broadcast it receives and ignores
 * the intent's contents. Whoever registers the receiver decides which broadcasts arrive.
 */
package com.miritec.android.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The family service's news of fresh family data: the member list is built again.
 */
class FamilyUpdateReceiver extends BroadcastReceiver {
    private final FamilyPreferencesActivity activity;

    FamilyUpdateReceiver(FamilyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshMemberList();
    }
}
