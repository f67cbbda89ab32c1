package com.miritec.android.ui.map.pillar;

import android.view.View;

/**
 * The logout card's tap: logs the user out in the background.
 */
class LogoutPillarView$1 implements View.OnClickListener {
    final LogoutPillarView pillarView;

    LogoutPillarView$1(LogoutPillarView pillarView) {
        this.pillarView = pillarView;
    }

    @Override
    public void onClick(View v) {
        pillarView.new LogoutAsyncTask().execute();
    }
}
