/*
 * Walks every row of the chart list and checks the screen each one opens. A row either opens a
 * form, which is checked by class name only, or a chart. A chart is built from the started intent,
 * and its drawn values are compared with the expected entry for that row. Today's month and day
 * are computed at run time, because the chart fixtures are dated now.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.ui.DateUtils;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.Chart;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ChartNewListTest {

	@After
	public void restore() {
		SharedTestData.restoreManager();
	}

	@Test
	public void eachRowOfTheChartListOpensItsChartOfTheStoredTransactions() {
		ChartsTestData.store();
		String month = DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM");
		String today = DateUtils.formatDate(System.currentTimeMillis(), ExpenseManager.dateFormat);
		// Zero-based position of today in the month, which is the x index on the monthly compare
		// lines.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
		// One entry per row, in row order. A String is the chart's expected describe text, an
		// Integer is today's index on a monthly compare chart, "date" marks a chart keyed by
		// today's date label, and a Class is the form that row opens.
		Object[] expected = { "Rent,Food=70/30", day, "date", month + "=100;250", "Rent,Food=70/30", "Salary=250", month + "=100",
				month + "=250", month + "=150;100;250", month + "=150", "Flat,NA=70/30", ChartNewCustom.class, ChartNewPeriod.class,
				ChartNewFilter.class };
		ChartNewList list = Robolectric.buildActivity(ChartNewList.class,
				new Intent().putExtra("account", "Cash").putExtra("tabId", 0)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// The list must have exactly as many rows as there are expected entries.
		assertEquals(14, rows.getCount());
		for (int i = 0; i < 14; i++) {
			Shadows.shadowOf(rows).performItemClick(i);
			Intent intent = SharedTestData.started(list);
			assertEquals("Cash", intent.getStringExtra("account"));
			// Form rows open an input screen, not a chart, so only the target class is compared.
			if (expected[i] instanceof Class) {
				assertEquals(((Class<?>) expected[i]).getName(), intent.getComponent().getClassName());
				continue;
			}
			// The started intent names the chart activity, which is built from that same intent.
			Chart<?> chart = ChartScreensTest.chartOf(Robolectric.buildActivity(screen(intent), intent).setup().get());
			if (expected[i] instanceof Integer) {
				// monthly compare: this month's running expense at today
				assertEquals(100, ChartsTestData.value(chart, chart.getData().getDataSets().get(0), day), 0);
			} else if ("date".equals(expected[i])) {
				// Looks up today's position among the x labels, since this chart's axis is a list
				// of dates, not days of the month.
				assertEquals(100, ChartsTestData.value(chart, chart.getData().getDataSets().get(0), chart.getData().getXVals().indexOf(today)), 0);
			} else {
				// The row's own text is the failure message, so a mismatch names the row.
				assertEquals(rows.getItemAtPosition(i).toString(), expected[i], ChartsTestData.describe(chart));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screen(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

}
