/*
 * Draws a text centred in its bounds, shortening it with an ellipsis until it fits the width.
 */
package com.miritec.android.shared.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A name drawn centred in the bounds with the given paint, cut short with an ellipsis to fit.
 */
public class NameAvatarDrawable extends Drawable {
    private final String name;
    private final Paint paint;

    public NameAvatarDrawable(String name, Paint paint) {
        // A null name becomes empty, so draw needs no null check.
        this.name = name == null ? "" : name;
        this.paint = paint;
        // The paint passed in is changed here and by setAlpha and setColorFilter, so these changes
        // also reach anything else using the same paint.
        this.paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        String text = name;
        // Each step keeps all but the last two characters and adds the ellipsis, one shorter
        // overall: "Jonathan" gives "Jonath…", then "Jonat…". It stops at one character, which may
        // still be wider than the bounds.
        while (text.length() > 1 && paint.measureText(text) > bounds.width()) {
            text = text.substring(0, text.length() - 2) + "\u2026";
        }
        // Subtracting half of descent plus ascent puts the text's vertical middle on the centre of
        // the bounds.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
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
