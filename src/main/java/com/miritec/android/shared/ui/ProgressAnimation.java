/*
 * Steps a progress bar linearly between two values over 500 ms of animation time.
 */
package com.miritec.android.shared.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar from one value to another over half a second.
 */
public class ProgressAnimation extends Animation {
    private final ProgressBar progressBar;
    private final int from;
    private final int to;

    public ProgressAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear in the interpolated time and truncated to an int: from 20 to 80, time 0.5 sets 50
        // and time 0.99 sets 79.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
