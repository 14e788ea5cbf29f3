package com.garvador;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The category chart: a pie of the account's expenses by category, the total in its middle; a tap
 * on a slice lists that category's transactions (on the "Other" slice, those of the categories it
 * holds). Its static helpers also build the home page's pie.
 */
public class ChartNewSummary extends ChartNewCustomChart {

	/**
	 * The expense totals of the where clause per value of the column, or for "Income" the income
	 * per income category (subcategory), in rows with the keys name, expenseAmount and
	 * incomeAmount (and the loader's); returns their total.
	 */
	public static String buildSummaryRows(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows, String column, String orderBy, boolean showCurrency) {
		boolean income = "Income".equalsIgnoreCase(column);
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		ExpenseUtils.loadGroupedTotals(db, whereClause + (income ? " and category='Income'" : " and category!='Income'"), groups,
				income ? "subcategory" : column, orderBy, showCurrency);
		double total = 0;
		for (Map<String, Object> row : groups) {
			row.put("expenseAmount", row.get("expense"));
			row.put("incomeAmount", row.get("income"));
			total = DateUtils.addAmount(total, (String) row.get(income ? "income" : "expense"));
			rows.add(row);
		}
		return DateUtils.formatAmount(total);
	}

	/** The values joined with the separator, last first. */
	public static String joinReversed(String[] values, String separator) {
		List<String> list = new ArrayList<String>(Arrays.asList(values));
		Collections.reverse(list);
		return StringUtils.join(list, separator);
	}

	/** The column the chart groups by; "Income" for the income categories. */
	String column() {
		return "category";
	}

	@Override
	void loadChart() {
		String base = ExpenseAccountActivities.accountWhere(this, db, account);
		String column = column();
		boolean income = "Income".equals(column);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String total = buildSummaryRows(db, base, rows, column, "expensed DESC", multiAccount());
		rows = ExpenseUtils.groupRows(rows, income, "name");
		String[] names = new String[rows.size()];
		String[] amounts = new String[rows.size()];
		String[] where = new String[rows.size()];
		String group = base + (income ? " and category='Income' and subcategory" : " and category!='Income' and " + column);
		for (int i = 0; i < rows.size(); i++) {
			String name = StringUtils.nullToEmpty((String) rows.get(i).get("name"));
			names[i] = name.length() == 0 ? "NA" : name;
			amounts[i] = StringUtils.nullToEmpty((String) rows.get(i).get(income ? "incomeAmount" : "expenseAmount")).replace(",", "");
			where[i] = group + "='" + name.replace("'", "''") + "'";
			if (name.startsWith("Other (") && name.endsWith("items)")) {
				List<String> members = new ArrayList<String>();
				for (int j = i + 1; j < rows.size(); j++)
					members.add((String) rows.get(j).get("name"));
				where[i] = group + " in (" + ExpenseUtils.toQuotedList(StringUtils.join(members, ",")) + ")";
			}
		}
		show(names, amounts, total, where);
	}

	void show(String[] names, String[] amounts, String total, String[] where) {
		showPie(StringUtils.join(names, ","), StringUtils.join(amounts, ","), total, where);
	}
}
