/*
 * Builds, but does not start, ObjectAnimators that move scaleX and scaleY together through the
 * same values, so the view keeps its proportions. The caller starts them or combines them in sets.
 */
package com.miritec.android.shared.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Scale animations of the premium screens.
 */
public final class ViewAnimations {

    private ViewAnimations() {
    }

    /** Grows the view from startScale to scale. */
    public static Animator createScaleAnimator(View view, int durationMillis, float scale, float startScale) {
        // The two scales are swapped here into start-to-end order.
        return scale(view, durationMillis, startScale, scale);
    }

    /** Pops the view in: from nothing past overshoot, back below to undershoot, then to full size. */
    public static Animator scaleBounce(View view, int durationMillis, float overshoot, float undershoot) {
        // The four values split the duration evenly: 600 ms gives 200 ms from 0 to overshoot, 200
        // ms down to undershoot and 200 ms up to 1.
        return scale(view, durationMillis, 0f, overshoot, undershoot, 1f);
    }

    private static Animator scale(View view, int durationMillis, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, values), PropertyValuesHolder.ofFloat(View.SCALE_Y, values));
        animator.setDuration(durationMillis);
        return animator;
    }
}
