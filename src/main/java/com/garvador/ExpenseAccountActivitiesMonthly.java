package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The account's income, expense and balance month by month, with the overall balance; a month
 * opens its transactions.
 */
public class ExpenseAccountActivitiesMonthly extends AppCompatActivity {

	private ExpenseDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_account_activities);
		setTitle(R.string.monthly);
		database = new ExpenseDatabase(this);
		String account = getIntent().getStringExtra("account");
		String where = ExpenseAccountActivities.accountWhere(this, database, account);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ExpenseUtils.loadRowsByMonth(database, where, rows, "expensed ASC", ExpenseAccountActivities.rates(account) != null);
		for (Map<String, Object> row : rows) {
			String[] dates = ((String) row.get("dateRange")).split(" - ");
			row.put("summary", getString(R.string.income) + ": " + row.get("income") + "   " + getString(R.string.expense)
					+ ": " + row.get("expense") + "   " + getString(R.string.balance) + ": " + row.get("subTotal"));
			row.put("title", row.get("dateRange"));
			row.put("whereClause", where + " AND expensed>=" + ExpenseUtils.dayStart(dates[0])
					+ " AND expensed<=" + ExpenseUtils.dayEnd(dates[1]));
		}
		((TextView) findViewById(R.id.balance)).setText(getString(R.string.balance) + ": "
				+ ExpenseUtils.getBalance(database, where, ExpenseAccountActivities.rates(account)));
		ExpenseAccountActivities.showRows(this, account, rows, "dateRange", "summary");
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
