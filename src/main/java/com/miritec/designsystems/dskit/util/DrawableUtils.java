/*
 * Loads a drawable with the context's theme, gives it its own state and optionally tints it.
 */
package com.miritec.designsystems.dskit.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables of the design system.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * Returns a new drawable for resId, tinted with tintColor unless it is null. Bit 4 of
     * defaultsMask replaces tintColor with its default, null.
     */
    public static Drawable getDrawable(Context context, int resId, Integer tintColor, int defaultsMask, Object marker) {
        // With bit 4 set, any tint passed in is dropped and the drawable is returned untinted.
        if ((defaultsMask & 4) != 0) {
            tintColor = null;
        }
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        drawable = drawable.mutate();
        if (tintColor != null) {
            // SRC_IN keeps the drawable's shape and alpha and paints every visible pixel in the
            // tint colour.
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }
}
