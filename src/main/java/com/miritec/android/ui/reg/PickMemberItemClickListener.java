/*
 * Passes the tapped row's position to the activity's helper, which reads the name from the list at
 * that same position. The row view and row id are not used.
 */
package com.miritec.android.ui.reg;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a name in the pick-member list picks that member.
 */
class PickMemberItemClickListener implements AdapterView.OnItemClickListener {
    private final PickMemberActivity activity;

    PickMemberItemClickListener(PickMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.helper.pick(position);
    }
}
