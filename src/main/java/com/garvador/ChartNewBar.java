/*
 * Fills ChartNewSummary's hooks: column picks the grouping column from the title, and show turns
 * the names, amounts and where clauses into one bar set.
 */
package com.garvador;

import app.ui.Colors;

import com.garvador.pro.R;

import java.util.Arrays;

/**
 * The expense category, income category and subcategory charts (told apart by the title): the
 * account's totals as bars, largest first; a tap on a bar lists its transactions.
 */
public class ChartNewBar extends ChartNewSummary {

	@Override
	String column() {
		String title = getIntent().getStringExtra("title");
		if (getString(R.string.income_category_chart).equals(title))
			return "Income";
		return getString(R.string.subcategory_chart).equals(title) ? "subcategory" : "category";
	}

	@Override
	void show(String[] names, String[] amounts, String total, String[] where) {
		// Labels must be in xVals before showBars builds the chart from them.
		xVals.addAll(Arrays.asList(names));
		addBars(getTitle().toString(), "Income".equals(column()) ? Colors.incomeColor : Colors.expenseColor, Arrays.asList(amounts), where);
		showBars(getString(R.string.total) + ": " + total);
	}
}
