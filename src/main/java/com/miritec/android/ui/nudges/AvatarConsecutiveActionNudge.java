/*
 * Shows copy about adding photos for circle members and opens the invitee avatar list. It extends
 * Nudge directly, so none of BaseNudge's sign-in, display-cap or trigger-gap checks apply. When it
 * may fire rests entirely on ConsecutiveActionUtils.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.shared.ui.InviteeAvatarListActivity;
import com.miritec.android.map.pillar.consecutiveactions.ConsecutiveActionUtils;
import com.miritec.utils360.Nudge;

public class AvatarConsecutiveActionNudge extends Nudge
{
    public AvatarConsecutiveActionNudge(Context context) { super(context); }

    @Override public NudgeCategory getCategory() { return NudgeCategory.ACTIVATION; }
    @Override protected int getColor() { return getContext().getResources().getColor(R.color.grape_primary); }
    @Override protected String getName() { return AvatarConsecutiveActionNudge.class.getSimpleName(); }
    @Override public int getPriority() { return 0; }
    @Override protected int getSmallIcon() { return R.drawable.status_bar_checkin; }

    @Override
    protected String getTextCopy()
    {
        return getContext().getResources().getString(R.string.add_photos_for_circle_members);
    }

    @Override
    protected String getTitleCopy()
    {
        return getContext().getResources().getString(R.string.while_you_wait_for_others_to_join_ellipsis);
    }

    @Override protected PendingIntent getPendingIntent() { return InviteeAvatarListActivity.createPendingIntent(getContext()); }

    @Override
    public boolean isActive(long lastOccurrence)
    {
        // lastOccurrence is ignored; firing depends only on the consecutive-action step check.
        return ConsecutiveActionUtils.shouldShowInviteeAvatarStep(getContext());
    }

    @Override
    public boolean isAlive()
    {
        Circles circles = CircleManager.getInstance(getContext()).getCircles();
        // && binds tighter than ||, so this reads: no circles, or exactly one circle that is not
        // activated. Two or more circles end the nudge.
        return (circles == null || circles.size() == 0 || circles.size() == 1 && !circles.get(0).isActivated());
    }
}
