/*
 * Maps a member's position to one of seven fixed avatar colours, cycling, plus one gray for
 * inactive members.
 */
package com.miritec.android.shared.ui;

import android.graphics.Color;

/**
 * The colours of members' initial avatars: one per position in the circle (position modulo 7),
 * and gray for members who are not active.
 */
public final class MemberColors {
    private static final int[] COLORS = {
            Color.parseColor("#FFAD70"), Color.parseColor("#FF7670"), Color.parseColor("#B970FF"),
            Color.parseColor("#FF9470"), Color.parseColor("#7B70FF"), Color.parseColor("#FF70A9"),
            Color.parseColor("#E070FF")
    };
    private static final int INACTIVE = Color.parseColor("#929393");

    private MemberColors() {
    }

    public static int getColorForPosition(int position) {
        // Positions wrap modulo 7: 9 gives index 2, and a negative position uses its absolute
        // value, so -3 gives index 3.
        return COLORS[Math.abs(position) % COLORS.length];
    }

    public static int getInactiveColor() {
        return INACTIVE;
    }
}
