// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    protected final List<T> mYVals;
    protected final String mLabel;
    protected int[] mColors = {0xFF8CEAFF};

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /** The entry at that x index, or null when the set holds none there. */
    public T getEntryForXIndex(int xIndex) {
        for (T e : mYVals) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }
}
