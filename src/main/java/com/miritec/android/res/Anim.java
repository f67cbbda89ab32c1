package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The animations of the oldest screens, by the names that R gives them.
 */
public final class Anim {
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_out_right = R.anim.slide_out_right;

    private Anim() {
    }
}
