/*
 * Stores four rows dated now and checks ExpenseUtils' period totals and month grouping against
 * hand-worked figures. loadSummaries fills the caller's map with per-period income, expense and
 * balance for one account; its third argument decides whether transfers count. loadRowsByMonth
 * builds one map per month and converts each account's amounts through
 * ExpenseManager.accountExchangeRates. The After hook restores the manager, because this test
 * replaces the rate map and firstDayOfMonth.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseUtilsTest {

	@Test
	public void totalsCountIncomeAndExpenseAndLeaveTransfersOutWhenAsked() {
		ExpenseDatabase db = SharedTestData.db();
		long now = System.currentTimeMillis();
		// Amounts are stored as text with thousands separators, so the totals must read 1,000.50
		// as 1000.50.
		String[][] rows = { { "Cash", "1,000.50", "Income", "Salary" }, { "Cash", "30", "Food", "" },
				{ "Cash", "50", "Account Transfer", "" }, { "Bank", "7", "Food", "" } };
		for (String[] r : rows)
			SharedTestData.expense(r[0], r[1], r[2], r[3], "", "", now);

		Map<String, String> out = new HashMap<String, String>();
		ExpenseUtils.loadSummaries(db, "Cash", "YES", null, out);
		assertEquals("1,000.50", out.get("daily_income"));
		assertEquals("30.00", out.get("monthly_expense"));
		// With YES, Cash balance is 1000.50 − 30 = 970.50. With NO, the 50 transfer joins the
		// expense, giving 30 + 50 = 80.00.
		assertEquals("970.50", out.get("yearly_balance"));
		ExpenseUtils.loadSummaries(db, "Cash", "NO", null, out);
		assertEquals("80.00", out.get("weekly_expense"));

		List<Map<String, Object>> months = new ArrayList<Map<String, Object>>();
		HashMap<String, String> rates = new HashMap<String, String>();
		rates.put("Bank", "2");
		ExpenseManager.accountExchangeRates = rates;
		ExpenseUtils.loadRowsByMonth(db, "category!='Account Transfer'", months, "expensed DESC", true);
		assertEquals(1, months.size());
		assertEquals("1,000.50", months.get(0).get("income"));
		// The where clause drops the transfer. Bank's 7 is multiplied by its rate of 2, so the
		// expense is 30 + 14 = 44.00 and the subtotal 1000.50 − 44 = 956.50.
		assertEquals("44.00", months.get(0).get("expense"));
		assertEquals("956.50", months.get(0).get("subTotal"));
		// firstDayOfMonth takes 1, 10, 19 and 28. For each, the newest month's range and its
		// yyyy-MM key must match DateUtils.getMonthRange(0).
		for (int start = 1; start <= 28; start += 9) {
			ExpenseManager.firstDayOfMonth = start;
			months.clear();
			ExpenseUtils.loadRowsByMonth(db, null, months, null, false);
			assertEquals(DateUtils.getMonthRange(0), months.get(0).get("dateRange"));
			assertEquals(DateUtils.getMonthRange(0).substring(0, 7), months.get(0).get("date"));
		}
		db.close();
	}

	@After
	public void restore() {
		SharedTestData.restoreManager();
	}
}
