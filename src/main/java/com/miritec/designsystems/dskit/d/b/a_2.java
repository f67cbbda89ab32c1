/*
 * Stores an sp size and a Typeface style constant. Each time it is asked, it turns the style into
 * the platform's default typeface in that style.
 */
package com.miritec.designsystems.dskit.d.b;

import android.graphics.Typeface;

/**
 * A text style of the design system: the text size in sp and the typeface style
 * (Typeface.NORMAL or Typeface.BOLD) that labels and buttons apply.
 */
public class a_2 {
    public final float textSizeSp;
    public final int typefaceStyle;

    public a_2(float textSizeSp, int typefaceStyle) {
        this.textSizeSp = textSizeSp;
        this.typefaceStyle = typefaceStyle;
    }

    public Typeface getTypeface() {
        // Typeface.defaultFromStyle picks the default font family in the given style, so no font
        // file is loaded.
        return Typeface.defaultFromStyle(this.typefaceStyle);
    }
}
