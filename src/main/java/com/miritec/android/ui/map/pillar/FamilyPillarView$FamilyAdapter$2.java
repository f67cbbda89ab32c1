/*
 * Click handler for an invited or not-connected member row in the family card; it opens the
 * reinvite dialog for that member's id in the active circle.
 */
package com.miritec.android.ui.map.pillar;

import android.view.View;

import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.family.FamilyDialogs;
import com.miritec.android.utils.Analytics;

class FamilyPillarView$FamilyAdapter$2 implements View.OnClickListener {
    final FamilyPillarView.FamilyAdapter adapter;

    final FamilyMember member;

    FamilyPillarView$FamilyAdapter$2(FamilyPillarView.FamilyAdapter adapter, FamilyMember member) {
        this.adapter = adapter;
        this.member = member;
    }

    @Override
    public void onClick(View v) {
        FamilyDialogs.showReinviteDialog(adapter.aActivity.getSupportFragmentManager(), CircleDataManager.getInstance(adapter.aActivity).getActiveCircleId(), member.id);

        // aIsBlockedUntilInvite was fixed when the adapter was built, so this extra event reflects
        // the session state at that moment.
        if (adapter.aIsBlockedUntilInvite)
            Analytics.logEvent("block-activation-reinvite");
    }
}
