/*
 * Shared base for timed nudges. isAlive adds a sign-in check and a per-nudge display cap, isActive
 * adds a minimum gap since the last trigger, and on trigger it posts an in-app notification with
 * the nudge's text and deep link. Subclasses supply copy, deep link and cap, and the nudges here
 * that override these methods call them first before adding their own conditions.
 */
package com.miritec.android.ui.nudges;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.shared.nudges.NudgeTimer;
import com.miritec.utils360.NudgeService;
import com.miritec.utils360.Nudge;

public abstract class BaseNudge extends Nudge
{
    /**
     * isAlive stays true only while NudgeService.getNextTriggerTime is at most this value.
     */
    private static final int MAX_OVERALL_NUDGES = 7;

    public BaseNudge(Context context) { super(context); }

    public abstract int getMaxDisplayCount();
    public abstract String getDeepLinkAction();
    public abstract String getDeepLinkActionCopy();

    @Override protected Bitmap getLargeIcon() { return null; }
    @Override protected int getSmallIcon() { return R.drawable.status_bar_checkin; }

    @Override
    public boolean isActive(long lastOccurrence)
    {
        return lastOccurrence - NudgeTimer.getMinInterval(getContext()) > NudgeService.getLastTriggerTime(getContext());
    }

    @Override
    public boolean isAlive()
    {
        return User.isAuthenticated(getContext()) &&
                NudgeService.getNextTriggerTime(getContext()) <= MAX_OVERALL_NUDGES &&
                getDisplayCount() < getMaxDisplayCount();
    }
    
    @Override
    protected boolean onTrigger()
    {
        String circleId = CircleManager.getInstance(getContext()).getActiveCircleId();
        String textCopy = getTextCopy();
        String deeplinkAction = getDeepLinkAction();
        String deeplinkActionCopy = getDeepLinkActionCopy();
        // Any empty piece means no notification is added and false is returned, so subclasses skip
        // their receive analytics.
        if (TextUtils.isEmpty(circleId) || TextUtils.isEmpty(textCopy) || TextUtils.isEmpty(deeplinkAction) || TextUtils.isEmpty(deeplinkActionCopy))
            return false;

        Notification notification = new Notification.Builder()
                .setCircle(circleId)
                .setType(PushNotificationType.TYPE_NUDGE)
                .setExtraMessage(textCopy)
                .setExtraDeepLinkAction(deeplinkAction, deeplinkActionCopy)
                .build();
        NotificationCenterHelper.getInstance(getContext()).addNotification(notification);
        return true;
    }
}
