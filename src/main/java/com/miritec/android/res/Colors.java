package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The colours of the oldest screens, by the names that R gives them.
 */
public final class Colors {
    public static final int charcoal = R.color.charcoal;
    public static final int purple = R.color.purple;

    private Colors() {
    }
}
