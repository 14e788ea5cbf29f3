package com.garvador;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds or edits one budget or, with fromWhere "Savings", one savings goal (expense_budget). The
 * period is an index of R.string.period_list; goals store it as 1000 + index. property holds
 * "start;end;YES|NO" (yyyy-MM-dd; the flag counts what was saved since the start). The result
 * carries selected_period, the name of the period saved.
 */
public class ExpenseBudgetAdd extends AppCompatActivity {

	private ExpenseDatabase database;
	private Spinner periodSpinner, accountSpinner;
	private TextView categoryView;
	private EditText amountInput, alertInput, descriptionInput, startInput, endInput;
	private CheckBox countFromStart;
	private List<String> accounts;
	private long rowId = -1;
	private boolean savings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_budget_add);
		database = new ExpenseDatabase(this);
		Intent intent = getIntent();
		savings = "Savings".equals(intent.getStringExtra("fromWhere"));
		setTitle(savings ? R.string.savings : R.string.budget);
		if (!intent.getBooleanExtra("isNew", true))
			rowId = StringUtils.parseLong(intent.getStringExtra("rowId"));

		periodSpinner = (Spinner) findViewById(R.id.periodSpinner);
		periodSpinner.setAdapter(spinnerAdapter(getString(R.string.period_list).split(",")));
		periodSpinner.setSelection(intent.getIntExtra("period", 2));
		accounts = new ArrayList<String>();
		accounts.add("All");
		accounts.addAll(StringUtils.split(ExpenseUtils.getSetting(this, database, "MY_ACCOUNT_NAMES", "Personal Expense")));
		accountSpinner = (Spinner) findViewById(R.id.accountSpinner);
		accountSpinner.setAdapter(spinnerAdapter(accounts.toArray(new String[0])));
		accountSpinner.setSelection(Math.max(0, accounts.indexOf(intent.getStringExtra("account"))));

		categoryView = (TextView) findViewById(R.id.categoryBudget);
		String category = StringUtils.nullToEmpty(intent.getStringExtra("category"));
		String subcategory = StringUtils.nullToEmpty(intent.getStringExtra("subcategory"));
		if ("".equals(category))
			category = savings ? "Income" : "All";
		categoryView.setText("".equals(subcategory) || "All".equals(subcategory) ? category : category + ":" + subcategory);
		findViewById(R.id.editCategory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Class<?> list = categoryView.getText().toString().startsWith("Income") ? ExpenseIncomeCategoryList.class
						: ExpenseCategoryExpandableList.class;
				startActivityForResult(new Intent(ExpenseBudgetAdd.this, list), 1);
			}
		});
		amountInput = (EditText) findViewById(R.id.budgetAmount);
		amountInput.setText(intent.getStringExtra("amount"));
		alertInput = (EditText) findViewById(R.id.alertAmount);
		alertInput.setText(intent.getStringExtra("alertAmount"));
		descriptionInput = (EditText) findViewById(R.id.descriptionBudget);
		descriptionInput.setText(intent.getStringExtra("description"));
		startInput = (EditText) findViewById(R.id.startDate);
		endInput = (EditText) findViewById(R.id.endDate);
		countFromStart = (CheckBox) findViewById(R.id.countFromStart);
		String[] property = StringUtils.nullToEmpty(intent.getStringExtra("property")).split(";");
		if (rowId == -1 && savings)
			property = new String[] { StringUtils.formatNow("yyyy-MM-dd") };
		startInput.setText(property[0].length() > 0 ? DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, property[0]) : "");
		endInput.setText(property.length > 1 && property[1].length() > 0
				? DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, property[1]) : "");
		countFromStart.setChecked(property.length < 3 || !"NO".equalsIgnoreCase(property[2]));

		StringUtils.styleButton(this, (android.widget.Button) findViewById(R.id.expenseSave), -1);
		StringUtils.styleButton(this, (android.widget.Button) findViewById(R.id.expenseBack), -1);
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
	}

	private ArrayAdapter<String> spinnerAdapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** The date typed in the app's format as yyyy-MM-dd; "" when blank or not a date. */
	private String storedDate(EditText input) {
		long millis = DateUtils.parseDate(input.getText().toString(), ExpenseManager.dateFormat, java.util.Locale.US);
		return millis == 0 ? "" : DateUtils.formatDate(millis, "yyyy-MM-dd");
	}

	private void alert(int message) {
		StringUtils.createAlertDialog(this, null, getString(R.string.alert), android.R.drawable.ic_dialog_alert,
				getString(message), getString(R.string.ok), null, null, null).show();
	}

	private void save() {
		String amount = amountInput.getText().toString().replace(",", "").trim();
		if (!StringUtils.isNumber(amount)) {
			alert(R.string.alert_valid_number_msg);
			return;
		}
		int period = periodSpinner.getSelectedItemPosition();
		String start = storedDate(startInput);
		String end = storedDate(endInput);
		if (period == 4 && ("".equals(start) || "".equals(end))) {
			alert(R.string.alert_date_range_msg);
			return;
		}
		String property = "".equals(start) && "".equals(end) ? ""
				: start + ";" + end + ";" + (countFromStart.isChecked() ? "YES" : "NO");
		String[] category = categoryView.getText().toString().split(":", 2);
		String subcategory = category.length > 1 && category[1].length() > 0 ? category[1] : "All";
		String frequency = String.valueOf(savings ? 1000 + period : period);
		database.open();
		android.content.ContentValues values = database.budgetValues(accounts.get(accountSpinner.getSelectedItemPosition()),
				category[0], subcategory, frequency, amount, descriptionInput.getText().toString().trim(),
				alertInput.getText().toString().replace(",", "").trim(), property,
				StringUtils.nullToEmpty(getIntent().getStringExtra("property2")),
				StringUtils.nullToEmpty(getIntent().getStringExtra("property3")), System.currentTimeMillis());
		boolean saved = rowId == -1 ? database.insert("expense_budget", values) != -1
				: database.update("expense_budget", rowId, values);
		database.close();
		if (!saved) {
			alert(R.string.alert_save_fail_msg);
			return;
		}
		ExpenseUtils.setDataChanged(this, true);
		Intent result = new Intent();
		result.putExtra("selected_period", getString(R.string.period_list).split(",")[period]);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("category") != null)
			categoryView.setText(data.getStringExtra("category"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The expense categories (expense_category) in the order they were stored, and for each the
	 * list of its subcategories.
	 */
	public static void loadCategories(ExpenseDatabase db, List<String> categories, Map<String, ArrayList<String>> subcategories) {
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.rawQuery("SELECT category, subcategory FROM expense_category ORDER BY _id", null);
		while (cursor.moveToNext()) {
			String category = StringUtils.nullToEmpty(cursor.getString(0));
			String subcategory = StringUtils.nullToEmpty(cursor.getString(1));
			if ("".equals(category))
				continue;
			if (!categories.contains(category)) {
				categories.add(category);
				subcategories.put(category, new ArrayList<String>());
			}
			if (!"".equals(subcategory) && !subcategories.get(category).contains(subcategory))
				subcategories.get(category).add(subcategory);
		}
		cursor.close();
	}
}
