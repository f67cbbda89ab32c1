/*
 * Reads the screen height in dp from the context's current configuration on every call, so nothing
 * is cached between calls.
 */
package app.shared.arch.utils;

import android.content.Context;

/**
 * What kind of screen the app is shown on.
 */
public final class ScreenUtils {
    private static final int COMPACT_HEIGHT_DP = 640;

    private ScreenUtils() {
    }

    /** A screen less than 640dp high, where the first-use screens take their smaller texts. */
    public static boolean isCompactScreen(Context context) {
        return context.getResources().getConfiguration().screenHeightDp < COMPACT_HEIGHT_DP;
    }
}
