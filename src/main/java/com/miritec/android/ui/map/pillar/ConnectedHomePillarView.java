/*
 * Shows a fixed-layout card when the adt feature is enabled for the active circle, and turns a tap
 * on it into a launch of HomeControlsActivity for that circle. The activity is kept in mActivity
 * so the nested click listener can reach it through the pillar view it holds.
 */
package com.miritec.android.ui.map.pillar;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.map.pillar.PillarView;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.iot.HomeControlsActivity;

public class ConnectedHomePillarView extends PillarView {

    final AppCompatActivity mActivity;

    public ConnectedHomePillarView(final AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_connected_home_view;
    }

    @Override
    public boolean shouldShow() {
        return Features.isEnabledForActiveCircle(mActivity, "adt");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is set again on every attach, and it replaces any earlier listener rather
        // than adding another.
        setOnClickListener(new HomeControlsClickListener(this));
    }

    @Override
    public int getViewType() {
        return 6;
    }

    public static ConnectedHomePillarView newInstance(final AppCompatActivity activity) {
        return new ConnectedHomePillarView(activity);
    }

    /**
     * The connected-home card's tap: opens the home controls of the active circle's connected home.
     */
    static class HomeControlsClickListener implements View.OnClickListener {
        final ConnectedHomePillarView pillarView;

        HomeControlsClickListener(ConnectedHomePillarView pillarView) {
            this.pillarView = pillarView;
        }

        @Override
        public void onClick(View v) {
            Analytics.logEvent("card-connectedhome-tap");
            // The circle id is read when the card is tapped, not when it is built, so the launch
            // follows any change of active circle.
            pillarView.mActivity.startActivity(new Intent(pillarView.mActivity, HomeControlsActivity.class)
                    .putExtra("EXTRA_CIRCLE_ID", CircleManager.getInstance(pillarView.mActivity).getActiveCircleId()));
        }
    }
}
