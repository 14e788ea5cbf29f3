// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Holds the data sets of the bar and line data it is given, bars first. */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    public CombinedData(List<String> xVals) {
        super(xVals, new ArrayList<DataSet<? extends Entry>>());
    }

    public void setData(BarData data) {
        mDataSets.addAll(0, data.getDataSets());
    }

    public void setData(LineData data) {
        mDataSets.addAll(data.getDataSets());
    }
}
