/*
 * Rebuilds the bars from xStr and yStr and gives each bar the passed whereClause narrowed to its
 * period by periodRange; the bars open ExpenseAccountActivities.
 */
package com.garvador;

import android.os.Bundle;

import app.ui.Colors;
import app.ui.DateUtils;

import com.garvador.pro.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The weekly/monthly/yearly chart that ChartNewPeriod hands over: a bar per period of xStr valued
 * by the same position of yStr, the total below; a tap on a bar lists the transactions of
 * whereClause in that period.
 */
public class ChartNewPeriodChart extends ChartNewCustomChart {

	@Override
	void loadChart() {
		target = ExpenseAccountActivities.class;
		Bundle extras = getIntent().getExtras();
		String dateType = extras.getString("dateType");
		// dateRange must hold an entry for every label, since ranges[i] is read for every date
		// type though only weekly uses it.
		String[] ranges = extras.getStringArray("dateRange");
		xVals.addAll(Arrays.asList(extras.getString("xStr").split(",")));
		String[] where = new String[xVals.size()];
		for (int i = 0; i < where.length; i++)
			where[i] = extras.getString("whereClause") + periodRange(dateType, xVals.get(i), ranges[i]);
		addBars(extras.getString("title"), "income".equals(extras.getString("viewType")) ? Colors.incomeColor : Colors.expenseColor,
				Arrays.asList(extras.getString("yStr").split(",")), where);
		showBars(getString(R.string.total) + ": " + extras.getString("total"));
	}

	/** The SQL bounds of the period: a week's "from - to" range, else the month ("yyyy-MM") or year ("yyyy") of the label. */
	static String periodRange(String dateType, String label, String range) {
		if ("weekly".equals(dateType)) {
			String[] dates = range.split(" - ");
			return " and expensed>=" + ExpenseUtils.dayStart(dates[0]) + " and expensed<=" + ExpenseUtils.dayEnd(dates[1]);
		}
		boolean yearly = "yearly".equals(dateType);
		Calendar start = Calendar.getInstance();
		// Monthly labels parse as "yyyy-MM" and yearly ones as "yyyy", with Locale.US whatever the
		// device locale.
		start.setTimeInMillis(DateUtils.parseDate(label, yearly ? "yyyy" : "yyyy-MM", Locale.US));
		if (yearly)
			start.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
		start.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
		long from = start.getTimeInMillis();
		start.add(yearly ? Calendar.YEAR : Calendar.MONTH, 1);
		// The end is one millisecond before the next period's start, which makes the bound
		// inclusive: a month from the 15th runs up to the last millisecond of the next month's
		// 14th.
		return " and expensed>=" + from + " and expensed<=" + (start.getTimeInMillis() - 1);
	}
}
