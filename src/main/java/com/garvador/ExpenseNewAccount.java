/*
 * Creates or edits an account, whose data lives in expense_preference settings keyed by the
 * account name. onCreate fills the form from those settings. save validates the name against the
 * visible and hidden account lists, renames the stored data if the name changed, writes the
 * settings and reloads the static settings. loadTransaction is a standalone lookup that the web
 * pages use.
 */
package com.garvador;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds an account (extra isNew true) or edits the one named by the extra account: its name,
 * currency, description and mileage type, kept in the settings MY_ACCOUNT_NAMES and
 * account_CURRENCY, _DESCRIPTION, _AUTO_ACCOUNT. Returns RESULT_OK with account = the saved name.
 */
public class ExpenseNewAccount extends AppCompatActivity {
	/** Settings named after an account: the rate (the bare name) and the per-account ones. */
	private static final String[] ACCOUNT_KEYS = { "", "_CURRENCY", "_DESCRIPTION", "_AUTO_ACCOUNT", "_rowId" };
	/** _AUTO_ACCOUNT values in the order of the mileage_types choices. */
	private static final String[] MILEAGE_TYPES = { "", "mi", "km" };

	private ExpenseDatabase db;
	/**
	 * True when the extra is missing.
	 */
	private boolean isNew;
	private String oldName;
	private EditText nameField;
	private EditText descriptionField;
	private Spinner currencySpinner;
	private Spinner mileageSpinner;

