/*
 * Chooses one of three colours from the member when it is built, then draws a filled circle in the
 * lower right corner of its bounds, sized from the shorter side.
 */
package com.miritec.android.ui;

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
 * The dot at an avatar's lower right that tells a member's state: green while connected, orange
 * when the connection is lost, grey while an invitation waits.
 */
public class MemberBadgeDrawable extends Drawable {
    static final int CONNECTED = Color.rgb(0x2E, 0xAD, 0x4B);
    static final int STALE = Color.rgb(0xF3, 0x9C, 0x12);
    static final int INVITED = Color.GRAY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MemberBadgeDrawable(Context context, FamilyMember member) {
        // A pending invite wins over the member's state, and any state other than ACTIVE gives the
        // stale colour; the colour is fixed here, so later changes to the member do not show.
        paint.setColor(member.features != null && member.features.pendingInvite ? INVITED
                : member.getState() == FamilyMember.State.ACTIVE ? CONNECTED : STALE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For 60×48 bounds the radius is 8; the centre sits 8 px in from the right and bottom
        // edges, so the dot touches both, and its diameter is a third of the shorter side.
        float radius = Math.min(bounds.width(), bounds.height()) / 6f;
        canvas.drawCircle(bounds.right - radius, bounds.bottom - radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter go to the one paint, so they apply to the dot the next time
        // it is drawn.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because everything outside the dot is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
