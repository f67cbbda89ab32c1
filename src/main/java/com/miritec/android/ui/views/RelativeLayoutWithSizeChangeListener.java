/*
 * A RelativeLayout that reports its size in dp to one listener. onLayout, when bounds changed, and
 * onSizeChanged convert the pixel size to dp and store it. All reports go through mRunnable,
 * posted to the view's queue, so the listener runs after the current pass. Sizes are recorded only
 * while a listener is set, so setting one posts the last stored values, 0x0 if none were recorded
 * yet.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.miritec.android.shared.utils.DensityUtils;

public class RelativeLayoutWithSizeChangeListener extends RelativeLayout {

    public interface OnSizeChangeListener {
        public void onSizeChanged(int dpWidth, int dpHeight);
    }

    int mDpWidth = 0;
    int mDpHeight = 0;
    boolean mAttached = false;
    OnSizeChangeListener mListener;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mAttached && mListener != null) {
                // This reposts the stored size after every global layout, even without a size
                // change, so the listener can receive the same size repeatedly.
                post(mRunnable);
            }
        }
    };

    final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // These are checked again because the view may detach, or the listener be cleared,
            // between posting and running.
            if (mAttached && mListener != null) {
                mListener.onSizeChanged(mDpWidth, mDpHeight);
            }
        }
    };

    public RelativeLayoutWithSizeChangeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RelativeLayoutWithSizeChangeListener(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttached = true;
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAttached = false;
        getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The size is recomputed only when the bounds actually changed.
        if (changed && mListener != null) {
            mDpWidth = DensityUtils.pxToDp(getContext(), r - l);
            mDpHeight = DensityUtils.pxToDp(getContext(), b - t);

            post(mRunnable);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mListener != null) {
            mDpWidth = DensityUtils.pxToDp(getContext(), w);
            mDpHeight = DensityUtils.pxToDp(getContext(), h);

            post(mRunnable);
        }
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mListener = listener;

        // The size is posted right away so the new listener gets the current stored size without
        // waiting for a layout.
        post(mRunnable);
    }
}
