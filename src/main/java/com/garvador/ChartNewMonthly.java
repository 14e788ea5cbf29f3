/*
 * Loads per-month rows with loadMonths, labels the bars by each row's date, and adds one bar set
 * per key from keys. Each bar's clause is bounded by its row's dateRange. Subclasses change only
 * loadMonths and keys and reuse this loop.
 */
package com.garvador;

import app.ui.Colors;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The monthly chart: the account's expense and income of each month as bars; a tap on a bar lists
 * that month's expenses or income.
 */
public class ChartNewMonthly extends ChartNewCustomChart {

	/** The month rows of the account (date, dateRange, income, expense, subTotal). */
	void loadMonths(String where, List<Map<String, Object>> rows) {
		ExpenseUtils.loadRowsByMonth(db, where, rows, "expensed ASC", multiAccount());
	}

	/** The row keys shown, one set of bars each. */
	String[] keys() {
		return new String[] { "expense", "income" };
	}

	@Override
	void loadChart() {
		target = ExpenseAccountActivities.class;
		String base = ExpenseAccountActivities.accountWhere(this, db, account);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		loadMonths(base, rows);
		for (Map<String, Object> row : rows)
			xVals.add((String) row.get("date"));
		for (String key : keys()) {
			List<String> amounts = new ArrayList<String>();
			String[] where = new String[rows.size()];
			for (int i = 0; i < rows.size(); i++) {
				String[] range = ((String) rows.get(i).get("dateRange")).split(" - ");
				amounts.add((String) rows.get(i).get(key));
				// A balance lists all up to the month's end, income and expense that month's own.
				where[i] = base + " and expensed<=" + ExpenseUtils.dayEnd(range[1]);
				// Income and expense bars also get the month's start and a category filter: an
				// expense bar lists category!='Income' between the month's first and last day.
				if (!"subTotal".equals(key))
					where[i] += " and expensed>=" + ExpenseUtils.dayStart(range[0])
							+ ("income".equals(key) ? " and category='Income'" : " and category!='Income'");
			}
			int name = "subTotal".equals(key) ? R.string.balance : "income".equals(key) ? R.string.income : R.string.expense;
			// Only expense bars get the expense colour; income and balance bars share the income
			// colour.
			addBars(getString(name), "expense".equals(key) ? Colors.expenseColor : Colors.incomeColor, amounts, where);
		}
		showBars("");
	}
}
