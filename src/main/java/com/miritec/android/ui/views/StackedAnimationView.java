package com.miritec.android.ui.views;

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
import com.miritec.android.utils.BroadcastHelper;

/**
 * A TextView with an ImageView stacked above it, intended for using
 * the image as an animation.
 */
public class StackedAnimationView extends LinearLayout {

    /**
     * 64 of 255 is roughly 25% opacity while disabled.
     */
    private static final int DISABLED_ALPHA = 64;
    public static final int ANIMATION_IMAGEVIEW_INDEX = 0;
    public static final int TEXT_INDEX = 1;

    private Context mContext;
    private ImageView mAnimatedImageView;
    private TextView mTextView;
    private Animation mCurAnimation;

    public StackedAnimationView(Context context) {
        super(context, null);
        init(context);
    }

    public StackedAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stacked_animation_view, this, true);
        setOrientation(LinearLayout.VERTICAL);

        // Relies on the inflated layout holding the image first and the text second.
        mAnimatedImageView = (ImageView)getChildAt(ANIMATION_IMAGEVIEW_INDEX);
        mTextView = (TextView)getChildAt(TEXT_INDEX);
    }

    /**
     * Cancel the animation.
     */
    public void hardStopSpinningAnimation() {
        BroadcastHelper.assertMainThread();
        // Safe to call when nothing is running.
        if (mCurAnimation != null) {
            mCurAnimation.cancel();
            mCurAnimation = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isEnabled()) {
            // Children draw after onDraw, so while disabled they land in this layer at
            // DISABLED_ALPHA.
            canvas.saveLayerAlpha(null, DISABLED_ALPHA, Canvas.ALL_SAVE_FLAG);
        }
    }

    /**
     * Set the string resource.
     *
     * @param stringResourceId string resource to set
     */
    public void setText(int stringResourceId) {
        BroadcastHelper.assertMainThread();
        mTextView.setText(stringResourceId);
    }

    /**
     * Set the text in the text view.
     *
     * @param text text to show
     */
    public void setText(String text) {
        BroadcastHelper.assertMainThread();
        mTextView.setText(text);
    }

    /**
     * Start a spinning animation in the stacked imageview.
     */
    public void startSpinningAnimation() {
        BroadcastHelper.assertMainThread();
        // One linear turn per second around the image center, repeating until stopped. Ending at
        // 359 avoids repeating the 0-degree frame where cycles join.
        mCurAnimation = new RotateAnimation(0.0f, 359.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mCurAnimation.setDuration(1000l);
        mCurAnimation.setInterpolator(new LinearInterpolator());
        mAnimatedImageView.setAnimation(mCurAnimation);
        mCurAnimation.setRepeatCount(Animation.INFINITE);
        mCurAnimation.start();
    }

    /**
     * Stops the animation in a visually pleasing way: the repeat count is set to 0,
     * so the current cycle finishes instead of being cut off.
     *
     * Use hardStopSpinningAnimation() to cancel it immediately.
     */
    public void stopSpinningAnimation() {
        BroadcastHelper.assertMainThread();
        if (mCurAnimation != null) {
            // The current turn finishes before stopping. Dropping the reference means a later
            // hardStopSpinningAnimation cannot cancel that last turn.
            mCurAnimation.setRepeatCount(0);
            mCurAnimation = null;
        }
    }
}
