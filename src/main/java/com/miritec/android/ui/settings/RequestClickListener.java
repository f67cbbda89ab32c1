/*
 * A click asks the member shown on the screen to check in, through a RequestCheckinTask given the
 * active circle id, the member id and the first name.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.places.checkin.RequestCheckinTask;

/** "Request": asks the member to check in. */
class RequestClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    RequestClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The member is read from the activity at click time, not captured when the listener is
        // built.
        FamilyMember member = activity.getFamilyMember();
        new RequestCheckinTask(activity, CircleManager.getInstance(activity).getActiveCircleId(), member.getId(),
                member.getFirstName()).execute();
    }
}
