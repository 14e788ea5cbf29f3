// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendPosition {
        /**
         * Only two of the library's positions.
         */
        BELOW_CHART_LEFT, RIGHT_OF_CHART_INSIDE
    }

    protected LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;

    public void setPosition(LegendPosition pos) {
        mPosition = pos;
    }
}
