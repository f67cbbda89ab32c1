/*
 * Tints a button's background with the theme's accent colour and sets its text to the theme's
 * background colour, both read through the button's context.
 */
package com.miritec.koko.internal.views;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.widget.Button;

import com.miritec.l360design.theme.L360Colors;

/**
 * Gives a button the theme's look: the accent colour with light text.
 */
public final class ButtonStyler {
    private ButtonStyler() {
    }

    public static void apply(Button button) {
        // valueOf makes a single-colour list, so the pressed and disabled states get the same
        // tint.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(L360Colors.accent.getColor(button.getContext())));
        button.setTextColor(L360Colors.background.getColor(button.getContext()));
    }
}
