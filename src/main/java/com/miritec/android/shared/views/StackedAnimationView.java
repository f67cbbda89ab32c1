package com.miritec.android.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.DensityUtils;

public class StackedAnimationView extends LinearLayout {
    // The ordering of layout in this view is assumed to have an imageview
    // first and then have the text second.

    public static final int ANIMATION_IMAGEVIEW_INDEX = 0;
    public static final int TEXT_INDEX = 1;
    private static final int DISABLED_ALPHA = 64;
    private ImageView mAnimatedImageView;
    private TextView mTextView;
    private Animation mCurAnimation;
    private Context mContext;

    public StackedAnimationView(Context context) {
        super(context, null);
        init(context);
    }

    public StackedAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Inflate layout
    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stacked_animation_view, this, true);
        setOrientation(LinearLayout.VERTICAL);
        // A layout without a background is skipped by the draw pass unless it says it draws, and
        // onDraw below dims the children when disabled.
        setWillNotDraw(false);
        // Children are found by position, so the layout must list the ImageView first and the
        // TextView second, or these casts fail.
        mAnimatedImageView = (ImageView) getChildAt(ANIMATION_IMAGEVIEW_INDEX);
        mTextView = (TextView) getChildAt(TEXT_INDEX);
    }

    public void setText(int stringResourceId) {
        DensityUtils.checkMainThread();
        mTextView.setText(stringResourceId);
    }

    public void setText(String text) {
        DensityUtils.checkMainThread();
        mTextView.setText(text);
    }

    /**
     * One turn per second about the image centre at constant speed, repeating until stopped.
     * Calling this again replaces the previous animation.
     */
    public void startSpinningAnimation() {
        DensityUtils.checkMainThread();
        mCurAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mCurAnimation.setDuration(1000);
        mCurAnimation.setInterpolator(new LinearInterpolator());
        mAnimatedImageView.setAnimation(mCurAnimation);
        mCurAnimation.setRepeatCount(Animation.INFINITE);
        mCurAnimation.start();
    }

    /**
     * Unlike hardStopSpinningAnimation, this lets the turn in progress finish. Dropping the
     * reference makes repeated stop calls no-ops.
     */
    public void stopSpinningAnimation() {
        DensityUtils.checkMainThread();
        if (mCurAnimation != null) {
            // let's end current animation
            // we clear full rotation and then stop
            mCurAnimation.setRepeatCount(0);
            mCurAnimation = null;
        }
    }

    public void hardStopSpinningAnimation() {
        DensityUtils.checkMainThread();
        if (mCurAnimation != null) {
            mCurAnimation.cancel();
            mCurAnimation = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw runs before the children are drawn, so when disabled the layer saved here renders
        // them at 64/255 alpha, about 25%. The restore that follows this view's draw closes it.
        if (!this.isEnabled()) {
            canvas.saveLayerAlpha(null, DISABLED_ALPHA, Canvas.ALL_SAVE_FLAG);
        }
    }
}
