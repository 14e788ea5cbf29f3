/*
 * Runs the three chart forms on the stored chart fixtures. Each form's OK starts a chart screen
 * whose xStr and yStr extras carry the comma-joined labels and values. The tests then build that
 * chart screen from the intent and check what it draws. Tapping a slice or bar must start a list
 * whose whereClause matches the expected number of stored transactions.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvador.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** "My chart", the filter chart and the period chart: the form's choices give the chart's labels and values. */
@RunWith(RobolectricTestRunner.class)
public class ChartFormsTest {

	/**
	 * Runs after every test, even a failed one, so the next test starts from the state
	 * restoreManager sets.
	 */
	@After
	public void restore() {
		SharedTestData.restoreManager();
	}

	private static Intent form(String title) {
		// Every form gets the same account and the "new" type; the title differs per form.
		return new Intent().putExtra("title", title).putExtra("account", "Cash").putExtra("type", "new");
	}

	@Test
	public void myChartOfPayeesDrawsTheirExpensesAndASliceListsItsTransactions() {
		// The fixtures SharedTestData.expense writes for these charts include Rent 70 paid to
		// Landlord and Food 30 paid to Shop.
		ChartsTestData.store();
		ChartNewCustom custom = Robolectric.buildActivity(ChartNewCustom.class, form("My chart")).setup().get();
		((Spinner) custom.findViewById(R.id.chartTypeSpinner)).setSelection(2);
		custom.findViewById(R.id.ok).performClick();
		Intent intent = SharedTestData.started(custom);
		assertEquals("Landlord,Shop", intent.getStringExtra("xStr"));
		assertEquals("70.00,30.00", intent.getStringExtra("yStr"));
		assertEquals("100.00", intent.getStringExtra("total"));

		ChartNewCustomChart chart = Robolectric.buildActivity(ChartNewCustomChart.class, intent).setup().get();
		// describe renders the chart as comma-joined labels, then "=", then slash-joined values.
		assertEquals("Landlord,Shop=70/30", ChartsTestData.describe(chart.chart));
		// Slice 1 is Shop; its list is titled after it and matches its single transaction.
		ChartsTestData.tap(chart.chart, 1);
		Intent list = SharedTestData.started(chart);
		assertEquals("Shop", list.getStringExtra("title"));
		assertEquals(1, SharedTestData.expenses(list.getStringExtra("whereClause")));
	}

	@Test
	@Config(shadows = ChartsTestData.SpinnerSelectedOnLayout.class)
	public void filterChartGroupsTheFilteredTransactionsByPayee() {
		ChartsTestData.store();
		ChartNewFilter filter = Robolectric.buildActivity(ChartNewFilter.class, form("Filter Chart")).setup().get();
		((TextView) filter.findViewById(R.id.category0)).setText("Food");
		filter.findViewById(R.id.ok).performClick();
		Intent intent = SharedTestData.started(filter);
		assertEquals("Shop", intent.getStringExtra("xStr"));
		assertEquals("30.00", intent.getStringExtra("yStr"));

		ChartNewCustomChart chart = Robolectric.buildActivity(ChartNewCustomChart.class, intent).setup().get();
		// A filter chart grouped by payee takes the payee/payer string as its title.
		assertEquals(chart.getString(R.string.payee_payer), chart.getTitle());
		ChartsTestData.tap(chart.chart, 0);
		assertEquals(1, SharedTestData.expenses(SharedTestData.started(chart).getStringExtra("whereClause")));
	}

	@Test
	public void periodChartHasABarPerPeriodAndABarListsThatPeriodsExpenses() {
		ChartsTestData.store();
		ChartNewPeriod period = Robolectric.buildActivity(ChartNewPeriod.class, form("Weekly/Monthly/Yearly Chart")).setup().get();
		String[] dateTypes = { "weekly", "monthly", "yearly" };
		int[] buttons = { R.id.rdWeekly, R.id.rdMonthly, R.id.rdYearly };
		// The same form is reused for each period type; only the ticked radio button changes
		// between passes.
		for (int i = 0; i < 3; i++) {
			((RadioButton) period.findViewById(buttons[i])).setChecked(true);
			period.findViewById(R.id.ok).performClick();
			Intent intent = SharedTestData.started(period);
			assertEquals(dateTypes[i], intent.getStringExtra("dateType"));
			// All the stored expenses fall in a single bar for every period type, totalling 100.
			assertEquals("100.00", intent.getStringExtra("yStr"));

			ChartNewPeriodChart chart = Robolectric.buildActivity(ChartNewPeriodChart.class, intent).setup().get();
			assertEquals(intent.getStringExtra("xStr") + "=100", ChartsTestData.describe(chart.chart));
			ChartsTestData.tap(chart.chart, 0);
			// The one bar lists both expense transactions.
			assertEquals(2, SharedTestData.expenses(SharedTestData.started(chart).getStringExtra("whereClause")));
		}
	}
}
