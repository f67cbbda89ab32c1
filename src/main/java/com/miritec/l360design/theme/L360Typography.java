/*
 * Re-exports existing style objects rather than building new ones. The title pair comes from d_2
 * (f at 20f, then g at 18f), and buttonStyle is the very same instance as TextStyles.buttonLarge.
 */
package com.miritec.l360design.theme;

import com.miritec.designsystems.dskit.d.b.a_2;
import com.miritec.l360design.d.d_2;
import com.miritec.l360design.tokens.TextStyles;

/**
 * The text styles of the L360 theme: titles (with a smaller one for compact screens) and buttons.
 */
public final class L360Typography {
    public static final a_2 titleStyle = d_2.f;
    public static final a_2 titleAlternateStyle = d_2.g;
    public static final a_2 buttonStyle = TextStyles.buttonLarge;

    private L360Typography() {
    }
}
