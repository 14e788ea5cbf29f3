package com.garvador;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseConstants;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds or edits a repeating entry (expense_repeating): an expense, an income or, with category
 * "Account Transfer", a transfer to the account in payee. New entries take amount and number of
 * payments from the calculators' monthlyPayment and month; with reminder "YES" the entry only
 * reminds. On save the payments due so far are posted at once.
 */
public class ExpenseRepeatingTransaction extends AppCompatActivity {

	private ExpenseDatabase database;
	private List<String> accounts;
	private Spinner accountSpinner, frequencySpinner, reminderDateSpinner, reminderTimeSpinner;
	private EditText amountInput, numberInput, descriptionInput;
	private TextView dateView, categoryView, payeeView, paymentMethodView;
	private CheckBox processFuture;
	private long rowId = -1;
	private String flag = "";
	private String loadedDescription = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_repeating_add);
		setTitle(R.string.repeating_transaction);
		database = new ExpenseDatabase(this);
		Intent intent = getIntent();
		accounts = StringUtils.split(ExpenseUtils.getSetting(this, database, "MY_ACCOUNT_NAMES", "Personal Expense"));
		accountSpinner = spinner(R.id.accountSpinner, accounts.toArray(new String[0]));
		accountSpinner.setSelection(Math.max(0, accounts.indexOf(intent.getStringExtra("account"))));
		frequencySpinner = spinner(R.id.frequencySpinnerRepeat, getString(R.string.frequency_list).split(","));
		frequencySpinner.setSelection(5);
		reminderDateSpinner = spinner(R.id.reminderDateSpinner, getString(R.string.reminder_list).split(","));
		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++)
			hours[i] = i + ":00";
		reminderTimeSpinner = spinner(R.id.reminderTimeSpinner, hours);
		amountInput = (EditText) findViewById(R.id.expenseAmountRepeat);
		amountInput.setText(intent.getStringExtra("monthlyPayment"));
		numberInput = (EditText) findViewById(R.id.numberOfPayment);
		numberInput.setText(intent.getStringExtra("month"));
		descriptionInput = (EditText) findViewById(R.id.expenseDescriptionRepeat);
		dateView = (TextView) findViewById(R.id.datePickerRepeat);
		dateView.setText(StringUtils.formatNow(ExpenseManager.dateFormat));
		categoryView = (TextView) findViewById(R.id.categoryRepeat);
		categoryView.setText(intent.getStringExtra("category"));
		payeeView = (TextView) findViewById(R.id.payeeRepeat);
		paymentMethodView = (TextView) findViewById(R.id.paymentMethodRepeat);
		processFuture = (CheckBox) findViewById(R.id.processFutureTransaction);
		if ("YES".equalsIgnoreCase(intent.getStringExtra("reminder")))
			reminderDateSpinner.setSelection(1);

		findViewById(R.id.datePickerButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ExpenseNewTransaction.pickDate(ExpenseRepeatingTransaction.this, dateView);
			}
		});
		findViewById(R.id.editCategory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean income = categoryView.getText().toString().startsWith("Income");
				startActivityForResult(new Intent(ExpenseRepeatingTransaction.this,
						income ? ExpenseIncomeCategoryList.class : ExpenseCategoryExpandableList.class), 1);
			}
		});
		findViewById(R.id.editPayee).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isTransfer()) {
					startActivityForResult(new Intent(ExpenseRepeatingTransaction.this, ExpenseAccountList.class), 7);
					return;
				}
				Intent payees = new Intent(ExpenseRepeatingTransaction.this, ExpensePayList.class);
				payees.putExtra("categoryDisplay", categoryView.getText().toString());
				startActivityForResult(payees, 3);
			}
		});
		findViewById(R.id.editPaymentMethod).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ExpenseRepeatingTransaction.this, ExpensePaymentMethodList.class), 2);
			}
		});
		((TextView) findViewById(R.id.payeeLabel)).setText(isTransfer() ? R.string.to_acct : R.string.payee);
		for (int id : new int[] { R.id.expenseSave, R.id.expenseBack })
			StringUtils.styleButton(this, (Button) findViewById(id), -1);
		findViewById(R.id.expenseSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.expenseBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		if ("Edit".equalsIgnoreCase(intent.getStringExtra("fromWhere")))
			load(StringUtils.parseLong(intent.getStringExtra("rowId")));
	}

	private Spinner spinner(int id, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(adapter);
		return spinner;
	}

	private boolean isTransfer() {
		return "Account Transfer".equalsIgnoreCase(categoryView.getText().toString());
	}

	private void load(long id) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DateUtils.loadRepeatingRows(this, database, "_id=" + id, null, rows);
		if (rows.isEmpty())
			return;
		Map<String, String> row = rows.get(0);
		rowId = id;
		accountSpinner.setSelection(Math.max(0, accounts.indexOf(row.get("account"))));
		amountInput.setText(row.get("amount"));
		dateView.setText(row.get("firstExpenseDate"));
		frequencySpinner.setSelection(Math.max(0, java.util.Arrays.asList(ExpenseConstants.FREQUENCY_VALUES).indexOf(row.get("frequencyValue"))));
		numberInput.setText(row.get("numberOfPayment"));
		categoryView.setText(row.get("category"));
		payeeView.setText(row.get("property"));
		paymentMethodView.setText(row.get("paymentMethod"));
		loadedDescription = row.get("description");
		descriptionInput.setText(loadedDescription);
		flag = row.get("property2");
		processFuture.setChecked("YES".equalsIgnoreCase(flag));
		String[] remind = row.get("remindTime").split(",");
		reminderDateSpinner.setSelection(StringUtils.parseInt(remind[0]));
		reminderTimeSpinner.setSelection(remind.length > 1 ? StringUtils.parseInt(remind[1]) : 0);
		((TextView) findViewById(R.id.payeeLabel)).setText(isTransfer() ? R.string.to_acct : R.string.payee);
		Button delete = (Button) findViewById(R.id.expenseDelete);
		delete.setVisibility(View.VISIBLE);
		StringUtils.styleButton(this, delete, R.drawable.button_red_selector);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StringUtils.createAlertDialog(ExpenseRepeatingTransaction.this, null, getString(R.string.delete_confirmation),
						android.R.drawable.ic_dialog_alert, getString(R.string.delete_repeating_msg), getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								database.open();
								boolean deleted = database.delete("expense_repeating", rowId);
								database.execSQL("DELETE from expense_report where " + generated(loadedDescription, 0));
								database.close();
								ExpenseUtils.setDataChanged(ExpenseRepeatingTransaction.this, deleted);
								setResult(Activity.RESULT_OK);
								finish();
							}
						}, getString(R.string.cancel), null).show();
			}
		});
	}

	/** The transactions posted for the entry with this description, from the date on. */
	private static String generated(String description, long from) {
		return "(description=" + DatabaseUtils.sqlEscapeString("Repeating:" + description) + " or description="
				+ DatabaseUtils.sqlEscapeString("Transfer:" + description) + ") and expensed>=" + from;
	}

	private void alert(int message) {
		StringUtils.createAlertDialog(this, null, getString(R.string.alert), android.R.drawable.ic_dialog_alert, getString(message),
				getString(R.string.ok), null, null, null).show();
	}

	private void save() {
		String amount = amountInput.getText().toString().replace(",", "").trim();
		String description = descriptionInput.getText().toString().trim();
		long first = DateUtils.parseDate(dateView.getText().toString(), ExpenseManager.dateFormat, Locale.US);
		if (!StringUtils.isNumber(amount) || first == 0) {
			alert(R.string.alert_valid_number_msg);
			return;
		}
		if ("".equals(description)) {
			alert(R.string.alert_desc_missing_msg);
			return;
		}
		if (isTransfer() && "".equals(payeeView.getText().toString())) {
			alert(R.string.alert_to_acct_msg);
			return;
		}
		if (!flag.startsWith("Reminder"))
			flag = "YES".equalsIgnoreCase(getIntent().getStringExtra("reminder")) ? "Reminder:" + System.currentTimeMillis()
					: processFuture.isChecked() ? "YES" : "NO";
		String[] category = categoryView.getText().toString().split(":", 2);
		ContentValues values = database.createRepeatingValues(accounts.get(accountSpinner.getSelectedItemPosition()), description,
				amount, numberInput.getText().toString().trim(), category[0], category.length > 1 ? category[1] : "",
				paymentMethodView.getText().toString(), ExpenseConstants.FREQUENCY_VALUES[frequencySpinner.getSelectedItemPosition()],
				reminderDateSpinner.getSelectedItemPosition() + "," + reminderTimeSpinner.getSelectedItemPosition(), "0", first, first,
				System.currentTimeMillis(), payeeView.getText().toString(), "", flag, "");
		database.open();
		boolean saved;
		if (rowId == -1) {
			saved = database.insert("expense_repeating", values) != -1;
		} else {
			database.execSQL("DELETE from expense_report where " + generated(loadedDescription, first));
			saved = database.update("expense_repeating", rowId, values);
		}
		if (!saved) {
			database.close();
			alert(R.string.alert_save_fail_msg);
			return;
		}
		DateUtils.processRepeating(this, database);
		database.close();
		ExpenseUtils.setDataChanged(this, true);
		setResult(Activity.RESULT_OK, new Intent().putExtra("description", description));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		if (requestCode == 1)
			categoryView.setText(data.getStringExtra("category"));
		if (requestCode == 2)
			paymentMethodView.setText(data.getStringExtra("paymentMethod"));
		if (requestCode == 3)
			payeeView.setText(data.getStringExtra("payee"));
		if (requestCode == 7)
			payeeView.setText(data.getStringExtra("account"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
