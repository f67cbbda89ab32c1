/*
 * Promotes the premium live-advisor feature with an illustrated card on the BasicGraphicPillarView
 * layout. The button logs a tap and opens the premium flow for LIVE_ADVISOR, and each attach logs
 * a view event. Whether the card appears depends on cobranding, the active circle's premium state,
 * the session's block state and a feature value, all combined in shouldShow.
 */
package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.CobrandingResources;
import com.miritec.android.models.gson.Features;
import com.miritec.android.partner.CobrandingManager;
import com.miritec.android.ui.map.base.BasicGraphicPillarView;
import com.miritec.android.ui.premium.PremiumLauncher;
import com.miritec.android.ui.premium.PremiumSource;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.AddressFormatter;

public class LiveAdvisorPillarView extends BasicGraphicPillarView {
    public LiveAdvisorPillarView(final AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected String getHeaderText() {
        return mActivity.getString(R.string._help_is_just_a_call_away);
    }

    @Override
    protected String getBodyText() {
        return mActivity.getString(R.string.from_lost_phones_to_flat_tires_);
    }

    @Override
    protected String getButtonText() {
        return mActivity.getString(R.string.try_for_free);
    }

    @Override
    protected int getImageBackgroundColor() {
        return mActivity.getResources().getColor(R.color.live_advisor_purple);
    }

    @Override
    protected int getImageResource() {
        return R.drawable.img_pillar_card_live_advisor;
    }

    @Override
    protected int getImageLayoutGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected void onButtonPressed() {
        Analytics.logEvent("card-liveadvisor-tap");
        PremiumLauncher.start(mActivity, true, PremiumSource.Feature.LIVE_ADVISOR);
    }

    @Override
    public boolean shouldShow() {
        // When cobranding is present, its liveAdvisorEnabled flag alone decides availability; only
        // when cobranding is null does AddressFormatter.isLiveAdvisorSupported decide. The &&
        // chain short-circuits, so isPremium and getId are never reached with a null circle. A
        // premium_tracker_experiment value of 2 or more hides the card, while 0 or 1 lets it show.
        CobrandingResources cobrandingResources = CobrandingManager.getInstance(mActivity)
            .getCobrandingResources();
        Circle circle = CircleDataManager.getInstance(mActivity)
            .getActiveCircle();
        // Live advisor must be available (from cobranding, or by default without it), and the
        // active circle must be non-premium, not blocked, and outside the premium tracker experiment
        return ((cobrandingResources != null && cobrandingResources.liveAdvisorEnabled)
            || (cobrandingResources == null && AddressFormatter.isLiveAdvisorSupported())) && circle != null && !circle
            .isPremium() && !SessionManager.getInstance(mActivity)
            .isBlockedUntilInvite() && circle != null && Features.getInstance(mActivity)
            .get("premium_tracker_experiment", circle.getId()) <= 1;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Analytics.logEvent("card-liveadvisor");
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
