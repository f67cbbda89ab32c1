/*
 * Turns a TabLayout into a row of dot page indicators for a ViewPager2. setupWithViewPager makes
 * the moving selected-tab indicator a dot in the selected colour. It then attaches a
 * TabLayoutMediator that gives each page's tab a background selector, which shows a
 * selected-colour or unselected-colour dot by the tab's state. Every dot comes from
 * createDotDrawable, which recolours the default_page_indicator drawable and pads it on the left
 * and right by the inset.
 */
package com.miritec.designsystems.dskit.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import com.miritec.designsystems.dskit.R;
import com.miritec.designsystems.dskit.util.DrawableUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DSCarouselIndicators extends TabLayout {
    public DSCarouselIndicators(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The values 2, 1 and 1 are TabLayout's MODE_AUTO, GRAVITY_CENTER and
        // INDICATOR_GRAVITY_CENTER. With them the selected dot is drawn centred over its tab
        // instead of as an underline.
        setTabMode(2);
        setTabGravity(1);
        setSelectedTabIndicatorGravity(1);
        setTabIndicatorFullWidth(false);
    }

    // Applies the default arguments selected by the mask.
    public DSCarouselIndicators(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public DSCarouselIndicators(Context context, AttributeSet attributeSet) {
        // Mask 4 sets only the defStyleAttr bit, so the three-argument constructor gets the given
        // attributeSet and a defStyleAttr of 0.
        this(context, attributeSet, 0, 4, null);
    }

    public final void setupWithViewPager(ViewPager2 viewPager2, int unselectedColor, int selectedColor, int inset) {
        Intrinsics.checkParameterIsNotNull(viewPager2, "viewPager");
        // The indicator colour is set after the drawable, so the indicator ends up tinted with the
        // same selectedColor as the selector's selected dot.
        setSelectedTabIndicator(getDotDrawable(selectedColor, inset));
        setSelectedTabIndicatorColor(selectedColor);
        new TabLayoutMediator(this, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public final void onConfigureTab(TabLayout.Tab tab, int position) {
                Intrinsics.checkParameterIsNotNull(tab, "tab");
                TabLayout.TabView tabView = tab.view;
                Intrinsics.checkExpressionValueIsNotNull(tabView, "tab.view");
                // The mediator calls this once per page position. Each tab view therefore gets its
                // own selector instance built from the same colours and inset.
                tabView.setBackground(getSelectorDrawable(DSCarouselIndicators.this, unselectedColor, selectedColor, inset));
            }
        }).attach();
    }

    private final Drawable buildSelectorDrawable(int unselectedColor, int selectedColor, int inset) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable selectedDot = createDotDrawable(selectedColor, inset);
        Drawable unselectedDot = createDotDrawable(unselectedColor, inset);
        // The state-specific entry must come before the empty-set entry. A StateListDrawable uses
        // the first set that matches, and an empty set matches every state, so in reverse order
        // the unselected dot would always show.
        stateListDrawable.addState(new int[]{16842913}, selectedDot);
        stateListDrawable.addState(new int[0], unselectedDot);
        return stateListDrawable;
    }

    private final Drawable getDotDrawable(int color, int inset) {
        return createDotDrawable(color, inset);
    }

    /**
     * Called from the tab strategy with the view as an explicit argument. It only forwards to
     * buildSelectorDrawable on that view.
     */
    public static final Drawable getSelectorDrawable(DSCarouselIndicators dSCarouselIndicators, int unselectedColor, int selectedColor, int inset) {
        return dSCarouselIndicators.buildSelectorDrawable(unselectedColor, selectedColor, inset);
    }

    private final Drawable createDotDrawable(int color, int inset) {
        Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull((Object) context, "context");
        Drawable drawable = DrawableUtils.getDrawable(context, R.drawable.default_page_indicator, null, 4, null);
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel with the
            // given colour, so one dot asset serves any colour.
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            // The inset pads only the left and right edges. For example, an 8px dot with inset 4
            // becomes 16px wide and stays 8px tall, which spaces neighbouring dots apart.
            return new InsetDrawable(drawable, inset, 0, inset, 0);
        }
        // Reached only when the indicator drawable cannot be loaded; the view then fails fast
        // instead of drawing no dot.
        throw new IllegalArgumentException("Required value was null.".toString());
    }
}
