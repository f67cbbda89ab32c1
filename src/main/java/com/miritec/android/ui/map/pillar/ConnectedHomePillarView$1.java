package com.miritec.android.ui.map.pillar;

import android.content.Intent;
import android.view.View;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.iot.HomeControlsActivity;

/**
 * The connected-home card's tap: opens the home controls of the active circle's connected home.
 */
class ConnectedHomePillarView$1 implements View.OnClickListener {
    final ConnectedHomePillarView pillarView;

    ConnectedHomePillarView$1(ConnectedHomePillarView pillarView) {
        this.pillarView = pillarView;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("card-connectedhome-tap");
        pillarView.mActivity.startActivity(new Intent(pillarView.mActivity, HomeControlsActivity.class)
                .putExtra("EXTRA_CIRCLE_ID", CircleManager.getInstance(pillarView.mActivity).getActiveCircleId()));
    }
}
