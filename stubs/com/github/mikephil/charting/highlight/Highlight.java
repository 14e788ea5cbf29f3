// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.highlight;

public class Highlight {

    public Highlight(int xIndex, int dataSetIndex) {
    }
}
