/*
 * A centered TextView with an icon above its text. Its background, padding, text size and text
 * color come from resources. When disabled, it draws at reduced opacity through an alpha layer.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.belroria.android.c.R;

public class TextIconView extends TextView {
    /**
     * The disabled alpha is out of 255, so 64 is about 25% opacity.
     */
    private static final int DISABLED_ALPHA = 64;

    private static final boolean CAN_SET_ALPHA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private AlphaAnimation mDisabledAnimation;
    private AlphaAnimation mEnabledAnimation;

    private Context mContext;

    /**
     * Without an explicit color resource, the text is white.
     */
    public TextIconView(Context context) {
        super(context, null);
        init(context, android.R.color.white);
    }

    /**
     * The id must be a color resource id, because init reads it with getColor.
     */
    public TextIconView(Context context, int id) {
        super(context, null);
        init(context, id);
    }

    public TextIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, android.R.color.white);
    }

    private void init(Context context, int id) {
        mContext = context;
        Resources res = context.getResources();
        setBackgroundResource(R.drawable.ab_item_background);
        setGravity(Gravity.CENTER);
        // The text size is given in raw pixels, because getDimensionPixelSize has already applied
        // the screen density.
        setTextColor(res.getColor(id));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.gallery_icon_text_size));
        setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.avatarbar_icon_drawable_padding));
        int padding = res.getDimensionPixelSize(R.dimen.gallery_icon_vertical_padding);
        setPadding(0, padding, 0, padding);

        // Create two animations, one for disabled and one for enabled.
        // We use this if we can't use the alpha channel.
        if (!CAN_SET_ALPHA) {
            mEnabledAnimation = new AlphaAnimation(1.0F, 1.0F);
            mEnabledAnimation.setDuration(0);
            mEnabledAnimation.setFillAfter(true);
            mDisabledAnimation = new AlphaAnimation(DISABLED_ALPHA, DISABLED_ALPHA);
            mDisabledAnimation.setDuration(0);
            mDisabledAnimation.setFillAfter(true);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        // Each draw passes through a layer whose alpha is 255 when enabled and 64 when disabled,
        // so the text and the icon fade together.
        int alpha = isEnabled() ? 255 : DISABLED_ALPHA;
        canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
    }

    public void setIcon(int resId) {
        Resources res = mContext.getResources();
        // The icon takes the top compound slot at its intrinsic size, and the left, right and
        // bottom slots are set to null.
        Drawable icon = res.getDrawable(resId);
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
