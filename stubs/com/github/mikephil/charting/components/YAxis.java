// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    protected boolean mStartAtZero = true;

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }
}
