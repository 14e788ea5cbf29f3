package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
		final String account = getIntent().getStringExtra("account");
		int typeId = Math.max(0, Math.min(2, getIntent().getIntExtra("typeId", 0)));
		int tabId = Math.max(0, Math.min(4, getIntent().getIntExtra("tabId", 0)));
		setTitle(getString(PERIOD_LABELS[tabId]) + " - " + getString(TYPE_LABELS[typeId]));
		Map<String, Long> range = StringUtils.periodRange(PERIODS[tabId]);
		String where = ExpenseAccountActivities.accountWhere(this, database, account) + " AND expensed>="
				+ range.get("startDate") + " AND expensed<=" + range.get("endDate");
		if (typeId == 1)
			where += " AND category='Income'";
		if (typeId == 2)
			where += " AND category!='Income'";
		final String periodWhere = where;
		final String column = typeId == 1 ? "subcategory" : "category";
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ExpenseUtils.loadGroupedTotals(database, where, rows, column, column + " COLLATE NOCASE",
				ExpenseAccountActivities.rates(account) != null);
		String total = typeId == 0 ? ExpenseUtils.getBalance(database, where, ExpenseAccountActivities.rates(account))
				: ExpenseUtils.getTotalAmount(database, where, ExpenseAccountActivities.rates(account));
		((TextView) findViewById(R.id.balance)).setText(getString(R.string.total) + ": " + total);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", typeId == 0 ? "subTotal" : "amount" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) rows.get(position).get("name");
				Intent intent = new Intent(ExpenseDetails.this, ExpenseAccountActivities.class);
				intent.putExtra("account", account);
				intent.putExtra("title", getTitle() + ": " + name);
				intent.putExtra("whereClause", periodWhere + " AND " + column + "='" + name.replace("'", "''") + "'");
				startActivity(intent);
			}
		});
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
		database.close();
		super.onDestroy();
	}
}
