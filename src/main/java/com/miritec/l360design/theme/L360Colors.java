/*
 * Each constant maps to a colour resource. getColor resolves it through ContextCompat on every
 * call, against the given context, so the answer follows that context's resources and
 * configuration.
 */
package com.miritec.l360design.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.belroria.android.c.R;

/**
 * The colours of the L360 theme.
 */
public enum L360Colors {
    background(R.color.neutral_000),
    textPrimary(R.color.neutral_900),
    textSecondary(R.color.neutral_600),
    accent(R.color.primary_main_grape_500);

    private final int colorRes;

    L360Colors(int colorRes) {
        this.colorRes = colorRes;
    }

    public int getColor(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }
}
