/*
 * Like L360Colors, each token holds a colour resource id, and resolve looks it up through
 * ContextCompat on every call. textColor uses the same resource as L360Colors.textPrimary.
 */
package com.miritec.l360design.tokens;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.belroria.android.c.R;

/**
 * The design system's colour tokens.
 */
public enum DesignColors {
    textColor(R.color.neutral_900);

    private final int colorRes;

    DesignColors(int colorRes) {
        this.colorRes = colorRes;
    }

    public int resolve(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }
}
