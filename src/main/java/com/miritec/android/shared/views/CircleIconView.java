/*
 * Draws a circle's icon inside a coloured ring; the DARK style also draws a wider background
 * stroke under the ring. setCircle sets the ring colour from the circle and picks the icon bitmap
 * by circle type and style. onSizeChanged derives the ring width, icon inset and drawable choice
 * from the view size and reloads the bitmap. Nothing is drawn until a bitmap has been decoded.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.CircleType;
import com.miritec.android.res.ViewStyleables;

public class CircleIconView extends View {

	/**
	 * LIGHT selects the purple small icons; DARK selects the white small icons and adds the
	 * background stroke.
	 */
	public static enum Style {
		DARK, LIGHT 
	}
	
	private static final int sInvitationIconResourceId = R.drawable.circle_icon_invitation_badge;
	
	private static final int sBackgroundStrokeColor = Color.parseColor("#493684");
	
	private Resources mResources;
	
	private Style mStyle = Style.LIGHT;
	private CircleType mType = CircleType.BASIC;
	
	private boolean mShowInvitationBadge = false;

	private int mSize;
	private int mHalfSize;
	private int mRingSize;
	
	private final Paint mBackgroundStrokePaint;
	private final Paint mRingPaint;
	
	private Bitmap mInvitationBadgeIcon;
	private Bitmap mCircleIcon;
	
	private Rect mCircleIconRect;
	private Rect mInvitationBadgeRect;
	
	public CircleIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mResources = context.getResources();
		mBackgroundStrokePaint = new Paint();
		mBackgroundStrokePaint.setAntiAlias(true);
		mBackgroundStrokePaint.setColor(sBackgroundStrokeColor);
		mBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
		
		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setStyle(Paint.Style.STROKE);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ViewStyleables.Styleable.CircleIconView, 0, 0);
        try {
            // Attribute index 0 holds the style ordinal, with the current style, LIGHT, as the
            // default.
            mStyle = Style.values()[a.getInt(0, mStyle.ordinal())];
        } finally {
            a.recycle();
        }
	}
	
	public void setStyle(Style style) {
		mStyle = style;
		cacheIcon();
	}
	
	public void setCircle(Circle circle) {
		// Sets the ring colour, reloads the icon and invalidates.
		mRingPaint.setColor(circle.getColorAsInt());
		setCircleType(circle.getType());
		invalidate();
	}
	
	private void setCircleType(CircleType type) {
		mType = type;
		cacheIcon();
	}
	
	private void cacheIcon() {
		mCircleIcon = BitmapFactory.decodeResource(mResources, getIconResourceId(mType, mStyle));
	}
	
	/**
	 * When the view is wider than the intrinsic width of the settings family icon, the settings
	 * drawables are used whatever the style. At or below that width, the circles drawables are
	 * chosen by style. Before layout, mSize is 0, so the circles drawables are picked. Types other
	 * than the three listed fall back to the family icons.
	 */
	private int getIconResourceId(CircleType type, Style style) {
		int resourceId;
		
		int settingsSize = mResources.getDrawable(R.drawable.settings_icon_family_purple).getIntrinsicWidth();
		boolean useSettingsResource = mSize > settingsSize;
		
		switch (type) {
			case CAREGIVERS:
				if (useSettingsResource) {
					resourceId = R.drawable.settings_icon_heart_purple;
				}
				else {
					resourceId = (style == Style.LIGHT) 
								? R.drawable.circles_icon_heart_purple 
								: R.drawable.circles_icon_heart_white;
				}
				break;
			case TEMPORARY:
				if (useSettingsResource) {
					resourceId = R.drawable.settings_icon_temp_purple;
				}
				else {
					resourceId = (style == Style.LIGHT) 
								? R.drawable.circles_icon_temp_purple 
								: R.drawable.circles_icon_temp_white;
				}
				break;
			case EXTENDED:
				if (useSettingsResource) {
					resourceId = R.drawable.settings_icon_extended_purple;
				}
				else {
					resourceId = (style == Style.LIGHT) 
								? R.drawable.circles_icon_extended_purple 
								: R.drawable.circles_icon_extended_white;
				}
				break;
			case BASIC:
			default:
				if (useSettingsResource) {
					resourceId = R.drawable.settings_icon_family_purple;
				}
				else {
					resourceId = (style == Style.LIGHT) 
								? R.drawable.circles_icon_family_purple 
								: R.drawable.circles_icon_family_white;
				}
		}
		return resourceId;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	
		// Takes the shorter side and rounds it down to an even number so that half of it is exact;
		// for example, 101 by 120 gives 100 and a half size of 50.
		mSize = Math.min(w, h);
		mSize = (mSize % 2 != 0) ? mSize-1 : mSize;
		mHalfSize = mSize/2;
		
		// The ring width is about 4% of the size, with a minimum of 1 px. At a size of 100 it is
		// 4, so the background stroke is 16, the icon padding is 14, and the icon rect is (14, 14,
		// 86, 86).
		mRingSize = Math.round(4 * mSize / 100);
		mRingSize = (mRingSize < 1) ? 1 : mRingSize;
		mBackgroundStrokePaint.setStrokeWidth(4*mRingSize);
		mRingPaint.setStrokeWidth(mRingSize);
		
		int padding = Math.round(7*mRingSize/2f);
		mCircleIconRect = new Rect(padding, padding, mSize-padding, mSize-padding);
		
		if (mInvitationBadgeIcon != null) {
			int inset = mInvitationBadgeIcon.getWidth();
			mInvitationBadgeRect = new Rect(mSize-inset, 0, mSize, inset);
		}
		
		// The bitmap is reloaded here because the chosen resource depends on mSize.
		cacheIcon();
	}
	
	@Override
   	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw the background stroke, ring and icon
		if (mCircleIcon != null) {
		
			if (mStyle == Style.DARK) {		
				// The background circle and the ring share the radius of half the size minus twice
				// the ring width (42 at a size of 100), so the thick stroke sits centred under the
				// thin ring.
				canvas.drawCircle(mHalfSize, mHalfSize, mHalfSize-(2*mRingSize), mBackgroundStrokePaint);
			}
		
			// draw ring 
			canvas.drawCircle(mHalfSize, mHalfSize, mHalfSize-(2*mRingSize), mRingPaint);
		
			// draw the default icon
			canvas.drawBitmap(mCircleIcon, null, mCircleIconRect, null);
		
			// should we show invitation badge
			if (mShowInvitationBadge) {
				// draw invitation badge
				canvas.drawBitmap(mInvitationBadgeIcon, null, mInvitationBadgeRect, null);
			}
		}
	}
}
