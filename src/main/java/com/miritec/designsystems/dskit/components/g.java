/*
 * Applies a_2 text styles to labels through the static a. Its bit mask first swaps the typeface
 * and colour arguments for defaults; then the size, the typeface and an optional colour are set.
 */
package com.miritec.designsystems.dskit.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.miritec.designsystems.dskit.d.b.a_2;

/**
 * The design system's label: a TextView that shows its text in one of the design system's text
 * styles.
 */
public class g extends TextView {

    public g(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Applies a text style to a label. Set bits in defaultsMask replace the matching arguments with
     * their defaults: bit 2 the typeface (the style's own), bit 4 the text colour (left as it is).
     */
    public static void a(g label, a_2 textStyle, Typeface typeface, Integer textColor, int defaultsMask, Object marker) {
        // With mask 2, the typeface passed in is replaced by the style's own while a given colour
        // still applies; with mask 6, both are replaced.
        if ((defaultsMask & 2) != 0) {
            typeface = textStyle.getTypeface();
        }
        if ((defaultsMask & 4) != 0) {
            textColor = null;
        }
        // The size is always set, in sp, before the typeface and colour.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.textSizeSp);
        label.setTypeface(typeface);
        // A null colour, whether passed in or forced by bit 4, leaves the label's current colour
        // as it is.
        if (textColor != null) {
            label.setTextColor(textColor);
        }
    }
}
