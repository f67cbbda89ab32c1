/*
 * Draws a count badge centred on an image view, handing the drawing to BadgeDrawer only when the
 * count is positive; the badge centre is recomputed each time the view is resized.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miritec.android.shared.utils.BadgeDrawer;

public class BadgeView extends ImageView {
	
	private final Resources mResources;
	
	/**
	 * Badge centre coordinates. They stay at -1 until onSizeChanged runs, then hold half the width
	 * and half the height.
	 */
	private int mBadgeX = -1;
	private int mBadgeY = -1;
	
	private int mCount;

	
	private boolean mLightBackground = true;
	
	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mResources = context.getResources();
	}
	
	public void setCount(int count) {
		mCount = count;
		invalidate();
	}
	
	/**
	 * This does not invalidate, so the new background setting shows only on the next redraw.
	 */
	public void setLightBackground(boolean lightBackground) {
		mLightBackground = lightBackground;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBadgeX = w / 2;
		mBadgeY = h / 2;
	}

	@Override
    public void onDraw(Canvas canvas) {
		if (mCount > 0) {
			BadgeDrawer.draw(canvas, mResources, mCount, mBadgeX, mBadgeY, !mLightBackground, true);
		}
	}
}
