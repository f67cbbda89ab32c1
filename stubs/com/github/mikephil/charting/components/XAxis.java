// Stand-in for MPAndroidChart 3.0.x (not served by Maven Central): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * Null until set, whereas the library starts at TOP.
     */
    private XAxisPosition position;

    public XAxis() {
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
