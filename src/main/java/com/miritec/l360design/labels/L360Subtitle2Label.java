/*
 * Builds a final label view that passes d_2.j to g.a, then sets zero letter spacing and 3 sp of
 * extra line spacing. Its public constructors both end in the three-argument one, which does all
 * the setup.
 */
package com.miritec.l360design.labels;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.miritec.designsystems.dskit.components.g;
import com.miritec.l360design.d.d_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class L360Subtitle2Label extends g {

    public L360Subtitle2Label(Context context, AttributeSet attributeSet) {
        // Mask 4 makes defStyleAttr 0 and keeps the given attribute set.
        this(context, attributeSet, 0, 4, null);
    }

    public L360Subtitle2Label(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Applies the text style, leaving the other style arguments at their defaults
        g.a(this, d_2.j, null, null, 6, null);
        // Because it comes after the g.a call, zero letter spacing stands once construction ends.
        setLetterSpacing(0.0f);
        Resources resources = getResources();
        // At a linear scaled density of 2, 3 sp converts to 6 px of added line space, and the 1.0
        // multiplier keeps the font's line height.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.0f, resources.getDisplayMetrics()), 1.0f);
    }

    // Default-argument constructor: set bits in defaultsMask replace the matching arguments with defaults
    public L360Subtitle2Label(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }
}
