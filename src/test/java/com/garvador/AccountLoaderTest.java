package com.garvador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;

import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountLoaderTest {

    @Test
    public void pieChartHoldsLabelsValuesAndTotal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PieChart chart = new PieChart(activity);
        AccountLoader.setupPieChart(chart, "Food,Rent", "10,20", "30.00", Color.BLACK);
        assertEquals(1, chart.getData().getDataSets().size());
        assertEquals("Food", chart.getXValue(0));
        assertEquals("Rent", chart.getXValue(1));
        assertEquals(20f, chart.getData().getDataSets().get(0).getEntryForXIndex(1).getVal(), 0f);
        assertEquals("30.00", chart.getCenterText());
    }
}
