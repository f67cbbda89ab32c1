/*
 * Nudge for an active circle that has no places yet; it opens the add-place editor over the main
 * map. isActive lets it fire once the current member's account is at least the minimum interval
 * old, on top of the BaseNudge gap. isAlive keeps it while the circle has no places and fewer than
 * three showings have happened. Text and title advance with the display count, and analytics
 * events use the 1-based count under the noplaces type.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.places.PlaceEditActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.shared.nudges.NudgeTimer;

public class FirstPlaceNudge extends BaseNudge
{
    public FirstPlaceNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory() { return NudgeCategory.RETENTION; }
    @Override public int getPriority() { return 0; }
    /**
     * With isAlive's display-count check, only counts 0, 1 and 2 reach the copy methods, so each
     * variant is used once.
     */
    @Override public int getMaxDisplayCount() { return 3; }
    @Override protected int getColor() { return getContext().getResources().getColor(R.color.grape_primary); }
    @Override protected String getName() { return FirstPlaceNudge.class.getSimpleName(); }
    @Override public String getDeepLinkAction() { return getContext().getString(R.string.deeplink_addplacemap); }
    @Override public String getDeepLinkActionCopy() { return getContext().getString(R.string.add_place_all_caps); }

    @Override
    protected String getTextCopy()
    {
        Context context = getContext();
        switch (getDisplayCount())
        {
            case 0:
                return context.getString(R.string.nudge_firstplace_text_1);
            case 1:
                return context.getString(R.string.nudge_firstplace_text_2);
            default:
                return context.getString(R.string.nudge_firstplace_text_3);
        }
    }

    @Override
    protected String getTitleCopy()
    {
        Context context = getContext();
        switch (getDisplayCount())
        {
            case 0:
                return context.getString(R.string.nudge_firstplace_title_1);
            case 1:
                return context.getString(R.string.nudge_firstplace_title_2);
            default:
                return context.getString(R.string.nudge_firstplace_title_3);
        }
    }

    @Override
    protected PendingIntent getPendingIntent()
    {
        String circleId = CircleManager.getInstance(getContext()).getActiveCircleId();
        Intent intent = PlaceEditActivity.createAddIntent(getContext(), null, null, circleId);
        AnalyticsIntents.addTrackingExtras(intent, "push-client-open", "noplaces", getDisplayCount() + 1);
        // The category keeps this PendingIntent distinct under Intent.filterEquals from other
        // nudges built with request code 0.
        intent.addCategory(getName());
        // The map sits under the editor, so Back from it returns to the main map.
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
        FamilyMember member = circleDataManager.getCurrentMember();
        // createdAt is in seconds, hence the multiply by 1000. With an interval of one hour, for
        // example, a member who joined 30 minutes ago is not yet eligible.
        return (circle != null && member != null && circle.getPlaces().size() == 0 &&
                    System.currentTimeMillis() >= member.createdAt*1000l + NudgeTimer.getMinInterval(getContext()));
    }

    @Override
    public boolean isAlive()
    {
        if (!super.isAlive())
            return false;

        Circle currentCircle = CircleManager.getInstance(getContext()).getActiveCircle();
        // A null circle keeps the nudge alive; isActive then refuses to fire until a circle
        // exists.
        return (currentCircle == null || currentCircle.getPlaces().size() < 1);
    }

    @Override
    protected boolean onTrigger()
    {
        if (!super.onTrigger())
            return false;

        Analytics.track("push-client-receive", "type", "noplaces", "count", getDisplayCount() + 1);
        return true;
    }
}
