// Stand-in for MPAndroidChart 3.0.x (not served by Maven Central): a plain View that keeps the bar
// data and settings it is given (getData() reads them back) and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

/**
 * Unlike MPAndroidChart, which lays out and draws bars, axes and legend, this view draws nothing;
 * the fit-bars, touch and offset settings are only stored and change nothing on screen or in touch
 * handling.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean drawGridBackground = true;
    private boolean fitBars;
    private boolean touchEnabled = true;
    private float extraBottomOffset;
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /** No drawing, so nothing to animate: the data shows at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }
}
