/*
 * Avatars go through toCircle, which crops the source to a centred square and masks it round.
 * Times and distances become display text: times as relative minutes, distances in feet or miles.
 */
package com.miritec.android.shared.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.format.DateUtils;

/**
 * Helpers of the oldest screens: round avatars, times and distances as they show them.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The bitmap cut to a circle (of its smaller side); recycles the source when asked. */
    public static Bitmap toCircle(Bitmap source, boolean recycleSource) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap circle = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An opaque disc is drawn first; SRC_IN then keeps source pixels only where the disc is,
        // so the corners stay transparent.
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the square: a 200x100 source gives side 100, left 50, top 0.
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        if (recycleSource && circle != source) {
            source.recycle();
        }
        return circle;
    }

    /** A member's avatar as the screens show it: round. */
    public static Bitmap createAvatarBitmap(Bitmap source, boolean recycleSource) {
        return toCircle(source, recycleSource);
    }

    /** "5 minutes ago" and the like, for a time in milliseconds; "" for none. */
    public static String getRelativeTime(long time) {
        // Zero or a negative value means no time and gives an empty string.
        if (time <= 0) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatTimeAgo(long time) {
        return getRelativeTime(time);
    }

    /** A distance given in meters, shown in feet or miles. */
    public static String formatDistance(float meters) {
        // Meters become whole feet: 50 m is 164 ft and 1000 m is 3281 ft. An int argument picks
        // the feet overload below, so meters must be passed as a float.
        return formatDistance(Math.round(meters * 3.2808f));
    }

    /** A distance in feet: "164 ft" below a tenth of a mile, else miles with one decimal. */
    public static String formatDistance(int feet) {
        // 528 ft is a tenth of a mile; from there on the result is in miles, e.g. 3281 ft gives
        // "0.6 mi". Locale.US keeps the decimal point a dot.
        if (feet < 528) {
            return feet + " ft";
        }
        return String.format(java.util.Locale.US, "%.1f mi", feet / 5280f);
    }
}
