// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    private float mLineWidth = 1f;
    private float mCircleSize = 4f;
    private int mCircleColor = 0xFF8CEAFF;
    private boolean mDrawCircles = true;
    private boolean mDrawCubic;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
        // Stored as given; MPAndroidChart clamps the width to 0.2–10 and converts it from dp to
        // pixels.
        mLineWidth = width;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }
}
