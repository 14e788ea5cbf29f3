/*
 * Opens the monthly overview for every account and checks its one row for the current month
 * against the same month a year earlier. It also checks the average balance, and that a tap on the
 * row starts the category drill-down. SummariesTestData stores the rows and idles until the lists
 * are loaded.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountListOverviewMonthlyTest {

	@Test
	public void monthsOfTheYearAgainstTheYearBefore() {
		SummariesTestData.store();
		// as the home page's "More" item opens it
		Intent intent = new Intent().putExtra("account", "All").putExtra("tabId", 0);
		ExpenseAccountListOverviewMonthly activity = Robolectric.buildActivity(ExpenseAccountListOverviewMonthly.class, intent)
				.setup().get();
		// The overview fills its list after setup, so the test waits here before reading it.
		SummariesTestData.idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		Map<?, ?> m = (Map<?, ?>) list.getItemAtPosition(0);
		// Each change is (now − before) / before: (500 − 400) / 400 = 25%, (150 − 60) / 60 = 150%,
		// (350 − 340) / 340 ≈ 2.94%.
		assertEquals("500.00 150.00 350.00 | 400.00 60.00 340.00 | 25.00% 150.00% 2.94%",
				m.get("income") + " " + m.get("expense") + " " + m.get("subTotal") + " | " + m.get("incomePrev") + " "
						+ m.get("expensePrev") + " " + m.get("subTotalPrev") + " | " + m.get("incomeChange") + " "
						+ m.get("expenseChange") + " " + m.get("subTotalChange"));
		// There is only one month in the list, so its subtotal of 350 is also the average.
		assertEquals("350.00", ((TextView) activity.findViewById(R.id.balanceAverage)).getText().toString());

		list.performItemClick(list, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), started.getComponent().getClassName());
		// The tapped month's where clause must select 4 stored rows.
		assertEquals(4, SharedTestData.expenses(started.getStringExtra("whereClause")));
	}
}
