package com.garvador;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Money lent and borrowed. A debt is a transaction marked "$Debt" (in property3 or as its
 * account) whose tag is its due date (yyyy-MM-dd): lending is an expense, borrowing an Income.
 * A payment on it is a transaction in the other direction tagged with the debt's rowId.
 */
public class DebtList extends AppCompatActivity {

	private static final String DEBTS = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";

	private ExpenseDatabase database;
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	/**
	 * Puts into debtRow "paid", the sum of the payments (the where clause) made in the direction
	 * opposite to the debt, and returns what is left of the amount.
	 */
	public static double computePaidAndRemaining(ExpenseDatabase db, String whereClause, Map<String, Object> debtRow, String amount) {
		boolean income = String.valueOf(debtRow.get("category")).startsWith("Income");
		double paid = 0;
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(whereClause, null);
		while (cursor.moveToNext())
			if (income != StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("category"))).startsWith("Income"))
				paid += StringUtils.parseAmount(cursor.getString(cursor.getColumnIndex("amount")));
		cursor.close();
		debtRow.put("paid", DateUtils.formatAmount(paid));
		return StringUtils.parseAmount(amount) - paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview_bottom_margin);
		setTitle(R.string.debt);
		database = new ExpenseDatabase(this);
		ListView list = (ListView) findViewById(R.id.listview);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showForm(rows.get(position), false);
			}
		});
		registerForContextMenu(list);
		load();
	}

	private void load() {
		rows.clear();
		List<Map<String, Object>> debts = new ArrayList<Map<String, Object>>();
		ExpenseAccountActivities.loadTransactions(database, DEBTS, debts, false, "expensed ASC");
		for (Map<String, Object> row : debts) {
			double remaining = computePaidAndRemaining(database, "expense_tag='" + row.get("rowId") + "'", row, (String) row.get("amount"));
			boolean borrowed = String.valueOf(row.get("category")).startsWith("Income");
			row.put("person", getString(borrowed ? R.string.borrow : R.string.lend) + ": " + row.get("property"));
			row.put("amountText", DateUtils.formatAmount((String) row.get("amount")));
			row.put("remaining", getString(R.string.balance) + ": " + DateUtils.formatAmount(remaining));
			row.put("paidText", getString(R.string.paid) + ": " + row.get("paid"));
			row.put("due", getString(R.string.due_date) + ": "
					+ DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, (String) row.get("tag")));
			Map<String, String> shown = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : row.entrySet())
				shown.put(entry.getKey(), String.valueOf(entry.getValue()));
			rows.add(shown);
		}
		database.close();
		((ListView) findViewById(R.id.listview)).setAdapter(new ThemedRowAdapter(this, rows, R.layout.expense_repeating_loan_row,
				new String[] { "person", "amountText", "paidText", "remaining", "due", "description", "account" },
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7 }, null));
	}

	/**
	 * The form of a new debt (borrowed: Income, else lent) or, for a debt, of a payment on it; the
	 * amount of a payment starts at what is left.
	 */
	private void showForm(final Map<String, String> debt, final boolean borrowed) {
		final View form = LayoutInflater.from(this).inflate(R.layout.debt_add, null);
		final List<String> accounts = StringUtils.split("$Debt," + ExpenseUtils.getSetting(this, database, "MY_ACCOUNT_NAMES", "Personal Expense"));
		Spinner account = (Spinner) form.findViewById(R.id.debtAccount);
		account.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, accounts));
		Calendar due = Calendar.getInstance();
		due.add(Calendar.YEAR, 1);
		((EditText) form.findViewById(R.id.debtDueDate)).setText(DateUtils.formatDate(due.getTimeInMillis(), ExpenseManager.dateFormat));
		if (debt != null) {
			for (int id : new int[] { R.id.debtAccount, R.id.debtPerson, R.id.debtDueRow })
				form.findViewById(id).setVisibility(View.GONE);
			((EditText) form.findViewById(R.id.debtAmount)).setText(debt.get("remaining").replaceAll("[^0-9.-]", ""));
		}
		final boolean income = debt == null ? borrowed : !debt.get("category").startsWith("Income");
		String title = getString(debt == null ? (borrowed ? R.string.borrow : R.string.lend) : (income ? R.string.receive : R.string.pay_debt));
		StringUtils.createAlertDialog(this, form, title, 0, null, getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String amount = text(form, R.id.debtAmount).replace(",", "");
				if (!StringUtils.isNumber(amount))
					return;
				String tag = debt != null ? debt.get("rowId")
						: DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", text(form, R.id.debtDueDate));
				String account = debt != null ? debt.get("account")
						: accounts.get(((Spinner) form.findViewById(R.id.debtAccount)).getSelectedItemPosition());
				String person = debt != null ? debt.get("property") : text(form, R.id.debtPerson);
				long now = System.currentTimeMillis();
				database.open();
				boolean saved = database.insert("expense_report", database.createExpenseValues(account, amount,
						income ? "Income" : "Uncategorized", "", "", text(form, R.id.debtDescription), "", person, "", "", tag, "",
						"$Debt", "", "", now, now)) != -1;
				database.close();
				ExpenseUtils.setDataChanged(DebtList.this, saved);
				load();
			}
		}, getString(R.string.cancel), null).show();
	}

	private static String text(View form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString().trim();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.lend);
		menu.add(0, 1, 0, R.string.borrow);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0 || item.getItemId() == 1) {
			showForm(null, item.getItemId() == 1);
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 2, 0, R.string.delete);
	}

	/** Delete removes the debt and the payments made on it. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final String rowId = rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).get("rowId");
		StringUtils.createAlertDialog(this, null, getString(R.string.delete_confirmation), android.R.drawable.ic_dialog_alert,
				getString(R.string.delete_record_msg), getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						database.open();
						boolean deleted = database.delete("expense_report", StringUtils.parseLong(rowId));
						database.delete("expense_report", "expense_tag", rowId);
						database.close();
						ExpenseUtils.setDataChanged(DebtList.this, deleted);
						load();
					}
				}, getString(R.string.cancel), null).show();
		return true;
	}
}
