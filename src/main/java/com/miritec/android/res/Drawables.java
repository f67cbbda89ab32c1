package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The drawables of the oldest screens, by the names that R gives them.
 */
public class Drawables {
    public static final int frown_dark = R.drawable.frown_dark;
    public static final int frown_purple = R.drawable.frown_purple;
    public static final int member_photo = R.drawable.member_photo;
    public static final int smile_dark = R.drawable.smile_dark;
    public static final int smile_purple = R.drawable.smile_purple;
    public static final int translucent = R.drawable.translucent;

    protected Drawables() {
    }
}
