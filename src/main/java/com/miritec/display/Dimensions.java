/*
 * Scales a dp size by the display's density: 16 dp at a density of 2 gives 32 px, returned as a
 * float for the caller to round.
 */
package com.miritec.display;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent sizes to pixels of the context's display.
 */
public final class Dimensions {
    private Dimensions() {
    }

    public static float toPixels(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
