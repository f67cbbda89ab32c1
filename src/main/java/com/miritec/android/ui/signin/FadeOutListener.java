/*
 * An animation listener that sets its view GONE when the animation ends, so the faded view no
 * longer takes space or receives touches; start and repeat do nothing.
 */
package com.miritec.android.ui.signin;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once its fade-out has run.
 */
class FadeOutListener implements Animation.AnimationListener {
    private final View view;

    FadeOutListener(IntroActivity activity, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
