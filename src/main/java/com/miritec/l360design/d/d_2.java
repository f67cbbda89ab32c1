/*
 * Thirteen constants, each built once from a float and a Typeface style, ordered by that float
 * from 36f down to 10f. L360Typography takes f and g from here as its title pair.
 */
package com.miritec.l360design.d;

import android.graphics.Typeface;

import com.miritec.designsystems.dskit.d.b.a_2;

/**
 * The text styles of the L360 labels, largest first.
 */
public final class d_2 {
    public static final a_2 b = new a_2(36f, Typeface.BOLD);   // giant title 2
    public static final a_2 c = new a_2(30f, Typeface.BOLD);   // large title
    /**
     * d and e share 24f and differ only in Typeface, as do h and i at 17f and j and k at 15f.
     */
    public static final a_2 d = new a_2(24f, Typeface.BOLD);   // title 1
    public static final a_2 e = new a_2(24f, Typeface.NORMAL); // large input
    public static final a_2 f = new a_2(20f, Typeface.BOLD);   // title 2
    public static final a_2 g = new a_2(18f, Typeface.BOLD);   // title 3
    public static final a_2 h = new a_2(17f, Typeface.BOLD);   // subtitle 1
    public static final a_2 i = new a_2(17f, Typeface.NORMAL); // body
    public static final a_2 j = new a_2(15f, Typeface.BOLD);   // subtitle 2
    public static final a_2 k = new a_2(15f, Typeface.NORMAL); // small body
    public static final a_2 l = new a_2(13f, Typeface.NORMAL); // footnote
    public static final a_2 m = new a_2(12f, Typeface.NORMAL); // caption
    public static final a_2 n = new a_2(10f, Typeface.NORMAL); // fine print

    private d_2() {
    }
}
