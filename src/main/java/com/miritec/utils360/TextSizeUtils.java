/*
 * Shrinks a copy of the paint's text size one step at a time from maxSize until the text fits.
 */
package com.miritec.utils360;

import android.text.TextPaint;

/**
 * Text sizes that make a text fit a width.
 */
public final class TextSizeUtils {

    private TextSizeUtils() {
    }

    /** The largest whole size up to maxSize at which the text is no wider than width (at least 1). */
    public static float getFittingTextSize(String text, float width, float maxSize, TextPaint paint) {
        // Measuring on a copy leaves the caller's paint at its own size.
        TextPaint measure = new TextPaint(paint);
        float size = maxSize;
        measure.setTextSize(size);
        while (size > 1 && measure.measureText(text) > width) {
            size--;
            measure.setTextSize(size);
        }
        return size;
    }
}
