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
		final String account = getIntent().getStringExtra("account");
		final String where = ExpenseAccountActivities.accountWhere(this, database, account);
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ExpenseUtils.loadRowsByMonth(database, where, rows, "expensed ASC", ExpenseAccountActivities.rates(account) != null);
		for (Map<String, Object> row : rows)
			row.put("summary", getString(R.string.income) + ": " + row.get("income") + "   " + getString(R.string.expense)
					+ ": " + row.get("expense") + "   " + getString(R.string.balance) + ": " + row.get("subTotal"));
		((TextView) findViewById(R.id.balance)).setText(getString(R.string.balance) + ": "
				+ ExpenseUtils.getBalance(database, where, ExpenseAccountActivities.rates(account)));
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "dateRange", "summary" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String range = (String) rows.get(position).get("dateRange");
				String[] dates = range.split(" - ");
				Intent intent = new Intent(ExpenseAccountActivitiesMonthly.this, ExpenseAccountActivities.class);
				intent.putExtra("account", account);
				intent.putExtra("title", range);
				intent.putExtra("whereClause", where + " AND expensed>=" + ExpenseUtils.dayStart(dates[0])
						+ " AND expensed<=" + ExpenseUtils.dayEnd(dates[1]));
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
