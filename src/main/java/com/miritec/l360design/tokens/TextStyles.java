/*
 * Holds one shared constant, built with the same arguments as d_2.h but as a separate object.
 */
package com.miritec.l360design.tokens;

import android.graphics.Typeface;

import com.miritec.designsystems.dskit.d.b.a_2;

/**
 * Text styles of the L360 buttons.
 */
public final class TextStyles {
    public static final a_2 buttonLarge = new a_2(17f, Typeface.BOLD);

    private TextStyles() {
    }
}
