/*
 * Swaps in ExpenseUtils.loadMonthlyBalance rows and shows only subTotal, whose clauses
 * ChartNewMonthly bounds by the month's end alone.
 */
package com.garvador;

import java.util.List;
import java.util.Map;

/**
 * The month-end balance chart: the account's balance at the end of each month as bars; a tap on a
 * bar lists the transactions up to that month's end.
 */
public class ChartNewMonthlyEndBalance extends ChartNewMonthly {

	@Override
	void loadMonths(String where, List<Map<String, Object>> rows) {
		ExpenseUtils.loadMonthlyBalance(db, where, rows, "expensed ASC", multiAccount());
	}

	@Override
	String[] keys() {
		return new String[] { "subTotal" };
	}
}
