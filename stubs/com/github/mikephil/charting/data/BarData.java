// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
