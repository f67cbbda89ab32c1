/*
 * Nudges a user whose active circle has other members but is not yet activated to share the circle
 * code. isAlive decides whether the nudge may still show at all, and isActive whether it may fire
 * now; each starts with the BaseNudge check. The display count picks one of six text variants and
 * is sent, counted from 1, with the receive and open analytics events. onTrigger records the
 * receipt only after the base class has posted the in-app notification.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.shared.nudges.NudgeTimer;

import java.util.List;

public class ActivateNudge extends BaseNudge
{
    public ActivateNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory()        { return NudgeCategory.ACTIVATION; }
    @Override public int getPriority()                  { return 1; }
    /**
     * BaseNudge.isAlive needs the display count below this, so only counts 0 to 5 reach
     * getTextCopy.
     */
    @Override public int getMaxDisplayCount()           { return 6; }
    @Override protected int getColor()                  { return getContext().getResources().getColor(R.color.grape_primary); }
    @Override protected String getName()                { return ActivateNudge.class.getSimpleName(); }
    @Override public String getDeepLinkAction()         { return getContext().getString(R.string.deeplink_multiplependinginvites); }
    @Override public String getDeepLinkActionCopy()     { return getContext().getString(R.string.invite_all_caps); }

    @Override
    protected String getTextCopy()
    {
        Context context = getContext();
        switch (getDisplayCount())
        {
            // If the second member is INVITED and has a first name such as Ann, text_1 is
            // formatted with Ann. If that member has joined or has no name, or the circle has
            // fewer than two members, text_2 is used, which is the same text as count 1.
            case 0:
                FamilyMember member = null;
                List<FamilyMember> members = CircleManager.getInstance(getContext()).getActiveCircle().getFamilyMembers();

                // Name the circle's second member while they are still only invited.
                if (members.size() >= 2)
                {
                    member = members.get(1);
                }

                return (member != null && member.getState() == FamilyMember.State.INVITED && !TextUtils.isEmpty(member.firstName)) ?
                            context.getString(R.string.nudge_activate_text_1, member.firstName) :
                            context.getString(R.string.nudge_activate_text_2);
            case 1: return context.getString(R.string.nudge_activate_text_2);
            case 2: return context.getString(R.string.nudge_activate_text_3);
            case 3: return context.getString(R.string.nudge_activate_text_4);
            case 4: return context.getString(R.string.nudge_activate_text_5);
            default: return context.getString(R.string.nudge_activate_text_6);
        }
    }

    @Override
    protected String getTitleCopy()
    {
        Circle circle = CircleManager.getInstance(getContext()).getActiveCircle();
        // No active circle counts as zero pending and gives a null title. Otherwise pending both
        // selects the plural form and fills it in; for example, 3 picks the form for 3 and inserts
        // 3.
        int pending = (circle != null) ? circle.getPendingCount() : 0;
        return (pending >= 1) ? getContext().getResources().getQuantityString(R.plurals.nudge_activate_title_1, pending, pending) : null;
    }

    @Override
    protected PendingIntent getPendingIntent()
    {
        String circleId = CircleManager.getInstance(getContext()).getActiveCircleId();
        Intent intent = CircleCodeShareActivity.createIntent(getContext(), circleId, false);
        AnalyticsIntents.addTrackingExtras(intent, "push-client-open", "notactivated", getDisplayCount() + 1);
        // Categories count in Intent.filterEquals, so this keeps the PendingIntent apart from
        // InviteNudge's, which opens the same activity with request code 0.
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

        long current = System.currentTimeMillis();
        // Needs two or more members, an unactivated circle and a known current member. Both the
        // latest invite and the member's sign-up must be at least the minimum interval old;
        // createdAt is in seconds, hence the multiply by 1000.
        return (circle != null && circle.getMemberCount() >= 2 && !circle.isActivated() && member != null &&
                    current >= circle.mostRecentInviteTimeMillis() + NudgeTimer.getMinInterval(getContext()) &&
                    current >= member.createdAt * 1000l + NudgeTimer.getMinInterval(getContext()));
    }

    @Override
    public boolean isAlive()
    {
        if (!super.isAlive())
            return false;

        Circle circle = CircleManager.getInstance(getContext()).getActiveCircle();
        // A missing circle keeps the nudge alive, while isActive still blocks firing until a
        // circle exists.
        return (circle == null || !circle.isActivated());
    }

    @Override
    protected boolean onTrigger()
    {
        if (!super.onTrigger())
            return false;

        Analytics.track("push-client-receive", "type", "notactivated", "count", getDisplayCount() + 1);
        return true;
    }
}
