/*
 * Robolectric tests for design-system views built in code under the app theme. They cover a label
 * that takes its text and color from attributes, a large loading button that switches color
 * styles, and carousel indicators tied to a pager. The shared context wraps the application in
 * R.style.AppTheme, so theme attributes such as ?attr/colorPrimary can resolve.
 */
package com.miritec.l360design;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belroria.android.c.R;
import com.miritec.designsystems.dskit.components.DSCarouselIndicators;
import com.miritec.l360design.buttons.L360LoadingButtonLarge;
import com.miritec.l360design.labels.L360BodyLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesignSystemTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void labelTakesItsTextStyleAndTheAppsResources() {
        // An attribute set built in code takes the place of XML. The text is a string reference
        // and the color a theme attribute, so both must be resolved through the themed context.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@string/app_name")
                .addAttribute(android.R.attr.textColor, "?attr/colorPrimary")
                .build();
        L360BodyLabel label = new L360BodyLabel(context, attributes);
        assertEquals(context.getString(R.string.app_name), label.getText().toString());
        assertEquals(context.getResources().getColor(R.color.colorPrimary), label.getCurrentTextColor());
        // 17sp converted with the context's display metrics. The attributes set no size, so this
        // must come from the label's own style.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f, context.getResources().getDisplayMetrics());
        assertEquals(expected, label.getTextSize(), 0.01f);
    }

    @Test
    public void loadingButtonSwitchesColorStyle() {
        L360LoadingButtonLarge button = new L360LoadingButtonLarge(context, null);
        assertEquals(L360LoadingButtonLarge.ColorStyle.BRAND_PRIMARY, button.getColorStyle());
        // Read before switching, so it holds the default style's color; it is checked at the end,
        // after the switch.
        int primaryText = button.getButtonTxt().getCurrentTextColor();
        button.setColorStyle(L360LoadingButtonLarge.ColorStyle.BRAND2_ALTERNATE);
        assertEquals(L360LoadingButtonLarge.ColorStyle.BRAND2_ALTERNATE, button.getColorStyle());
        assertEquals(0xFF2B9FD9, button.getButtonTxt().getCurrentTextColor());
        assertEquals(0xFFFFFFFF, primaryText);
    }

    @Test
    public void carouselIndicatorsShowOneDotPerPage() {
        ViewPager2 pager = new ViewPager2(context);
        // Three empty pages; the indicators only need the item count.
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View page = new FrameLayout(parent.getContext());
                // ViewPager2 requires every page to fill it with MATCH_PARENT, and throws during
                // layout otherwise.
                page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(page) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        DSCarouselIndicators indicators = new DSCarouselIndicators(context, null);
        indicators.setupWithViewPager(pager, 0xFF888888, 0xFF000000, 4);
        assertEquals(3, indicators.getTabCount());
        // Selecting the third tab is expected to move the pager to index 2.
        indicators.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
    }
}
