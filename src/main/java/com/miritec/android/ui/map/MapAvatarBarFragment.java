/*
 * Map avatar bar that pops up a member chosen on the map and follows later map and circle
 * broadcasts. newInstance asks for the location sharing banner through its arguments.
 * invalidateData receives the actions named in getActionListenerList and chooses between popping
 * up a member and clearing the selection.
 */
package com.miritec.android.ui.map;

import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.a_2;
import com.miritec.android.utils.an;

public class MapAvatarBarFragment extends a_2 {
    public static MapAvatarBarFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_SHOW_LOCATION_SHARING_BANNER", true);
        MapAvatarBarFragment fragment = new MapAvatarBarFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected void invalidateData(Intent intent) {
        super.invalidateData(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
                popupBehind(getCirclesManager().f(intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID")));
            } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
                clearSelectionAndDismiss();
            } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") && this.mSelectedMemberId != null) {
                FamilyMember member = getCirclesManager().f(this.mSelectedMemberId);
                if (member != null) {
                    popupBehind(member);
                } else {
                    clearSelectionAndDismiss();
                }
            }
        }
    }

    protected String[] getActionListenerList() {
        // The three map actions are passed to an.a together with the superclass's list.
        return an.a(new String[]{".MainMapManager.ACTION_SELECT_MEMBER", ".MainMapManager.ACTION_CLEAR_SELECTION", ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"}, super.getActionListenerList());
    }
}
