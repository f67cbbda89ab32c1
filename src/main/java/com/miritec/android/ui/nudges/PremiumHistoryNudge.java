/*
 * Premium nudge aimed at users who have used history, shown once while the active circle is at
 * most seven days old and not premium. isAlive applies the age and premium checks. After the
 * BaseNudge gap, isActive also requires a saved flag showing history was used, so firing waits
 * until that flag is set. Tapping opens the premium screen over the main map.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.TaskStackBuilder;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.premium.ui.PremiumFragment;

public class PremiumHistoryNudge extends BaseNudge
{
    public PremiumHistoryNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory() { return NudgeCategory.PREMIUM; }

    /**
     * It shares the target, title and deep link with PremiumAdvisorNudge; only the text and this
     * priority differ.
     */
    @Override public int getPriority() { return 2; }
    @Override public int getMaxDisplayCount() { return 1; }
    @Override protected String getName() { return PremiumHistoryNudge.class.getSimpleName(); }
    @Override public String getDeepLinkAction() { return getContext().getString(R.string.deeplink_openpremium); }
    @Override public String getDeepLinkActionCopy() { return getContext().getString(R.string.premium_nudge_action); }

    @Override protected String getTextCopy() { return getContext().getString(R.string.premium_nudge_history); }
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
    public boolean isActive(long lastOccurrence)
    {
        if (!super.isActive(lastOccurrence))
            return false;

        CircleManager circleDataManager = CircleManager.getInstance(getContext());
        Circle circle = circleDataManager.getActiveCircle();

        // Has a history action occurred?
        SharedPreferences prefs = getContext().getSharedPreferences("life360Prefs", 0);
        // Mode 0 is Context.MODE_PRIVATE. A missing key reads as false, so the nudge cannot fire
        // before the flag is written.
        boolean historyUsed = prefs.getBoolean("L360HistoryUsed", false);
        return (circle != null && historyUsed && !circle.isPremium());
    }

    @Override
    public boolean isAlive()
    {
        if (!super.isAlive())
            return false;

        CircleManager circleDataManager = CircleManager.getInstance(getContext());
        Circle circle = circleDataManager.getActiveCircle();
        if (circle == null)
            return false;

        // Show if the circle is <= 7 days old.
        boolean valid = (System.currentTimeMillis() / 1000 - circle.getCreatedAt()) / 86400.0 <= 7;
        // Example: a circle created 3 days back gives an age of 3.0, so a non-premium circle keeps
        // the nudge alive; at 8 days it ends.
        return valid && !circle.isPremium();
    }
}
