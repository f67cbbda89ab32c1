package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The drawables of the oldest screens, by the names that R gives them.
 */
public class Drawables {
    public static final int member_photo = R.drawable.member_photo;
    public static final int translucent = R.drawable.translucent;

    protected Drawables() {
    }
}
