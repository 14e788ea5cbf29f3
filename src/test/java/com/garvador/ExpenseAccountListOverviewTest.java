/*
 * Opens the period overview as the summary screen does, switches between weekly and yearly rows,
 * and filters by a single category name. Every read follows an idle, because the list loads after
 * each spinner change. row joins a row's period, amounts and running totals into one string so a
 * whole row can be compared at once. The same intent is reused for an income category by changing
 * name and typeId.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvador.pro.R;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountListOverviewTest {

	/**
	 * Order: period, income, expense, subtotal, then running income, expense and balance totals.
	 */
	private static String row(ListView list, int i) {
		Map<?, ?> m = (Map<?, ?>) list.getItemAtPosition(i);
		return m.get("date") + " " + m.get("income") + " " + m.get("expense") + " " + m.get("subTotal") + " "
				+ m.get("incomeTotal") + " " + m.get("expenseTotal") + " " + m.get("balanceTotal");
	}

	@Test
	public void periodOverviewGivesWeeklyAndYearlyRows() {
		SummariesTestData.store();
		// as the summary's list item opens it
		Intent intent = new Intent().putExtra("account", "Cash,Bank").putExtra("typeId", 0).putExtra("timeMode", 0);
		ExpenseAccountListOverview activity = Robolectric.buildActivity(ExpenseAccountListOverview.class, intent).setup().get();
		Spinner years = (Spinner) activity.findViewById(R.id.yearSpinner);
		// Picks the spinner's last year entry before the rows are read.
		years.setSelection(years.getCount() - 1);
		SummariesTestData.idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		Map<?, ?> week = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals(true, ((String) week.get("dateRange")).contains(" - "));
		// The running totals carry last year's figures too: 500 + 400 = 900 income, 150 + 60 = 210
		// expense, 900 − 210 = 690 balance.
		assertEquals(week.get("date") + " 500.00 150.00 350.00 900.00 210.00 690.00", row(list, 0));

		((Spinner) activity.findViewById(R.id.timeSpinner)).setSelection(2);
		SummariesTestData.idle();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(year + " 500.00 150.00 350.00 900.00 210.00 690.00", row(list, 0));
		// For the oldest year, the running totals equal that year's own figures.
		assertEquals((year - 1) + " 400.00 60.00 340.00 400.00 60.00 340.00", row(list, 1));

		list.performItemClick(list, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), started.getComponent().getClassName());
		// Tapping last year's row opens a drill-down that matches its 2 rows.
		assertEquals(2, SharedTestData.expenses(started.getStringExtra("whereClause")));
	}

	@Test
	public void aSummaryRowsContextItemGivesThatRowsYears() {
		SummariesTestData.store();
		// as ExpenseAccountSummary's context item 1 opens it for its row "Food", then for "Salary" (income)
		Intent intent = new Intent().putExtra("name", "Food").putExtra("account", "Cash,Bank").putExtra("typeId", 0).putExtra("timeMode", 2);
		ExpenseAccountListOverview activity = Robolectric.buildActivity(ExpenseAccountListOverview.class, intent).setup().get();
		Spinner years = (Spinner) activity.findViewById(R.id.yearSpinner);
		years.setSelection(years.getCount() - 1);
		SummariesTestData.idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Food is 50 this year and 60 last year, with 110 in all, shown as negative balances.
		assertEquals(year + " 0.00 50.00 -50.00 0.00 110.00 -110.00", row(list, 0));
		assertEquals((year - 1) + " 0.00 60.00 -60.00 0.00 60.00 -60.00", row(list, 1));
		// The same intent, now asking for Salary as income.
		intent.putExtra("name", "Salary").putExtra("typeId", 1);
		activity = Robolectric.buildActivity(ExpenseAccountListOverview.class, intent).setup().get();
		((Spinner) activity.findViewById(R.id.yearSpinner)).setSelection(years.getCount() - 1);
		SummariesTestData.idle();
		list = (ListView) activity.findViewById(android.R.id.list);
		// Salary is 500 this year, and 900 once last year's 400 is added.
		assertEquals(year + " 500.00 0.00 500.00 900.00 0.00 900.00", row(list, 0));
	}
}
