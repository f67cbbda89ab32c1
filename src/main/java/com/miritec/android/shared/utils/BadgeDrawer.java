/*
 * Paints a circular count badge sized in density-independent units; getBadgeWidth and
 * getBadgeHeight let callers reserve space for it.
 */
package com.miritec.android.shared.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a count badge: a red dot with the number in white, centred on a point.
 */
public final class BadgeDrawer {
    private static final float RADIUS_DP = 9f;
    private static final float OUTLINE_DP = 1.5f;

    private BadgeDrawer() {
    }

    /** The dot's width in pixels, without an outline. */
    public static int getBadgeWidth(Resources res) {
        // At density 2 the radius is 18 px, so the dot is 36 px wide.
        return Math.round(2 * RADIUS_DP * res.getDisplayMetrics().density);
    }

    public static int getBadgeHeight(Resources res) {
        return getBadgeWidth(res);
    }

    /**
     * The outline, when asked for, sets the dot off its background: white on a dark one, dark
     * gray on a light one.
     */
    public static void draw(Canvas canvas, Resources res, int count, int x, int y, boolean darkBackground, boolean outlined) {
        float density = res.getDisplayMetrics().density;
        float radius = RADIUS_DP * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (outlined) {
            paint.setColor(darkBackground ? Color.WHITE : Color.DKGRAY);
            // Drawn first and 1.5 dp larger, so the red dot covers its middle and leaves only a
            // ring.
            canvas.drawCircle(x, y, radius + OUTLINE_DP * density, paint);
        }
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 1.2f);
        // Counts over 99 read "99+"; ascent is negative, so subtracting half of descent plus
        // ascent puts the text's middle on y.
        canvas.drawText(count > 99 ? "99+" : String.valueOf(count), x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
