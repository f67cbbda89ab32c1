/*
 * Does nothing while there is no adapter or no selection. Otherwise it starts SendInvitesTask for
 * the activity's circleId with the selected lookup keys, using the activity's contactsListener as
 * callback.
 */
package com.miritec.android.ui.recommender_v2;

import android.view.View;

/**
 * Invites the selected contacts into the circle.
 */
class SendButtonClickListener implements View.OnClickListener {
    private final RecommenderV2Activity activity;

    SendButtonClickListener(RecommenderV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.adapter == null) {
            return;
        }
        String[] selected = activity.adapter.getSelectedKeys();
        if (selected.length > 0) {
            new RecommenderV2Activity.SendInvitesTask(activity, true, activity.contactsListener, activity.circleId, selected)
                    .execute(new Void[0]);
        }
    }
}
