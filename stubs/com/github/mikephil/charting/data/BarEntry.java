// Stand-in for MPAndroidChart 3.0.x (not served by Maven Central): one bar (x position, height).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
