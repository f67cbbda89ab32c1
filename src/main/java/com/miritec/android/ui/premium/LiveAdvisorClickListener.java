/*
 * Shows the shared call dialog in live-advisor mode through the support fragment manager under the
 * tag "callDialog", which lets the fragment manager find it again by that tag.
 */
package com.miritec.android.ui.premium;

import android.view.View;

import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.CallDialogs;

/** "Call a live advisor": the app's live advisor call, whose number the API hands out. */
class LiveAdvisorClickListener implements View.OnClickListener {
    private final PremiumActivity activity;

    LiveAdvisorClickListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CallDialogs.newInstance(Strings.live_advisor_title, CallDialogs.CallType.LIVE_ADVISOR)
                .show(activity.getSupportFragmentManager(), "callDialog");
    }
}
