// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
