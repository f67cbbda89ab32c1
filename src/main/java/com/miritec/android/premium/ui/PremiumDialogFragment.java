/*
 * Base for premium dialogs that show full-screen, translucent and without a title, and can be
 * cancelled. On start the dialog_main view scales with a bounce while fading in, a touch outside
 * the hook_dialog_background view dismisses, and dismiss fades the whole view out over 400 ms
 * before really closing. Subclass layouts must contain both of those view ids.
 */
package com.miritec.android.premium.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.ViewAnimations;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.BaseDialogFragment;

public abstract class PremiumDialogFragment extends BaseDialogFragment {

    /**
     * Stops repeated dismiss calls from starting a second fade while one is running; it is reset
     * when the fade ends.
     */
    private boolean mIsDismissing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        final View backgroundView = view.findViewById(R.id.hook_dialog_background);
        // Compares raw screen coordinates with the background's on-screen bounds, e.g. with a left
        // edge at 100 and width 300, a touch at x 450 is outside, dismisses and consumes the
        // event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = event.getRawX();
                final float y = event.getRawY();
                boolean ret = false;
                final int[] pos = new int[2];
                backgroundView.getLocationOnScreen(pos);
                if (x < pos[0] || x > pos[0] + backgroundView.getWidth() ||
                        y < pos[1] || y > pos[1] + backgroundView.getHeight()) {
                    dismiss();
                    ret = true;
                }
                return ret;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        final View view = getView();
        final View dialog = view.findViewById(R.id.dialog_main);
        // The bounce and the fade-in run together, both over 400 ms.
        ViewAnimations.scaleBounce(dialog, 400, 1.2f, 0.9f).start();

        final ObjectAnimator alpha = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f);
        alpha.setDuration(400);
        alpha.start();
    }

    @Override
    public void dismiss() {
        if (!mIsDismissing) {
            mIsDismissing = true;
            //dialog fade effect
            final ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "alpha", 1f, 0f);
            animator.setDuration(400);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsDismissing = false;
                    // Calls the base dismiss directly, since calling this class's dismiss again
                    // would only start another fade.
                    PremiumDialogFragment.super.dismiss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animator.start();
        }
    }

    @Override
    public Analytics.Category getCategory() {
        return Analytics.Category.PREMIUM;
    }

}
