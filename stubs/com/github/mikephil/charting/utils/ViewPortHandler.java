// Stand-in for MPAndroidChart 3.0.x (not served by Maven Central): the chart's drawing area,
// passed to value formatters. This chart draws nothing, so it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    public ViewPortHandler() {
    }
}
