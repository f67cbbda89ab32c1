/*
 * Applies one of two styles to a TextView, setting the text size in sp and the typeface.
 * apply$default fills in omitted arguments from a bit mask before calling apply.
 */
package com.miritec.koko.internal.views;

import android.util.TypedValue;
import android.widget.TextView;

import com.miritec.designsystems.dskit.d.b.a_2;

/**
 * Puts a text style on a text view: the style, or its alternate where the screen asks for it.
 */
public final class TextViewStyler {
    private TextViewStyler() {
    }

    public static void apply(TextView textView, a_2 style, a_2 alternateStyle, boolean useAlternate) {
        // The alternate is used only when it is asked for and present; a null alternate falls back
        // to style.
        a_2 applied = useAlternate && alternateStyle != null ? alternateStyle : style;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, applied.textSizeSp);
        textView.setTypeface(applied.getTypeface());
    }

    /** As apply; set bits of defaultsMask give the defaults: 2 no alternate, 4 useAlternate false. */
    public static void apply$default(TextView textView, a_2 style, a_2 alternateStyle, boolean useAlternate,
            int defaultsMask, Object marker) {
        // With mask 6 both defaults hold, so style is applied whatever alternateStyle and
        // useAlternate were passed; with mask 0 the arguments pass through unchanged.
        apply(textView, style, (defaultsMask & 2) != 0 ? null : alternateStyle, (defaultsMask & 4) == 0 && useAlternate);
    }
}
