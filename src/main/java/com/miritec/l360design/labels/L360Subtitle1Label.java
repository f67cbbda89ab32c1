/*
 * Builds a label view that passes d_2.h to g.a, then sets zero letter spacing and 5.25 sp of extra
 * line spacing. The class is not final, but it has no Context-only constructor, so creating it
 * needs an attribute set or the mask constructor.
 */
package com.miritec.l360design.labels;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.miritec.designsystems.dskit.components.g;
import com.miritec.l360design.d.d_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class L360Subtitle1Label extends g {

    public L360Subtitle1Label(Context context, AttributeSet attributeSet) {
        // Mask 4 replaces defStyleAttr with 0 and passes the attribute set through.
        this(context, attributeSet, 0, 4, null);
    }

    public L360Subtitle1Label(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Applies the text style, leaving the other style arguments at their defaults
        g.a(this, d_2.h, null, null, 6, null);
        // Runs after the g.a call, so zero letter spacing is what the view keeps.
        setLetterSpacing(0.0f);
        Resources resources = getResources();
        // At a linear scaled density of 2, 5.25 sp adds 10.5 px to each line; the 1.0 multiplier
        // leaves the font height as is.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5.25f, resources.getDisplayMetrics()), 1.0f);
    }

    // Default-argument constructor: set bits in defaultsMask replace the matching arguments with defaults
    public L360Subtitle1Label(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }
}
