package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adds a transaction, or edits the one whose rowId extra is given (which can also be deleted).
 * The fields start from the row and then from the extras the callers pass (account, accountList,
 * category "category:subcategory" or "Income", amount, description, paymentMethod,
 * referenceNumber or ref, property or payee, status, property2, tag, date, dateLong,
 * firstPaymentDate). Save returns RESULT_OK with account, and position when it was given.
 */
public class ExpenseNewTransaction extends AppCompatActivity {

	/** Set by ExpenseMileageNewEdit: distance times rate make the amount. */
	protected boolean mileage = false;
	private ExpenseDatabase database;
	private long rowId;
	private long expensed;
	/** The transaction's columns; the form's fields are put over them on save. */
	private ContentValues row;
	private ArrayList<String> accounts;
	private Spinner accountSpinner;
	private TextView dateView, categoryView, payeeLabel, payeeView, paymentMethodView, statusView;
	private EditText amountField, distanceField, rateField, referenceField, descriptionField, tagField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_new_transaction);
		database = new ExpenseDatabase(this).open();
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		rowId = extras.getLong("rowId", 0);
		expensed = System.currentTimeMillis();
		row = database.createExpenseValues("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", expensed, expensed);
		if (rowId > 0) {
			Cursor cursor = database.queryExpenses("_id=" + rowId, null);
			if (cursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				row.remove("_id");
				expensed = cursor.getLong(cursor.getColumnIndex("expensed"));
			}
			cursor.close();
		}
		String[][] keys = { { "account", "account" }, { "amount", "amount" }, { "description", "description" },
				{ "paymentMethod", "payment_method" }, { "ref", "reference_number" }, { "referenceNumber", "reference_number" },
				{ "payee", "property" }, { "property", "property" }, { "status", "status" }, { "property2", "property2" },
				{ "tag", "expense_tag" } };
		for (String[] key : keys) {
			if (extras.getString(key[0]) != null)
				row.put(key[1], extras.getString(key[0]));
		}
		String category = extras.getString("category");
		if (category != null && !category.equals(row.getAsString("category"))) {
			String[] parts = category.split(":", 2);
			row.put("category", parts[0]);
			row.put("subcategory", parts.length > 1 ? parts[1] : "");
		}
		if (extras.containsKey("dateLong"))
			expensed = extras.getLong("dateLong");
		String date = extras.getString("date") != null ? extras.getString("date") : extras.getString("firstPaymentDate");
		long dateMillis = date == null ? 0 : ExpenseUtils.dayStart(date);
		if (dateMillis != 0 && !date.equals(DateUtils.formatDate(expensed, ExpenseManager.dateFormat)))
			expensed = dateMillis;

		accounts = new ArrayList<String>();
		ArrayList<String> accountList = extras.getStringArrayList("accountList");
		if (accountList == null)
			accountList = StringUtils.split(ExpenseUtils.getSetting(this, database, "MY_ACCOUNT_NAMES", ExpenseManager.accountNames));
		for (String name : accountList) {
			if (!"All".equals(name))
				accounts.add(name);
		}
		String account = row.getAsString("account");
		if (account.length() > 0 && !"All".equals(account) && !accounts.contains(account))
			accounts.add(account);
		accountSpinner = (Spinner) findViewById(R.id.expenseAccount);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(adapter);
		accountSpinner.setSelection(Math.max(0, accounts.indexOf(account)));

		dateView = (TextView) findViewById(R.id.expenseDate);
		amountField = (EditText) findViewById(R.id.expenseAmount);
		distanceField = (EditText) findViewById(R.id.distance);
		rateField = (EditText) findViewById(R.id.rate);
		categoryView = (TextView) findViewById(R.id.categoryRepeat);
		payeeLabel = (TextView) findViewById(R.id.payeeLabel);
		payeeView = (TextView) findViewById(R.id.payeeRepeat);
		paymentMethodView = (TextView) findViewById(R.id.paymentMethodRepeat);
		statusView = (TextView) findViewById(R.id.statusRepeat);
		referenceField = (EditText) findViewById(R.id.referenceNumber);
		descriptionField = (EditText) findViewById(R.id.expenseDescriptionRepeat);
		tagField = (EditText) findViewById(R.id.tag);
		dateView.setText(DateUtils.formatDate(expensed, ExpenseManager.dateFormat));
		amountField.setText(row.getAsString("amount"));
		String subcategory = row.getAsString("subcategory");
		showCategory(row.getAsString("category") + (subcategory == null || subcategory.length() == 0 ? "" : ":" + subcategory));
		payeeView.setText(row.getAsString("property"));
		paymentMethodView.setText(row.getAsString("payment_method"));
		statusView.setText(row.getAsString("status"));
		referenceField.setText(row.getAsString("reference_number"));
		descriptionField.setText(row.getAsString("description"));
		tagField.setText(row.getAsString("expense_tag"));
		if (mileage) {
			setTitle(R.string.mileage);
			findViewById(R.id.mileageLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.amountLayout).setVisibility(View.GONE);
			paymentMethodView.setVisibility(View.GONE);
			String[] rate = StringUtils.nullToEmpty(row.getAsString("payment_method")).split("/");
			rateField.setText(rate[0]);
			String quantity = StringUtils.nullToEmpty(row.getAsString("property4")).split(" ")[0];
			double rateValue = StringUtils.parseAmount(rate[0]);
			if (quantity.length() == 0 && rateValue != 0)
				quantity = StringUtils.round(StringUtils.parseAmount(row.getAsString("amount")) / rateValue, 2);
			distanceField.setText(quantity);
		}
		findViewById(R.id.expenseDelete).setVisibility(rowId > 0 ? View.VISIBLE : View.GONE);

		dateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(ExpenseNewTransaction.this, dateView);
			}
		});
		findViewById(R.id.editAmount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ExpenseNewTransaction.this, CalculatorActivity.class)
						.putExtra("amount", amountField.getText().toString()), 4);
			}
		});
		categoryView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean income = categoryView.getText().toString().startsWith("Income");
				startActivityForResult(new Intent(ExpenseNewTransaction.this,
						income ? ExpenseIncomeCategoryList.class : ExpenseCategoryExpandableList.class), 1);
			}
		});
		payeeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ExpenseNewTransaction.this, ExpensePayList.class)
						.putExtra("categoryDisplay", categoryView.getText().toString()), 3);
			}
		});
		paymentMethodView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ExpenseNewTransaction.this, ExpensePaymentMethodList.class), 2);
			}
		});
		statusView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ExpenseNewTransaction.this, SortableItemList.class);
				intent.putExtra("default_string_resource", R.string.status_list);
				intent.putExtra("saved_string_key", "TRANSACTION_STATUS_KEY");
				intent.putExtra("selected_item_key", "status");
				startActivityForResult(intent, 5);
			}
		});
		findViewById(R.id.editTag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ExpenseNewTransaction.this, SortableItemList.class);
				intent.putExtra("default_string_resource", R.string.tag_list);
				intent.putExtra("saved_string_key", "EXPENSE_TAG");
				intent.putExtra("selected_item_key", "tag");
				startActivityForResult(intent, 6);
			}
		});
		findViewById(R.id.expenseSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.expenseDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ExpenseNewTransaction.this).setMessage(R.string.delete_record_msg)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								database.delete("expense_report", rowId);
								ExpenseUtils.setDataChanged(ExpenseNewTransaction.this, true);
								finishSaved();
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}

	/** A date picker on the view's date (app format; today when it holds none) that writes the picked date into it. */
	static void pickDate(Context context, final TextView dateView) {
		Calendar day = Calendar.getInstance();
		long millis = ExpenseUtils.dayStart(dateView.getText().toString());
		if (millis != 0)
			day.setTimeInMillis(millis);
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				picked.set(year, month, dayOfMonth);
				dateView.setText(DateUtils.formatDate(picked.getTimeInMillis(), ExpenseManager.dateFormat));
			}
		}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Shows the category; an income category colours it and makes the payee a payer. */
	private void showCategory(String category) {
		boolean income = category.startsWith("Income");
		categoryView.setText(category);
		categoryView.setTextColor(income ? Colors.incomeColor : Colors.expenseColor);
		payeeLabel.setText(income ? R.string.payer : R.string.payee);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		// request codes as FixedDepositAddEdit: 1 category, 2 payment method, 3 payee, 4 amount, 5 status; 6 tag
		switch (requestCode) {
		case 1:
			showCategory(StringUtils.nullToEmpty(data.getStringExtra("category")));
			break;
		case 2:
			paymentMethodView.setText(data.getStringExtra("paymentMethod"));
			break;
		case 3:
			payeeView.setText(data.getStringExtra("payee"));
			break;
		case 4:
			amountField.setText(StringUtils.nullToEmpty(data.getStringExtra("amount")).replace("-", ""));
			break;
		case 5:
			statusView.setText(data.getStringExtra("status"));
			break;
		case 6:
			// a transaction holds a comma-separated list of tags
			String tags = tagField.getText().toString().trim();
			tagField.setText((tags.length() == 0 ? "" : tags + ",") + data.getStringExtra("tag"));
			break;
		}
	}

	private void save() {
		String amount = amountField.getText().toString().replace(",", "").trim();
		if (mileage) {
			String distance = distanceField.getText().toString().replace(",", "").trim();
			String rate = rateField.getText().toString().replace(",", "").trim();
			if (!StringUtils.isNumber(distance) || !StringUtils.isNumber(rate)) {
				Toast.makeText(this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
				return;
			}
			String[] method = StringUtils.nullToEmpty(row.getAsString("payment_method")).split("/");
			String unit = method.length > 1 ? method[1] : ExpenseUtils.getSetting(this, database,
					accountSpinner.getSelectedItem() + "_AUTO_ACCOUNT", "mi");
			amount = StringUtils.round(Double.parseDouble(distance) * Double.parseDouble(rate), 2);
			paymentMethodView.setText(rate + "/" + unit);
			row.put("property4", distance + " " + unit);
		}
		if (!StringUtils.isNumber(amount)) {
			Toast.makeText(this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
			return;
		}
		String[] category = categoryView.getText().toString().split(":", 2);
		if (category[0].trim().length() == 0) {
			Toast.makeText(this, R.string.alert_category_missing_msg, Toast.LENGTH_LONG).show();
			return;
		}
		String date = dateView.getText().toString();
		if (!date.equals(DateUtils.formatDate(expensed, ExpenseManager.dateFormat)) && ExpenseUtils.dayStart(date) != 0)
			expensed = ExpenseUtils.dayStart(date);
		row.put("account", accounts.isEmpty() ? ExpenseManager.accountNames.split(",")[0] : (String) accountSpinner.getSelectedItem());
		row.put("amount", amount);
		row.put("category", category[0]);
		row.put("subcategory", category.length > 1 ? category[1] : "");
		row.put("property", payeeView.getText().toString());
		row.put("payment_method", paymentMethodView.getText().toString());
		row.put("status", statusView.getText().toString());
		row.put("reference_number", referenceField.getText().toString());
		row.put("description", descriptionField.getText().toString());
		row.put("expense_tag", tagField.getText().toString());
		row.put("expensed", expensed);
		row.put("modified", System.currentTimeMillis());
		boolean saved = rowId > 0 ? database.update("expense_report", rowId, row) : database.insert("expense_report", row) != -1;
		if (!saved) {
			Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_LONG).show();
			return;
		}
		ExpenseUtils.setDataChanged(this, true);
		finishSaved();
	}

	private void finishSaved() {
		Intent result = new Intent().putExtra("account", String.valueOf(row.getAsString("account")));
		if (getIntent().hasExtra("position"))
			result.putExtra("position", getIntent().getIntExtra("position", 0));
		setResult(RESULT_OK, result);
		finish();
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
