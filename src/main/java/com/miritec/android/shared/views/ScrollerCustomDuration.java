/*
 * Stretches or shortens each scroll started with an explicit duration by a settable factor,
 * leaving the rest of Scroller unchanged.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls take their usual time multiplied by a factor.
 */
public class ScrollerCustomDuration extends Scroller {
    /**
     * The default of 1 keeps the platform durations; the factor can be changed between scrolls.
     */
    private double scrollFactor = 1;

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDurationFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated: 250 ms with factor 1.5 gives 375 ms, and 333 ms with factor
        // 0.5 gives 166 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }
}
