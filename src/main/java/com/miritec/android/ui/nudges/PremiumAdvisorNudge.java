/*
 * One-time premium nudge shown while the active circle is at most seven days old and not premium;
 * it opens the premium screen inside MainFragmentActivity over the main map. It adds no isActive
 * condition, so only the BaseNudge gap since the last trigger governs firing. It sends no
 * analytics of its own.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.premium.ui.PremiumFragment;

public class PremiumAdvisorNudge extends BaseNudge
{
    public PremiumAdvisorNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory() { return NudgeCategory.PREMIUM; }
    /**
     * Shown at most once, since BaseNudge.isAlive needs the display count below 1.
     */
    @Override public int getMaxDisplayCount() { return 1; }
    @Override protected String getName() { return PremiumAdvisorNudge.class.getSimpleName(); }
    @Override public String getDeepLinkAction() { return getContext().getString(R.string.deeplink_openpremium); }
    @Override public String getDeepLinkActionCopy() { return getContext().getString(R.string.premium_nudge_action); }

    @Override public int getPriority() { return 3; }
    @Override protected String getTextCopy() { return getContext().getString(R.string.premium_nudge_advisor); }
    @Override protected String getTitleCopy() { return getContext().getString(R.string.premium_nudge_title); }

    @Override
    protected PendingIntent getPendingIntent()
    {
        Intent intent = MainFragmentActivity.createIntent(getContext(), PremiumFragment.class, null);
        return TaskStackBuilder.create(getContext())
                .addNextIntent(MainMapActivity.createIntent(getContext()))
                .addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean isAlive()
    {
        if (!super.isAlive())
            return false;

        CircleManager circleDataManager = CircleManager.getInstance(getContext());
        Circle circle = circleDataManager.getActiveCircle();
        // Unlike the activation and place nudges, a missing circle ends this nudge.
        if (circle == null)
            return false;

        // Show if the circle is <= 7 days old.
        boolean valid = (System.currentTimeMillis() / 1000 - circle.getCreatedAt()) / 86400.0 <= 7;
        // Age is seconds since creation divided by 86400.0, a fractional day count. At 7.5 days
        // old it is 7.5 > 7 and the nudge ends, while exactly 7 days still passes.
        return valid && !circle.isPremium();
    }
}
