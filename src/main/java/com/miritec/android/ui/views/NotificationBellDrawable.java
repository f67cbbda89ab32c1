/*
 * Draws a notification bell centred in its bounds. When the circle manager reports an active
 * circle id, it also draws a badge with that circle's unread count beside the bell. It must be
 * built on the main thread. Positions are computed lazily on the first draw and kept in static
 * fields, so they are computed once and reused by every instance, even if later bounds differ.
 * activeCircleChange only invalidates, so the next draw reads the current circle id and count.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.shared.utils.BadgeDrawer;
import com.miritec.android.shared.utils.DensityUtils;

public class NotificationBellDrawable extends Drawable {
    /**
     * A value of -1 means the positions have not yet been computed; the fields are static, so all
     * instances share them.
     */
    private static int mBellX = -1;
    private static int mBellY = -1;
    private static int mBadgeX = -1;
    private static int mBadgeY = -1;

    final Context mContext;
    final Resources mResources;
    final Bitmap mBell;
    final NotificationCenterHelper mNotificationCenterManager;
    final CircleManager mCirclesManager;

    public NotificationBellDrawable(Context context) {
        DensityUtils.checkMainThread();

        mResources = context.getResources();
        // Only the application context is kept, while the passed context is used to fetch
        // resources and singletons.
        mContext = context.getApplicationContext();
        mBell = BitmapFactory.decodeResource(mResources, R.drawable.topbar_icon_notification);
        mNotificationCenterManager = NotificationCenterHelper.getInstance(context);
        mCirclesManager = CircleManager.getInstance(context);
    }

    private void initializeSpacing(Canvas canvas, Rect rect) {
        if (mBellX == -1) {
            int canvasWidth = rect.right - rect.left;
            int canvasHeight = rect.bottom - rect.top;
            int bellWidth = mBell.getWidth();
            int bellHeight = mBell.getHeight();

            // With 48x48 bounds and a 24x24 bell, the bell lands at (12, 12); the badge goes 3dp
            // right of centre at y = 24 - 12 = 12, level with the bell's top.
            mBellX = (canvasWidth - bellWidth) / 2;
            mBellY = (canvasHeight - bellHeight) / 2;
            mBadgeX = canvasWidth / 2 + (int) DensityUtils.dpToPx(mResources, 3);
            mBadgeY = canvasHeight / 2 - bellHeight / 2;
        }
    }

    public void activeCircleChange() {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBellX == -1) {
            Rect canvasBounds = this.getBounds();
            initializeSpacing(canvas, canvasBounds);
        }

        canvas.drawBitmap(mBell, mBellX, mBellY, null);

        String activeCircleId = mCirclesManager.getActiveCircleId();
        // A null or empty id means there is no active circle, so no badge is drawn.
        if (!TextUtils.isEmpty(activeCircleId)) {
            BadgeDrawer.draw(canvas, mResources, mNotificationCenterManager.getUnreadCount(activeCircleId), mBadgeX, mBadgeY, true, false);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return mBell.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBell.getWidth();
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
