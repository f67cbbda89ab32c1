/*
 * Builds the attribute objects a button needs: text style with a line limit, an icon size pair,
 * padding, and per-state colour maps. Each brand method passes its three ints to colors, which
 * returns a fresh EnumMap, so every caller gets its own map.
 */
package com.miritec.l360design.buttons;

import android.content.Context;

import com.miritec.designsystems.dskit.components.button.ButtonAttributes;
import com.miritec.designsystems.dskit.d.b.a_2;
import com.miritec.display.Dimensions;

import java.util.EnumMap;
import java.util.Map;

/**
 * The L360 button styles: colour sets per brand colour, and the text, icon and padding of the
 * buttons.
 */
final class ButtonStyles {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DISABLED_BACKGROUND = 0xFFD6D6D6;
    private static final int DISABLED_TEXT = 0xFF8A8A8A;

    private ButtonStyles() {
    }

    static ButtonAttributes.TextAttributes textAttributes(a_2 textStyle, int maxLines) {
        return new ButtonAttributes.TextAttributes(textStyle, maxLines);
    }

    static ButtonAttributes.IconAttributes iconAttributes(Context context) {
        // Both values go through Dimensions.toPixels and are cut to int by the cast, dropping any
        // fraction.
        return new ButtonAttributes.IconAttributes((int) Dimensions.toPixels(context, 24), (int) Dimensions.toPixels(context, 8));
    }

    static ButtonAttributes.PaddingAttributes padding(Context context, int vertical) {
        // vertical is passed on unconverted, unlike the 24 before it, which goes through
        // Dimensions.toPixels.
        return new ButtonAttributes.PaddingAttributes((int) Dimensions.toPixels(context, 24), vertical);
    }

    static Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> brandPrimaryColors() {
        return colors(0xFF8F5BD7, 0xFF6E3FB5, WHITE);
    }

    static Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> brand2Colors() {
        return colors(0xFF2B9FD9, 0xFF1D7CAD, WHITE);
    }

    static Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> brand2AlternateColors() {
        return colors(WHITE, 0xFFE3F2FA, 0xFF2B9FD9);
    }

    static Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> brand3Colors() {
        return colors(0xFFF2A93B, 0xFFD48A1E, 0xFF3A2A0E);
    }

    /**
     * Enabled and pressed share the text colour and differ only in background. Disabled ignores
     * all three arguments and always uses the shared DISABLED pair. Example: brand2Colors gives
     * ENABLED (0xFF2B9FD9, WHITE), PRESSED (0xFF1D7CAD, WHITE) and DISABLED (DISABLED_BACKGROUND,
     * DISABLED_TEXT).
     */
    private static Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> colors(int background, int pressedBackground, int text) {
        Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> colors = new EnumMap<>(ButtonAttributes.State.class);
        colors.put(ButtonAttributes.State.ENABLED, new ButtonAttributes.ColorAttributes(background, text));
        colors.put(ButtonAttributes.State.PRESSED, new ButtonAttributes.ColorAttributes(pressedBackground, text));
        colors.put(ButtonAttributes.State.DISABLED, new ButtonAttributes.ColorAttributes(DISABLED_BACKGROUND, DISABLED_TEXT));
        return colors;
    }
}
