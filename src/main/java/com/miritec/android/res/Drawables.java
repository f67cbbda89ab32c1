/*
 * Re-exports drawable resource ids from R under their R names, so callers write Drawables.x
 * instead of R.drawable.x. Each field is a resource id to resolve, not a loaded image, and
 * renaming a drawable means renaming its field here.
 */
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
    /**
     * Each history arrow has its own disabled id, and callers choose between the pair.
     */
    public static final int history_arrow_left = R.drawable.history_arrow_left;
    public static final int history_arrow_left_disabled = R.drawable.history_arrow_left_disabled;
    public static final int history_arrow_right = R.drawable.history_arrow_right;
    public static final int history_arrow_right_disabled = R.drawable.history_arrow_right_disabled;
    /**
     * Small and large history dots come in two colours, each as a separate drawable id.
     */
    public static final int history_dot_small_blue = R.drawable.history_dot_small_blue;
    public static final int history_dot_small_pink = R.drawable.history_dot_small_pink;
    public static final int history_large_dot_blue = R.drawable.history_large_dot_blue;
    public static final int history_large_dot_pink = R.drawable.history_large_dot_pink;
    public static final int logo_on_trans = R.drawable.logo_on_trans;
    public static final int member_photo = R.drawable.member_photo;
    public static final int popup_default_avatar = R.drawable.popup_default_avatar;
    public static final int send_now = R.drawable.send_now;
    public static final int smile_dark = R.drawable.smile_dark;
    public static final int smile_purple = R.drawable.smile_purple;
    public static final int translucent = R.drawable.translucent;

    /**
     * Protected rather than private, unlike Anim and Colors, so the class can be subclassed; it
     * still holds only static ids.
     */
    protected Drawables() {
    }
}
