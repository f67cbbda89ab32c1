package com.miritec.android.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.NetworkUtils;

/**
 * The badge on the drawer button: a red dot with the number of unread message threads of the
 * active circle, or an empty dot while offline.
 */
public class NavigationBadgeDrawable extends Drawable {

    private Context mContext;

    public NavigationBadgeDrawable(Context context) {
        mContext = context;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect clipBounds = canvas.getClipBounds();
        Rect newClipBounds = new Rect(clipBounds.left, clipBounds.top - DensityUtils.dpToPx(mContext, 20), clipBounds.right,
                clipBounds.bottom);
        // Save/restore keeps the clip from affecting later drawing on this canvas.
        canvas.save();
        canvas.clipRect(newClipBounds);

        // Unread threads of the active circle. Stays 0 with no active circle.
        int totalUnreadNotifications = 0;
        String circleId = CircleManager.getInstance(mContext).getActiveCircleId();
        if (!TextUtils.isEmpty(circleId)) {
            totalUnreadNotifications += MessageStore.getInstance(mContext).getUnreadCount(circleId);
        }
        // The count badge wins. The empty badge appears only when nothing is unread and the device
        // is offline.
        if (totalUnreadNotifications > 0) {
            drawBadge(canvas, String.valueOf(totalUnreadNotifications), DensityUtils.dpToPx(mContext, 31), DensityUtils.dpToPx(mContext, 4));
        } else if (!NetworkUtils.isOnline(mContext)) {
            drawBadge(canvas, null, DensityUtils.dpToPx(mContext, 31), DensityUtils.dpToPx(mContext, 4));
        }

        canvas.restore();
    }

    /** A red dot centred at (x, y) with the text in white, if any. */
    private void drawBadge(Canvas canvas, String text, int x, int y) {
        int radius = DensityUtils.dpToPx(mContext, 8);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y + radius, radius, paint);
        if (text != null) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * 1.4f);
            canvas.drawText(text, x, y + radius - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return DensityUtils.dpToPx(mContext, 35);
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
