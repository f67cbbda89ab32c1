package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The drawables of the oldest screens, by the names that R gives them.
 */
public class Drawables {
    public static final int alert_bg = R.drawable.alert_bg;
    public static final int charcoal_btn = R.drawable.charcoal_btn;
    public static final int frown_dark = R.drawable.frown_dark;
    public static final int frown_purple = R.drawable.frown_purple;
    public static final int logo_on_trans = R.drawable.logo_on_trans;
    public static final int member_photo = R.drawable.member_photo;
    public static final int popup_default_avatar = R.drawable.popup_default_avatar;
    public static final int smile_dark = R.drawable.smile_dark;
    public static final int smile_purple = R.drawable.smile_purple;
    public static final int translucent = R.drawable.translucent;

    protected Drawables() {
    }
}
