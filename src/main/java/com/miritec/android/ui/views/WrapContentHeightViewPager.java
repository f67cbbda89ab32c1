/*
 * A ViewPager whose height comes from its first child when the height spec is not EXACTLY.
 * onMeasure lets the pager measure itself, measures child 0 with the pager's own specs, and then
 * replaces the height with the value from measureHeight.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {
    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An EXACTLY spec wins. Otherwise the child's measured height is used, capped by the spec size
     * under AT_MOST, so AT_MOST 300 with a 420px child gives 300. UNSPECIFIED leaves it uncapped,
     * and with no child the result is 0.
     */
    private int measureHeight(int heightMeasureSpec, View child) {
        int result = 0;

        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Measure our child (i.e. our view) if we aren't fixed
            if (child != null) {
                result = child.getMeasuredHeight();
            }

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the first child counts, so pages with different heights do not change the result.
        View child = getChildAt(0);
        if (child != null) {
            // Measure the child.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // The width that super measured is kept; only the height is replaced.
        setMeasuredDimension(
            getMeasuredWidth(),
            measureHeight(heightMeasureSpec, child));
    }
}
