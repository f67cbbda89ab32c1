/*
 * Centres a single TextView in a FrameLayout and restyles the text and the frame from
 * ButtonAttributes values. The colour, corner radius, icon and gravity setters store their value
 * and then rebuild the derived state: a ColorStateList for the text, a StateListDrawable of
 * rounded shapes for the background, and the compound drawables. Setters may come in any order,
 * and the last value of each wins. The background only appears once colours are set.
 */
package com.miritec.designsystems.dskit.components.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * A rounded button of the design system: a text, optional icons beside it, and a background
 * whose colour follows the pressed and enabled states.
 */
public class LoadingButton extends FrameLayout {
    private final TextView buttonTxt;
    private float cornerRadius;
    /**
     * Null until setColorAttributes is called; updateBackground does nothing while it is null.
     */
    private Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> colorAttributes;
    private ButtonAttributes.IconAttributes iconAttributes;
    private Drawable startIcon;
    private Drawable endIcon;

    public LoadingButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Makes the frame itself take touches, so it receives the pressed state that its
        // background reacts to.
        setClickable(true);
        buttonTxt = new TextView(context);
        addView(buttonTxt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (attributeSet != null) {
            // Reads only android:text from the layout tag.
            android.content.res.TypedArray attributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.text});
            buttonTxt.setText(attributes.getText(0));
            // The TypedArray must be recycled once it has been read.
            attributes.recycle();
        }
    }

    public TextView getButtonTxt() {
        return buttonTxt;
    }

    public void setText(CharSequence text) {
        buttonTxt.setText(text);
    }

    public void setMinHeight(int minHeight) {
        setMinimumHeight(minHeight);
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        updateBackground();
    }

    public void setColorAttributes(Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> colors) {
        this.colorAttributes = colors;
        // All three states must be in the map: a missing one gives null, and reading its field
        // throws NullPointerException.
        ButtonAttributes.ColorAttributes enabled = colors.get(ButtonAttributes.State.ENABLED);
        ButtonAttributes.ColorAttributes pressed = colors.get(ButtonAttributes.State.PRESSED);
        ButtonAttributes.ColorAttributes disabled = colors.get(ButtonAttributes.State.DISABLED);
        // The first matching state set wins, so order matters: not enabled first, then pressed,
        // then the empty set as fallback. A pressed disabled button therefore keeps the disabled
        // colour.
        buttonTxt.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{disabled.textColor, pressed.textColor, enabled.textColor}));
        updateBackground();
    }

    public Map<ButtonAttributes.State, ButtonAttributes.ColorAttributes> getColorAttributes() {
        return colorAttributes;
    }

    public void setTextAttributes(ButtonAttributes.TextAttributes text) {
        // The size is given in sp, so it follows the user's font scale.
        buttonTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, text.textStyle.textSizeSp);
        buttonTxt.setTypeface(text.textStyle.getTypeface());
        buttonTxt.setMaxLines(text.maxLines);
    }

    public void setIconAttributes(ButtonAttributes.IconAttributes icon) {
        this.iconAttributes = icon;
        // The gap between the text and each icon is set now, and the icons are re-bounded for the
        // new size.
        buttonTxt.setCompoundDrawablePadding(icon.padding);
        updateIcons();
    }

    public void setPadding(ButtonAttributes.PaddingAttributes padding) {
        setPadding(padding.horizontal, padding.vertical, padding.horizontal, padding.vertical);
    }

    /** Shows the icon before the text; gravity places the text and its icons in the text view. */
    public void placeStartIcon(Drawable icon, int gravity) {
        this.startIcon = icon;
        // Vertical centring is always added, so START becomes START with CENTER_VERTICAL; the
        // gravity of the last placed icon is the one kept.
        buttonTxt.setGravity(gravity | Gravity.CENTER_VERTICAL);
        updateIcons();
    }

    /** Shows the icon after the text; gravity places the text and its icons in the text view. */
    public void placeEndIcon(Drawable icon, int gravity) {
        this.endIcon = icon;
        buttonTxt.setGravity(gravity | Gravity.CENTER_VERTICAL);
        updateIcons();
    }

    private void updateIcons() {
        // With no icon attributes, or a size of 0 or less, each icon keeps its intrinsic size; a
        // size of 24 gives 24 by 24 bounds.
        int size = iconAttributes != null ? iconAttributes.size : 0;
        for (Drawable icon : new Drawable[]{startIcon, endIcon}) {
            if (icon != null) {
                icon.setBounds(0, 0, size > 0 ? size : icon.getIntrinsicWidth(), size > 0 ? size : icon.getIntrinsicHeight());
            }
        }
        // The relative setter uses the bounds already set and puts the start icon on the right in
        // right-to-left layouts; a null icon leaves that side empty.
        buttonTxt.setCompoundDrawablesRelative(startIcon, null, endIcon, null);
    }

    private void updateBackground() {
        if (colorAttributes == null) {
            return;
        }
        // A fresh drawable is built on each call, so a corner radius and colours set in either
        // order end up together.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(ButtonAttributes.State.DISABLED));
        background.addState(new int[]{android.R.attr.state_pressed}, shape(ButtonAttributes.State.PRESSED));
        // As with the text colours, the empty state set matches anything, so it must be added
        // last.
        background.addState(new int[0], shape(ButtonAttributes.State.ENABLED));
        setBackground(background);
    }

    private Drawable shape(ButtonAttributes.State state) {
        GradientDrawable shape = new GradientDrawable();
        // Each state gets its own GradientDrawable, so the three colours never share one shape.
        shape.setColor(colorAttributes.get(state).backgroundColor);
        shape.setCornerRadius(cornerRadius);
        return shape;
    }
}
