/*
 * Offers a card, while the session is blocked, that starts an in-person circle-code setup for the
 * active circle. The getters feed the BasicGraphicPillarView layout, and onButtonPressed opens
 * CircleCodeShareActivity with a slide-in transition.
 */
package com.miritec.android.ui.map.pillar;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.ui.map.base.BasicGraphicPillarView;
import com.miritec.android.shared.utils.Analytics;

public class InPersonSetupPillarView extends BasicGraphicPillarView {

    public InPersonSetupPillarView(final AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected String getHeaderText() {
        return mActivity.getString(R.string.are_you_with_someone_youve_invited);
    }

    @Override
    protected String getBodyText() {
        return mActivity.getString(R.string.help_them_get_started_all_you_need_is_your_phone);
    }

    @Override
    protected String getButtonText() {
        return mActivity.getString(R.string.set_them_up);
    }

    @Override
    protected int getImageBackgroundColor() {
        return mActivity.getResources().getColor(R.color.pastel_orange);
    }

    @Override
    protected int getImageResource() {
        return R.drawable.pillarcard_setup_illus;
    }

    @Override
    protected void onButtonPressed() {
        Analytics.logEvent("block-activation-inperson");
        Intent i = CircleCodeShareActivity.createIntent(mActivity, CircleManager.getInstance(mActivity).getActiveCircleId(), false);
        mActivity.startActivity(i);
        // The transition override comes right after startActivity, so it applies to the screen
        // just started.
        mActivity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    @Override
    public boolean shouldShow() {
        String circleId = CircleManager.getInstance(mActivity).getActiveCircleId();
        boolean shouldShow = false;
        // Without an active circle the card stays hidden. Otherwise it shows only when the session
        // is blocked and the block-until-active-v2 value for that circle is 3 or 5, so a blocked
        // session with value 4 still hides it.
        if (circleId != null) {
            int blockingType = Features.get(mActivity, "block-until-active-v2", circleId);
            shouldShow = SessionManager.getInstance(mActivity).isBlocked() && (blockingType == 3 || blockingType == 5);
        }
        return shouldShow;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
