/*
 * Builds one where clause per day of the current month from the account's non-income transactions
 * and totals each through ExpenseUtils.getTotalAmount. The labels, totals and clauses go to
 * addBars and showBars, and taps open ExpenseAccountActivities.
 */
package com.garvador;

import app.ui.Colors;
import app.ui.DateUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The date chart: the account's expenses of each day of the current month as bars; a tap on a bar
 * lists that day's expenses.
 */
public class ChartNewDate extends ChartNewCustomChart {

	@Override
	void loadChart() {
		target = ExpenseAccountActivities.class;
		String base = ExpenseAccountActivities.accountWhere(this, db, account) + " and category!='Income'";
		// getMonthRange(0) gives the current month as "from - to", split here into its first and
		// last date.
		String[] month = DateUtils.getMonthRange(0).split(" - ");
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(ExpenseUtils.dayStart(month[0]));
		List<String> amounts = new ArrayList<String>();
		List<String> where = new ArrayList<String>();
		// Days advance one at a time until past the end of the last date, so a 30-day month gives
		// 30 bars.
		while (day.getTimeInMillis() <= ExpenseUtils.dayEnd(month[1])) {
			String date = DateUtils.formatDate(day.getTimeInMillis(), ExpenseManager.dateFormat);
			String clause = base + " and expensed>=" + ExpenseUtils.dayStart(date) + " and expensed<=" + ExpenseUtils.dayEnd(date);
			xVals.add(date);
			where.add(clause);
			// Exchange rates are applied only when several accounts are mixed.
			amounts.add(ExpenseUtils.getTotalAmount(db, clause, multiAccount() ? ExpenseManager.accountExchangeRates : null));
			day.add(Calendar.DATE, 1);
		}
		addBars(getString(R.string.expense), Colors.expenseColor, amounts, where.toArray(new String[where.size()]));
		showBars("");
	}
}
