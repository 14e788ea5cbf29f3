// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected final List<String> mXVals;
    protected final List<T> mDataSets;
    protected int mValueTextColor = 0xFF000000;
    protected boolean mDrawValues = true;

    public ChartData(List<String> xVals, List<T> dataSets) {
        // The lists are kept as given; the library's y-range setup and checks are skipped.
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
