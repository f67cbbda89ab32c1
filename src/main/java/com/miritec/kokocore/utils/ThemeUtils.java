/*
 * Answers theme choices from screen size alone, by delegating to ScreenUtils; nothing here reads
 * the theme itself.
 */
package com.miritec.kokocore.utils;

import android.content.Context;

import app.shared.arch.utils.ScreenUtils;

/**
 * The theme's settings for the screen at hand.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether texts take their alternate, smaller style: on a compact screen. */
    public static boolean getTextStyleMode(Context context) {
        return ScreenUtils.isCompactScreen(context);
    }
}
