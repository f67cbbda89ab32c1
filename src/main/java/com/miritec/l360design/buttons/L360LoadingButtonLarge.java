/*
 * Large loading button preset. The constructor fixes a minimum height, corner radius, centred
 * text, large-button text style, icon settings and padding, and starts in the brand-primary
 * palette. setColorStyle swaps the per-state colour map for one of four palettes and then records
 * the chosen style, which getColorStyle returns. Both icon setters place their drawable with start
 * gravity.
 */
package com.miritec.l360design.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.miritec.designsystems.dskit.components.button.ButtonAttributes;
import com.miritec.designsystems.dskit.components.button.LoadingButton;
import com.miritec.display.Dimensions;
import com.miritec.l360design.tokens.TextStyles;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class L360LoadingButtonLarge extends LoadingButton {
    private ColorStyle colorStyle;

    public enum ColorStyle {
        BRAND_PRIMARY,
        BRAND2,
        BRAND2_ALTERNATE,
        BRAND3
    }

    public final ColorStyle getColorStyle() {
        return this.colorStyle;
    }

    public L360LoadingButtonLarge(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
        setMinHeight((int) Dimensions.toPixels(context, 54));
        // 17 is Gravity.CENTER, which centres the label both horizontally and vertically inside
        // the button.
        getButtonTxt().setGravity(17);
        setCornerRadius(Dimensions.toPixels(context, 100));
        setColorAttributes(getColorAttributes(ColorStyle.BRAND_PRIMARY));
        setTextAttributes(ButtonStyles.textAttributes(TextStyles.buttonLarge, 2));
        setIconAttributes(ButtonStyles.iconAttributes(context));
        setPadding(ButtonStyles.padding(context, (int) Dimensions.toPixels(context, 4)));
        this.colorStyle = ColorStyle.BRAND_PRIMARY;
    }

    // Applies the default arguments selected by the mask.
    public L360LoadingButtonLarge(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public L360LoadingButtonLarge(Context context, AttributeSet attributeSet) {
        // Mask 4 keeps the given attributeSet and replaces defStyleAttr with 0.
        this(context, attributeSet, 0, 4, null);
    }

    public final void setColorStyle(ColorStyle value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        // Colours are applied before the field changes, in the same order as the constructor, so
        // the stored style always names the applied palette.
        setColorAttributes(getColorAttributes(value));
        this.colorStyle = value;
    }

    public final void setStartIcon(Drawable drawable) {
        Intrinsics.checkParameterIsNotNull(drawable, "icon");
        // 8388611 is Gravity.START, so the icon lines up with the text's start edge and flips
        // sides in right-to-left layouts.
        placeStartIcon(drawable, 8388611);
    }

    public final void setEndIcon(Drawable drawable) {
        Intrinsics.checkParameterIsNotNull(drawable, "icon");
        // Uses the same Gravity.START value as setStartIcon.
        placeEndIcon(drawable, 8388611);
    }

    private final Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> getColorAttributes(ColorStyle style) {
        switch (style) {
            case BRAND_PRIMARY:
                return ButtonStyles.brandPrimaryColors();
            case BRAND2:
                return ButtonStyles.brand2Colors();
            case BRAND2_ALTERNATE:
                return ButtonStyles.brand2AlternateColors();
            case BRAND3:
                return ButtonStyles.brand3Colors();
            // No enum value reaches this branch. A null style would instead fail at the switch
            // itself, which is why setColorStyle checks for null first.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
