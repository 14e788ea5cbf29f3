/*
 * Shows one period's totals for an account, grouped into rows. The two intent extras are clamped
 * into the ranges of the label and period arrays, and the account condition, the period range and
 * the income/expense split are combined into one where clause. That clause drives the grouped
 * rows, the total line and each row's own drill-down clause. The database is opened here and
 * closed in onDestroy.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One period's balance (typeId 0), income (1) or expense (2) of the account, by category (income
 * by income category), with the period's total. tabId picks the period: today (0), this week
 * (1), this month (2), the year to date (3) or everything up to the month's end (4). A category
 * opens its transactions.
 */
public class ExpenseDetails extends AppCompatActivity {

	/**
	 * Indexed by tabId and passed to StringUtils.periodRange; it must stay in the same order as
	 * PERIOD_LABELS.
	 */
	private static final String[] PERIODS = { "today", "thisWeek", "thisMonth", "ytd", "monthEnd" };
	private static final int[] PERIOD_LABELS = { R.string.today, R.string.this_week, R.string.this_month,
			R.string.year_to_date, R.string.end_of_month };
	private static final int[] TYPE_LABELS = { R.string.balance, R.string.income, R.string.expense };
	private ExpenseDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_account_activities);
		database = new ExpenseDatabase(this);
		String account = getIntent().getStringExtra("account");
		// Clamping keeps the array lookups below in range: an extra of 5 becomes 2 and -1 becomes
		// 0.
		int typeId = Math.max(0, Math.min(2, getIntent().getIntExtra("typeId", 0)));
		int tabId = Math.max(0, Math.min(4, getIntent().getIntExtra("tabId", 0)));
		setTitle(getString(PERIOD_LABELS[tabId]) + " - " + getString(TYPE_LABELS[typeId]));
		// Both ends are used as inclusive bounds on expensed.
		Map<String, Long> range = StringUtils.periodRange(PERIODS[tabId]);
		String where = ExpenseAccountActivities.accountWhere(this, database, account) + " AND expensed>="
				+ range.get("startDate") + " AND expensed<=" + range.get("endDate");
		if (typeId == 1)
			where += " AND category='Income'";
		if (typeId == 2)
			where += " AND category!='Income'";
		// Income rows all carry category 'Income', so income is grouped by subcategory and the
		// other types by category.
		String column = typeId == 1 ? "subcategory" : "category";
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The final flag is true when the account has exchange rates, meaning rates(account) is
		// not null.
		ExpenseUtils.loadGroupedTotals(database, where, rows, column, column + " COLLATE NOCASE",
				ExpenseAccountActivities.rates(account) != null);
		for (Map<String, Object> row : rows) {
			String name = (String) row.get("name");
			row.put("title", getTitle() + ": " + name);
			// Each row's clause narrows the screen's clause to its own group. Quotes are doubled
			// for SQL, so O'Neil becomes 'O''Neil'.
			row.put("whereClause", where + " AND " + column + "='" + name.replace("'", "''") + "'");
		}
		// The balance view (typeId 0) totals with getBalance and the income or expense view with
		// getTotalAmount, both over the same clause as the rows.
		String total = typeId == 0 ? ExpenseUtils.getBalance(database, where, ExpenseAccountActivities.rates(account))
				: ExpenseUtils.getTotalAmount(database, where, ExpenseAccountActivities.rates(account));
		((TextView) findViewById(R.id.balance)).setText(getString(R.string.total) + ": " + total);
		// The value column follows the same split: subTotal for balance, amount otherwise.
		ExpenseAccountActivities.showRows(this, account, rows, "name", typeId == 0 ? "subTotal" : "amount");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Closed before super.onDestroy, matching the open in onCreate.
		database.close();
		super.onDestroy();
	}
}
