/*
 * Nudge for a user who is alone in the active circle, asking them to invite others through the
 * circle code share screen placed above the main map. isActive lets it fire when the circle has
 * exactly one member and the current member's account is at least the minimum interval old.
 * isAlive ends it once the circle has more than one member or six showings are reached. Each
 * showing picks the next text variant, and receive and open analytics carry the 1-based count
 * under the noinvites type.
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
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.shared.nudges.NudgeTimer;

public class InviteNudge extends BaseNudge
{
    public InviteNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory() { return NudgeCategory.ACTIVATION; }
    @Override public int getPriority() { return 0; }
    /**
     * Counts 0 to 5 pass isAlive, so each of the six texts appears once.
     */
    @Override public int getMaxDisplayCount() { return 6; }
    @Override protected int getColor() { return getContext().getResources().getColor(R.color.grape_primary); }
    @Override protected String getName() { return InviteNudge.class.getSimpleName(); }
    @Override public String getDeepLinkAction() { return getContext().getString(R.string.deeplink_addmember); }
    @Override public String getDeepLinkActionCopy() { return getContext().getString(R.string.invite_all_caps); }

    @Override
    protected String getTextCopy()
    {
        Context context = getContext();
        switch (getDisplayCount())
        {
            case 0:
                return context.getString(R.string.nudge_invite_text_1);
            case 1:
                return context.getString(R.string.nudge_invite_text_2);
            case 2:
                return context.getString(R.string.nudge_invite_text_3);
            case 3:
                return context.getString(R.string.nudge_invite_text_4);
            case 4:
                return context.getString(R.string.nudge_invite_text_5);
            default:
                return context.getString(R.string.nudge_invite_text_6);
        }
    }

    @Override
    protected String getTitleCopy()
    {
        CircleManager circleDataManager = CircleManager.getInstance(getContext());
        Circle circle = circleDataManager.getActiveCircle();
        // With an active circle the title is just its name; the first-name form is used only when
        // no circle is active.
        if (circle != null)
            return circle.getName();

        FamilyMember me = circleDataManager.getCurrentMember();
        String firstName = me.firstName;
        return getContext().getString(R.string.nudge_invite_title_1, firstName);
    }

    @Override
    protected PendingIntent getPendingIntent()
    {
        String circleId = CircleManager.getInstance(getContext()).getActiveCircleId();
        Intent intent = CircleCodeShareActivity.createIntent(getContext(), circleId, false);
        AnalyticsIntents.addTrackingExtras(intent, "push-client-open", "noinvites", getDisplayCount() + 1);
        // Categories count in Intent.filterEquals, so this keeps its PendingIntent from being
        // merged with ActivateNudge's, which targets the same activity with request code 0.
        intent.addCategory(getName());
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
        // A member count of exactly 1 means the circle has a single member. createdAt is in
        // seconds, so it is scaled to milliseconds before the interval is added.
        return (circle != null && circle.getMemberCount() == 1 && member != null &&
                    System.currentTimeMillis() >= member.createdAt*1000l + NudgeTimer.getMinInterval(getContext()));
    }

    @Override
    public boolean isAlive()
    {
        if (!super.isAlive())
            return false;

        Circle circle = CircleManager.getInstance(getContext()).getActiveCircle();
        // A count of 1 or less keeps the nudge alive, while isActive demands exactly 1 to fire.
        return (circle == null || circle.getMemberCount() <= 1);
    }

    @Override
    protected boolean onTrigger()
    {
        if (!super.onTrigger())
            return false;

        // Runs only after the base class has posted the notification, so failed triggers are not
        // counted as received.
        Analytics.track("push-client-receive", "type", "noinvites", "count", getDisplayCount() + 1);
        return true;
    }
}