	/**
	 * The transaction (expense_report row) with the id, by the keys the web pages read: rowId,
	 * account, amount, category, subcategory, paymentMethod, description, referenceNumber, property,
	 * status, property2..5, tag, tax, dateLong. Empty when there is no such row.
	 */
	public static Map<String, String> loadTransaction(ExpenseDatabase db, long rowId) {
		// Every value goes through nullToEmpty, so callers never get null; the map is empty when
		// no row has the id.
		Map<String, String> row = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select * from expense_report where _id=?", new String[] { String.valueOf(rowId) });
		// Each pair is a page key and its column, for example tag from expense_tag and dateLong
		// from expensed as text.
		String[][] keys = { { "rowId", "_id" }, { "account", "account" }, { "amount", "amount" }, { "category", "category" },
				{ "subcategory", "subcategory" }, { "paymentMethod", "payment_method" }, { "description", "description" },
				{ "referenceNumber", "reference_number" }, { "property", "property" }, { "status", "status" },
				{ "property2", "property2" }, { "property3", "property3" }, { "property4", "property4" },
				{ "property5", "property5" }, { "tag", "expense_tag" }, { "tax", "tax" }, { "dateLong", "expensed" } };
		if (cursor.moveToFirst()) {
			for (String[] key : keys) {
				row.put(key[0], StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex(key[1]))));
			}
		}
		cursor.close();
		return row;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_new_account);
		db = new ExpenseDatabase(this);
		db.open();
		isNew = getIntent().getBooleanExtra("isNew", true);
		oldName = getIntent().getStringExtra("account");
		nameField = (EditText) findViewById(R.id.accountName);
		descriptionField = (EditText) findViewById(R.id.accountDescription);
		currencySpinner = (Spinner) findViewById(R.id.currencySpinner);
		// Spinner positions are Colors.currencies indices, the same index stored in _CURRENCY.
		currencySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Colors.currencies));
		mileageSpinner = (Spinner) findViewById(R.id.mileageSpinner);
		mileageSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				getString(R.string.mileage_types).split(",")));
		// A new account starts with the base currency.
		int currency = ExpenseUtils.getIntSetting(this, db, "BASE_CURRENCY_INDEX", 0);
		if (!isNew) {
			setTitle(oldName);
			nameField.setText(oldName);
			descriptionField.setText(ExpenseUtils.getSetting(this, db, oldName + "_DESCRIPTION", ""));
			// An existing account uses its own index and falls back to the base one.
			currency = ExpenseUtils.getIntSetting(this, db, oldName + "_CURRENCY", currency);
			String mileage = ExpenseUtils.getSetting(this, db, oldName + "_AUTO_ACCOUNT", "");
			// Selects by stored value; an unknown value leaves position 0, which means no mileage.
			for (int i = 0; i < MILEAGE_TYPES.length; i++) {
				if (MILEAGE_TYPES[i].equals(mileage))
					mileageSpinner.setSelection(i);
			}
		}
		// An index outside the list, such as -1, leaves the spinner on its first item.
		if (currency >= 0 && currency < Colors.currencies.length)
			currencySpinner.setSelection(currency);
		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = nameField.getText().toString().trim();
		// Names are stored comma-joined, so "A,B" would read back as two accounts.
		if ("".equals(name) || name.contains(",")) {
			Toast.makeText(this, R.string.account_name_required, Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<String> accounts = StringUtils.split(ExpenseUtils.getSetting(this, db, "MY_ACCOUNT_NAMES", "Personal Expense"));
		ArrayList<String> hidden = StringUtils.split(ExpenseUtils.getSetting(this, db, "HIDDEN_ACCOUNT_NAMES", ""));
		// Hidden accounts count as taken too; keeping the current name passes.
		if (!name.equals(oldName) && (accounts.contains(name) || hidden.contains(name))) {
			Toast.makeText(this, R.string.alert_duplicate_name_msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (isNew) {
			// New names are appended, while a renamed account stays in its place in the list.
			accounts.add(name);
		} else if (!name.equals(oldName)) {
			// Moves the stored data before the settings below are written under the new name.
			rename(oldName, name);
			accounts.set(accounts.indexOf(oldName), name);
		}
		ExpenseUtils.setPreference(this, db, "expense_preference", "MY_ACCOUNT_NAMES", StringUtils.join(accounts, ","));
		ExpenseUtils.setPreference(this, db, "expense_preference", name + "_CURRENCY", "" + currencySpinner.getSelectedItemPosition());
		ExpenseUtils.setPreference(this, db, "expense_preference", name + "_DESCRIPTION", descriptionField.getText().toString().trim());
		// The spinner position indexes MILEAGE_TYPES, giving "", "mi" or "km".
		ExpenseUtils.setPreference(this, db, "expense_preference", name + "_AUTO_ACCOUNT", MILEAGE_TYPES[mileageSpinner.getSelectedItemPosition()]);
		// Reloads the statics so accountNames and accountExchangeRates reflect the change.
		ExpenseManager.loadSettings(this, db);
		ExpenseUtils.setDataChanged(this, true);
		setResult(RESULT_OK, new Intent().putExtra("account", name));
		finish();
	}

	/** Moves the account's transactions, schedules, budgets, payees, settings and group places to the new name. */
	private void rename(String from, String to) {
		// Moves the account column in each table that stores one.
		for (String table : new String[] { "expense_report", "expense_repeating", "expense_budget", "expense_payee_payer" }) {
			replaceValue(table, "account", from, to);
		}
		for (String key : ACCOUNT_KEYS) {
			// Renames each setting, for example Cash_CURRENCY to Bank_CURRENCY; the empty suffix
			// moves the rate setting named after the account.
			replaceValue("expense_preference", "name", from + key, to + key);
		}
		// Only groups that list the old name are rewritten, with the new name in the same
		// position.
		for (String group : StringUtils.split(ExpenseUtils.getSetting(this, db, "ACCOUNT_GROUP_NAME", ""))) {
			ArrayList<String> members = StringUtils.split(ExpenseUtils.getSetting(this, db, "ACCOUNT_GROUP_NAME_" + group, ""));
			if (members.contains(from)) {
				members.set(members.indexOf(from), to);
				ExpenseUtils.setPreference(this, db, "expense_preference", "ACCOUNT_GROUP_NAME_" + group, StringUtils.join(members, ","));
			}
		}
	}

	private void replaceValue(String table, String column, String from, String to) {
		ContentValues values = new ContentValues();
		values.put(column, to);
		// The value is bound as a parameter; table and column are joined into the SQL, and every
		// caller here passes fixed names.
		Cursor cursor = db.rawQuery("select _id from " + table + " where " + column + "=?", new String[] { from });
		while (cursor.moveToNext()) {
			// Updates one row at a time by _id through db.update.
			db.update(table, cursor.getLong(0), values);
		}
		cursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
