/*
 * Builds, without starting, a confetti manager over the container, using three colour resources
 * resolved through ColorResolver on each call.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.belroria.android.c.R;
import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;

/**
 * The confetti that the map plays when a member is picked from the list: one burst in the app's
 * colours, falling over the given container, started by animate().
 */
public final class ConfettiUtils {

    private ConfettiUtils() {
    }

    public static ConfettiManager createConfettiView(Context context, ViewGroup container) {
        int[] colors = {ColorResolver.resolve(context, R.color.grape_primary),
                ColorResolver.resolve(context, R.color.main_blueberry_500),
                ColorResolver.resolve(context, R.color.main_kiwi_500)};
        // 100 pieces are released at once, and an emission time of 0 adds none later, so it is a
        // single burst.
        return CommonConfetti.rainingConfetti(container, colors).getConfettiManager()
                .setNumInitialCount(100)
                .setEmissionDuration(0);
    }
}
