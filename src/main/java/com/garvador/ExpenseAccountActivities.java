package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.TransactionAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The transactions that the whereClause extra selects, oldest first, under the title extra and
 * with their balance; a row opens the edit form. Subclasses fill the where clause themselves.
 */
public class ExpenseAccountActivities extends AppCompatActivity {

	protected ExpenseDatabase database;
	protected String account;
	protected String whereClause;
	/** With it set each row also shows the balance up to that row. */
	protected boolean runningBalance = false;
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private TextView balanceView;

	/**
	 * Fills rows with the transactions that the where clause selects (the keys of
	 * ExpenseUtils.queryExpenses plus fulldescription, the date and description); with buildCsv
	 * the same transactions are returned as CSV text in ExpenseExport's layout, else "".
	 */
	public static String loadTransactions(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows,
			boolean buildCsv, String orderBy) {
		int first = rows.size();
		ExpenseUtils.queryExpenses(db, whereClause, rows, orderBy, null);
		for (Map<String, Object> row : rows.subList(first, rows.size()))
			row.put("fulldescription", row.get("dateWithDay") + "  " + row.get("description"));
		return buildCsv ? ExpenseExport.csvText(db, whereClause, null, orderBy) : "";
	}

	/** The SQL that selects the account's transactions ("All": every account, transfers left out). */
	static String accountWhere(Context context, ExpenseDatabase db, String account) {
		boolean all = account == null || "All".equalsIgnoreCase(account);
		String excludeTransfer = all ? "YES" : ExpenseUtils.getSetting(context, db, "excludeTransfer", "NO");
		return ExpenseUtils.buildWhereClause(null, all ? "All" : account, ExpenseManager.accountNames, excludeTransfer);
	}

	static HashMap<String, String> rates(String account) {
		return account == null || "All".equalsIgnoreCase(account) ? ExpenseManager.accountExchangeRates : null;
	}

	/**
	 * Shows the rows in the screen's two-line list (keys text1 and text2); a tap lists the
	 * transactions of the row's whereClause under its title.
	 */
	static void showRows(final Activity activity, final String account, final List<Map<String, Object>> rows, String text1,
			String text2) {
		ListView listView = (ListView) activity.findViewById(R.id.listview);
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { text1, text2 }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, ExpenseAccountActivities.class);
				intent.putExtra("account", account);
				intent.putExtra("title", (String) rows.get(position).get("title"));
				intent.putExtra("whereClause", (String) rows.get(position).get("whereClause"));
				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_account_activities);
		if (database == null)
			database = new ExpenseDatabase(this);
		account = getIntent().getStringExtra("account");
		if (whereClause == null)
			whereClause = getIntent().getStringExtra("whereClause");
		if (getIntent().getStringExtra("title") != null)
			setTitle(getIntent().getStringExtra("title"));
		balanceView = (TextView) findViewById(R.id.balance);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(rows.get(position));
			}
		});
		load();
	}

	/** Lists the transactions of whereClause (none while it is null) and their balance. */
	protected void load() {
		rows.clear();
		if (whereClause != null) {
			loadTransactions(database, whereClause, rows, false, "expensed ASC, _id ASC");
			balanceView.setText(getString(R.string.balance) + ": " + ExpenseUtils.getBalance(database, whereClause, rates(account)));
		}
		double balance = 0;
		for (int i = 0; runningBalance && i < rows.size(); i++) {
			double amount = StringUtils.parseAmount((String) rows.get(i).get("amount"));
			balance += "Income".equalsIgnoreCase((String) rows.get(i).get("category")) ? amount : -amount;
			rows.get(i).put("fulldescription", rows.get(i).get("fulldescription") + "\n" + getString(R.string.balance)
					+ ": " + DateUtils.formatAmount(balance));
		}
		listView.setAdapter(new TransactionAdapter(this, R.layout.expense_transaction_row, rows));
	}

	/** Opens the row in the edit form (the mileage form for a "/mi" or "/km" payment method). */
	private void edit(Map<String, Object> row) {
		String paymentMethod = String.valueOf(row.get("paymentMethod"));
		boolean mileage = paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1;
		Intent intent = new Intent(this, mileage ? ExpenseMileageNewEdit.class : ExpenseNewTransaction.class);
		intent.putExtra("rowId", Long.parseLong((String) row.get("rowId")));
		intent.putExtra("account", (String) row.get("account"));
		intent.putExtra("fromWhere", "EditActivity");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			load();
			setResult(RESULT_OK, new Intent().putExtra("account", account));
		}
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
