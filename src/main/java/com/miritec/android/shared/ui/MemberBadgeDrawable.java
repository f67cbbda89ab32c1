/*
 * Draws a status dot ringed in white in the bottom-right corner of its bounds. Its size comes from
 * the bounds, and its colour comes from the member's state, read once in the constructor.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miritec.android.core.models.gson.FamilyMember;

/**
 * The state dot drawn over a member's avatar, in its lower right corner: green while the member
 * is located, red when the connection is lost, gray otherwise.
 */
public class MemberBadgeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MemberBadgeDrawable(Context context, FamilyMember member) {
        density = context.getResources().getDisplayMetrics().density;
        FamilyMember.State state = member.getState();
        // ACTIVE is green, STALE red, every other state gray; the colour is fixed here, so a later
        // state change needs a new drawable.
        paint.setColor(state == FamilyMember.State.ACTIVE ? Color.rgb(0x4C, 0xAF, 0x50)
                : state == FamilyMember.State.STALE ? Color.rgb(0xF4, 0x43, 0x36) : Color.GRAY);
        ring.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Radius is an eighth of the shorter side: 48×48 bounds give 6, and with density 2 the
        // centre sits 8 px in from the right and bottom, so the ring of radius 8 touches both
        // edges.
        float radius = Math.min(bounds.width(), bounds.height()) / 8f;
        float x = bounds.right - radius - density;
        float y = bounds.bottom - radius - density;
        // The ring is drawn first and one density pixel wider, so the dot on top leaves that pixel
        // as a white outline.
        canvas.drawCircle(x, y, radius + density, ring);
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        ring.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the dot takes the filter; the ring stays white.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
