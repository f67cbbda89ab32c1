/*
 * Draws a count badge for one circle. At every draw it asks the notification helper for that
 * circle's unread and seen counts and checks whether it is the active circle. Nothing is drawn
 * until setCircleToListen gives a non-empty id. Alpha and colour filters have no effect, and the
 * intrinsic size comes from the badge dimensions.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.shared.utils.BadgeDrawer;
import com.miritec.android.shared.utils.DensityUtils;

/**
 * Draws the notification count badge of a circle.
 *
 * The circle to listen to may only be set from the main thread.
 */
public class SpinnerNotificationCountDrawable extends Drawable {

    private final Context mContext;
    private final Resources mResources;

    private String mCircleId;

    public SpinnerNotificationCountDrawable(Context context) {
       mContext = context;
       mResources = mContext.getResources();
   }

   @Override
   public void draw(Canvas canvas) {
      if (TextUtils.isEmpty(mCircleId)) {
          return;
      }

      final Rect bounds = getBounds();

      final int width = bounds.right - bounds.left;
      final int height = bounds.bottom - bounds.top;

      final NotificationCenterHelper notificationHelper = NotificationCenterHelper.getInstance(mContext);
      final int numUnseenNotifications = notificationHelper.getUnreadCount(mCircleId);

      final int numSeenNotifications = notificationHelper.getSeenCount(mCircleId);
      // The badge shows both kinds together, e.g. 3 unread plus 2 seen shows 5.
      final int totalNumNotifications = numUnseenNotifications + numSeenNotifications;

      final boolean isCircleActive = mCircleId.equals(CircleManager.getInstance(mContext).getActiveCircleId());

      // The badge centre is half the bounds' width and height.
      BadgeDrawer.draw(canvas, mResources, totalNumNotifications,
              width / 2, height / 2, isCircleActive, false);
   }

   @Override
   public void setAlpha(int alpha) {
      // ignore
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
      // ignore
   }

   @Override
   public int getIntrinsicWidth() {
       return BadgeDrawer.getBadgeWidth(mResources);
   }

   @Override
   public int getIntrinsicHeight() {
       return BadgeDrawer.getBadgeHeight(mResources);
   }

   @Override
   public int getOpacity() {
      return 0;
   }

   public void setCircleToListen(String circleId) {
       DensityUtils.checkMainThread();
       // Setting the id does not invalidate the drawable, so the new circle's count appears on the
       // next draw.
       mCircleId = circleId;
   }
}
