/*
 * On any broadcast it receives, sets the member screen's refreshNeeded flag and ignores the
 * intent's content; nothing is redrawn here.
 */
package com.miritec.android.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The circle went premium: the member's screen has to be shown again. */
class UpgradeReceiver extends BroadcastReceiver {
    private final MemberPreferencesActivity activity;

    UpgradeReceiver(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshNeeded = true;
    }
}
