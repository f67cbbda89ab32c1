package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miritec.android.notifications.CircleNotificationStore;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.NetworkUtils;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.utils.BadgeUtils;
import com.miritec.android.utils.BroadcastHelper;

public class NavigationBadgeDrawable extends Drawable {

    private Context mContext;

    public NavigationBadgeDrawable(Context context) {
        mContext = context;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect clipBounds = canvas.getClipBounds();
        Rect newClipBounds = new Rect(clipBounds.left, clipBounds.top - BroadcastHelper.dpToPx(mContext, 20), clipBounds.right,
                clipBounds.bottom);
        // Save/restore keeps the clip from affecting later drawing on this canvas.
        canvas.save();
        canvas.clipRect(newClipBounds);

        // Notification-centre unread items plus the circle badge count for the active circle.
        // Stays 0 with no active circle.
        int totalUnreadNotifications = 0;
        String circleId = CircleDataManager.getInstance(mContext).getActiveCircleId();
        if (!TextUtils.isEmpty(circleId)) {
            totalUnreadNotifications += NotificationCenterHelper.getInstance(mContext).getUnreadCount(circleId);
            totalUnreadNotifications += CircleNotificationStore.getInstance(mContext).getBadgeCount(circleId);
        }
        // The count badge wins. The empty badge appears only when nothing is unread and the device
        // is offline.
        if (totalUnreadNotifications > 0) {
            BadgeUtils.drawBadge(canvas, mContext.getResources(), totalUnreadNotifications, BroadcastHelper.dpToPx(mContext, 31),
                    BroadcastHelper.dpToPx(mContext, 4));
        } else if (!NetworkUtils.isConnected(mContext)) {
            BadgeUtils.drawEmptyBadge(canvas, mContext.getResources(), BroadcastHelper.dpToPx(mContext, 31), BroadcastHelper.dpToPx(mContext, 4));
        }

        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return BroadcastHelper.dpToPx(mContext, 35);
    }

    @Override
    public int getIntrinsicWidth() {
        // Drawable's default of -1 means no intrinsic width, so any given width is used. The
        // height is fixed at 35dp.
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
