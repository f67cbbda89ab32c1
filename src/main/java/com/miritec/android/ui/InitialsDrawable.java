package com.miritec.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/**
 * A member's initials (or name) drawn centred in the bounds, with the given paint; laid over the
 * default photo of a member without one.
 */
public class InitialsDrawable extends Drawable {
    private final String text;
    private final TextPaint paint;

    public InitialsDrawable(String text, TextPaint paint) {
        this.text = text == null ? "" : text;
        this.paint = paint;
        paint.setTextAlign(TextPaint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
