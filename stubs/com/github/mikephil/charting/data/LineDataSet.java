// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
    }

    public void setCircleSize(float size) {
    }

    public void setCircleColor(int color) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawCubic(boolean enabled) {
    }
}
