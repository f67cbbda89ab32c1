package com.miritec.android.shared.nudges;

import android.content.Context;
import android.graphics.Bitmap;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.User;
import com.miritec.utils360.Nudge;
import com.miritec.utils360.NudgeService;

@Deprecated
public abstract class BaseNudge extends Nudge {

    /**
     * The check in isAlive uses <=, so nudges stay alive while the overall count is up to and
     * including this value.
     */
    private static final int MAX_OVERALL_NUDGES = 7;

    public BaseNudge(Context context) {
        super(context);
    }

    /**
     * Defines the maximum number of times this nudge should be displayed
     */
    public abstract int getMaxDisplayCount();

    /**
     * Returns true if the user is authenticated and neither the overall nudge limit
     * nor this nudge's display limit has been reached.
     */
    @Override
    public boolean isAlive() {
        return User.isAuthenticated(getContext()) &&
                NudgeService.getNextTriggerTime(getContext()) <= MAX_OVERALL_NUDGES &&
                getDisplayCount() < getMaxDisplayCount();
    }

    /**
     * Returns true if the nudge is due and should be raised.
     */
    @Override
    public boolean isActive(long lastDisplayedTime) {
        long minInterval = NudgeTimer.getMinInterval(getContext());
        // Due only when lastDisplayedTime is more than the minimum interval after the last nudge
        // time. With 55 minutes, a last nudge at 10:00 makes any time after 10:55 due.
        return (lastDisplayedTime - minInterval) > NudgeService.getLastTriggerTime(getContext());
    }

    @Override
    protected int getSmallIcon() {
        return R.drawable.status_bar_checkin;
    }

    @Override
    protected Bitmap getLargeIcon() {
        return null;
    }

    @Override
    protected boolean onTrigger() {
        return false;
    }

    public abstract String getDeepLinkActionCopy();

    public abstract String getDeepLinkAction();
}
