/*
 * Click handler for the family card's add-member row. It logs the tap, then sends a circle admin
 * to an invite screen and builds an explanatory dialog for a non-admin.
 */
package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Features;
import com.miritec.android.ui.account.AccountActivity;
import com.miritec.android.ui.family.CircleInviteOptionsActivity;
import com.miritec.android.utils.Analytics;

class FamilyPillarView$FamilyAdapter$3 implements View.OnClickListener {
    final FamilyPillarView.FamilyAdapter adapter;

    FamilyPillarView$FamilyAdapter$3(FamilyPillarView.FamilyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("pillar-addmember");

        if (adapter.aIsBlockedUntilInvite)
            Analytics.logEvent("block-activation-addfm");

        FamilyMember currentMember = CircleDataManager.getInstance(adapter.aActivity).getCurrentMember();

        // A null current member ends the tap after the logging. The else below belongs to the
        // isAdmin test, not to this null check.
        if (currentMember != null)
            if (currentMember.isAdmin())
            {
                Analytics.logEvent("member-list-add");

                String circleId = CircleDataManager.getInstance(adapter.aActivity).getActiveCircleId();
                boolean enabled = Features.getInstance(adapter.aActivity).isEnabled("native_share_invite", circleId);
                // When the native_share_invite feature is enabled for the active circle,
                // CircleInviteOptionsActivity opens; otherwise the admin goes to AccountActivity
                // for that circle.
                if (enabled)
                    CircleInviteOptionsActivity.start(adapter.aActivity);
                else
                    AccountActivity.start(adapter.aActivity, circleId);
            } else
            {
                // Non-admins get a dialog built from the adding_members and add_member_body
                // strings. create_circle is paired with a FamilyPillarView$FamilyAdapter$3$1
                // listener and btn_cancel with none.
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.aActivity);
                builder
                    .a(R.string.adding_members)
                    .b(R.string.add_member_body);
                builder.a(R.string.create_circle, new FamilyPillarView$FamilyAdapter$3$1(this));
                builder.b(R.string.btn_cancel, null);
                builder.c();
            }
    }
}
