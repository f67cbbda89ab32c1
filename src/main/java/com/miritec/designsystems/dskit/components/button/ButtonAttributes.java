/*
 * Groups the immutable value types that style a LoadingButton. State keys a map of
 * ColorAttributes. The other holders carry the text style and line limit, the icon size and gap,
 * and the padding, storing only what they are given.
 */
package com.miritec.designsystems.dskit.components.button;

import com.miritec.designsystems.dskit.d.b.a_2;

/**
 * What a design-system button looks like: colours per state, text, icon and padding.
 */
public final class ButtonAttributes {
    private ButtonAttributes() {
    }

    /**
     * These are the keys LoadingButton's colour map must hold; each one is looked up when colours
     * or the background are set.
     */
    public enum State {
        ENABLED,
        PRESSED,
        DISABLED
    }

    public static final class ColorAttributes {
        public final int backgroundColor;
        public final int textColor;

        public ColorAttributes(int backgroundColor, int textColor) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }
    }

    public static final class TextAttributes {
        public final a_2 textStyle;
        public final int maxLines;

        public TextAttributes(a_2 textStyle, int maxLines) {
            this.textStyle = textStyle;
            this.maxLines = maxLines;
        }
    }

    public static final class IconAttributes {
        /**
         * In pixels as LoadingButton applies them; a size of 0 or less makes each icon keep its
         * own intrinsic size.
         */
        public final int size;
        public final int padding;

        public IconAttributes(int size, int padding) {
            this.size = size;
            this.padding = padding;
        }
    }

    public static final class PaddingAttributes {
        /**
         * LoadingButton.setPadding applies horizontal to both left and right, and vertical to both
         * top and bottom.
         */
        public final int horizontal;
        public final int vertical;

        public PaddingAttributes(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }
}
