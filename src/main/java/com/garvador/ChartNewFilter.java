/*
 * Builds a chart from a filter form and opens the chart screen with the result. The form takes one
 * or more accounts, a date range, expense or income, a grouping type for the chart and an optional
 * extra filter. When OK is pressed, these choices become a where-clause string, grouped totals are
 * loaded through ExpenseUtils, and startChart passes comma-joined labels and amounts to
 * ChartNewCustomChart. Both spinners share one adapter over filterTypes. The from/to date fields
 * are shared between the date dialogs and updateDateTexts, and pickerMode tells the date callback
 * which pair to overwrite.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ChartNewFilter extends AppCompatActivity {
	/**
	 * Holds the activity so the anonymous listeners below can pass it to dialogs, settings lookups
	 * and startChart without qualifying this.
	 */
	private Context context = this;
	private TextView fromDateText;
	private TextView toDateText;
	private TextView accountText;
	private RadioButton expenseRadio;
	private RadioButton incomeRadio;
	private RadioButton balanceRadio;

	private Spinner chartTypeSpinner;
	private CheckBox excludeTransferBox;
	private CheckBox excludeInitialBalanceBox;

	private RelativeLayout categoryLayout;
	private RelativeLayout subcategoryLayout;
	private TextView categoryText;
	private TextView subcategoryText;
	private TextView categoryLabelText;

	private Spinner filterTypeSpinner;
	private RelativeLayout filterCategoryLayout;
	private RelativeLayout filterSubcategoryLayout;
	private TextView filterCategoryText;
	private TextView filterSubcategoryText;
	private TextView filterCategoryLabel;

	/**
	 * Date parts use the zero-based month from Calendar and DatePicker; updateDateTexts adds one
	 * only when it formats the text.
	 */
	private int fromYear;
	private int fromMonth;
	private int fromDay;
	private int toYear;
	private int toMonth;
	private int toDay;

	/**
	 * Fallback account label, used when the launching intent carries no account or an empty one.
	 */
	private String accountName = "Personal Expense";
	/**
	 * Says which date the picker edits: 0 for the from date, 1 for the to date. onCreateDialog and
	 * onPrepareDialog set it, and dateSetListener reads it.
	 */
	int pickerMode = 0;
	/**
	 * Labels shown by both spinners. The radio handlers refill this same list in place so the
	 * shared adapter sees the change after notifyDataSetChanged.
	 */
	ArrayList<String> filterTypes;
	ExpenseDatabase database;

	ArrayList<String> pendingItems = new ArrayList<String>();
	/**
	 * Set to true when the account text holds more than one comma-separated name. It is passed to
	 * the totals loaders in the OK handler.
	 */
	boolean multipleAccounts = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		ExpenseUtils.applyTheme(this, true);
		setTitle(getIntent().getStringExtra("title"));
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Resources resources = context.getResources();
		database = new ExpenseDatabase(this);
		accountName = getIntent().getStringExtra("account");
		// A null or empty extra falls back to the default account, so accountText never starts
		// blank.
		if (accountName == null || "".equals(accountName)) {
			accountName = "Personal Expense";
		}

		setContentView(R.layout.chart_filter);

		accountText = (TextView) findViewById(R.id.expenseAccount);
		accountText.setText(accountName);

		ImageButton accountImageAddButton = (ImageButton) findViewById(R.id.editAccount);
		// The stored setting is a comma-separated list of account names, with the default name as
		// its fallback; it is split into the choices for the account dialog.
		String accountNames = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
		final String accounts[] = accountNames.split(",");
		final List<String> accountArray = new ArrayList<String>(Arrays.asList(accounts));

		// For "All", the whole stored list is shown. Every query reads accountText rather than
		// accountName, so this is what makes them cover each account.
		if ("All".equalsIgnoreCase(accountName)) {
			accountText.setText(accountNames);
		}
		accountImageAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen accounts are written back into accountText, which later queries and
				// the OK handler read when they run.
				AccountLoader.showAccountChoiceDialog(context, accounts, accountText);
			}
		});

		ImageButton fromDateButton = (ImageButton) findViewById(R.id.fromDatePickerButton);
		fromDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog id 0 reaches onCreateDialog and onPrepareDialog, which set pickerMode to
				// 0 so the picked date replaces the from date.
				showDialog(0);
			}
		});
		fromDateText = (TextView) findViewById(R.id.fromDate);
		toDateText = (TextView) findViewById(R.id.toDate);

		ImageButton toDateButton = (ImageButton) findViewById(R.id.toDatePickerButton);
		toDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});

		// The default range runs from the same day one year earlier up to today. Only the year is
		// reduced, so month and day match on both ends.
		Calendar cal = Calendar.getInstance();
		fromYear = cal.get(Calendar.YEAR) - 1;
		fromMonth = cal.get(Calendar.MONTH);
		fromDay = cal.get(Calendar.DAY_OF_MONTH);
		toYear = cal.get(Calendar.YEAR);
		toMonth = cal.get(Calendar.MONTH);
		toDay = cal.get(Calendar.DAY_OF_MONTH);
		updateDateTexts();

		// The order of these labels fixes the position numbers used everywhere below: 0 category,
		// 1 subcategory, 2 payee/payer, 3 payment method, 4 status, 5 tag. The OK handler also
		// indexes this array to build the title and summary text.
		String filterTypeArray[] = { resources.getString(R.string.category), resources.getString(R.string.subcategory),
				resources.getString(R.string.payee_payer), resources.getString(R.string.payment_method), resources.getString(R.string.status),
				resources.getString(R.string.tag) };
		filterTypes = new ArrayList<String>(Arrays.asList(filterTypeArray));
		// This one adapter serves both the filter spinner and the chart-type spinner, so refilling
		// filterTypes changes both lists together.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, filterTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		filterTypeSpinner = (Spinner) findViewById(R.id.fitlerTypeSpinner);
		filterTypeSpinner.setAdapter(adapter);
		filterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Each position relabels the value field and clears any earlier value, because values
			// of one type do not apply to another. Only position 1 shows the subcategory row;
			// every other position hides it. The views touched here are looked up just below, and
			// the listener runs from a later selection callback, after onCreate has assigned them.
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos == 0) {
					filterCategoryLabel.setText(resources.getString(R.string.category));
					filterCategoryText.setText(null);
				}
				if (pos == 1) {
					filterSubcategoryLayout.setVisibility(View.VISIBLE);
					filterCategoryLabel.setText(resources.getString(R.string.category));
					filterCategoryText.setText(null);
				}
				else {
					filterSubcategoryLayout.setVisibility(View.GONE);
				}
				if (pos == 2) {
					filterCategoryLabel.setText(resources.getString(R.string.payee_payer));
					filterCategoryText.setText(null);
				}
				if (pos == 3) {
					filterCategoryLabel.setText(resources.getString(R.string.payment_method));
					filterCategoryText.setText(null);
				}
				if (pos == 4) {
					filterCategoryLabel.setText(resources.getString(R.string.status));
					filterCategoryText.setText(null);
				}
				if (pos == 5) {
					filterCategoryLabel.setText(resources.getString(R.string.tag));
					filterCategoryText.setText(null);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		filterCategoryLabel = (TextView) findViewById(R.id.categoryLabel0);
		filterCategoryText = (TextView) findViewById(R.id.category0);

		filterCategoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout0);
		filterCategoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Positions 0 and 1 choose categories. Expense lists every category except Income,
				// while income has only the single category Income, so it is filled in directly
				// with no dialog. If neither radio is checked, nothing happens.
				if (filterTypeSpinner.getSelectedItemPosition() == 0
						|| filterTypeSpinner.getSelectedItemPosition() == 1) {
					// Filtering for only expense for a category
					if (expenseRadio.isChecked()) {
						String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
								+ ") and category!='Income'";
						List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "category");
						String choices[] = categories.toArray(new String[categories.size()]);
						showChoiceDialog(choices, filterCategoryText);
					}
					if (incomeRadio.isChecked()) {
						filterCategoryText.setText("Income");
						filterCategoryText.setTextColor(Colors.incomeColor);
					}

				}
				// Payee/payer values live in the property column. The choices are limited to the
				// chosen accounts, to non-empty values, and to income rows or non-income rows
				// according to the radio.
				if (filterTypeSpinner.getSelectedItemPosition() == 2) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and property!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "property");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, filterCategoryText);
				}
				// The choices come from the same query shape as above, but over the payment_method
				// column.
				if (filterTypeSpinner.getSelectedItemPosition() == 3) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and payment_method!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "payment_method");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, filterCategoryText);
				}
				// The choices come from the same query shape again, but over the status column.
				if (filterTypeSpinner.getSelectedItemPosition() == 4) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and status!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "status");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, filterCategoryText);
				}

				// A tag cell can hold several comma-joined tags, so each distinct cell is split
				// and deduplicated in first-seen order. For example, cells "a,b" and "b,c" give
				// the choices a, b, c.
				if (filterTypeSpinner.getSelectedItemPosition() == 5) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and expense_tag!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "expense_tag");
					List<String> temp=new ArrayList<String>();
					for(int i=0;i<categories.size();i++){
						String[] arr = categories.get(i).split(",");
						for(int j=0;j<arr.length;j++){
							if(!temp.contains(arr[j])){
								temp.add(arr[j]);
							}
						}
					}
					String choices[] = temp.toArray(new String[temp.size()]);
					showChoiceDialog(choices, filterCategoryText);
				}

			}
		});

		filterSubcategoryText = (TextView) findViewById(R.id.subcategory0);
		filterSubcategoryLayout = (RelativeLayout) findViewById(R.id.subcategoryLayout0);
		filterSubcategoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no category chosen, the choices are every non-empty subcategory in the
				// accounts. Once categories are chosen, the choices are limited to those
				// categories.
				String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
						+ ") and subcategory!=''";
				String c = filterCategoryText.getText().toString();
				if (!"".equals(c)) {
					allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and subcategory!='' and category IN ('";
					// The IN list is built by hand, doubling each single quote. For example,
					// "Food,Kid's" becomes category IN ('Food','Kid''s').
					String[] categoriesArray = c.split(",");
					for (int i = 0; i < categoriesArray.length; i++) {
						if (i + 1 < categoriesArray.length) {
							allCategories = allCategories + categoriesArray[i].replace("'", "''") + "','";
						}
						else {
							allCategories = allCategories + categoriesArray[i].replace("'", "''") + "'";
						}
					}
					allCategories = allCategories + ")";
				}
				List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "subcategory");
				String choices[] = categories.toArray(new String[categories.size()]);
				showChoiceDialog(choices, filterSubcategoryText);
			}
		});

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chartTypeSpinner = (Spinner) findViewById(R.id.chartTypeSpinner);
		chartTypeSpinner.setAdapter(adapter);
		chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos == 0) {
					categoryLabelText.setText(resources.getString(R.string.category));
					categoryText.setText(null);
				}
				if (pos == 1) {
					subcategoryLayout.setVisibility(View.VISIBLE);
					categoryLabelText.setText(resources.getString(R.string.category));
					categoryText.setText(null);
				}
				else {
					subcategoryLayout.setVisibility(View.GONE);
				}
				if (pos == 2) {
					categoryLabelText.setText(resources.getString(R.string.payee_payer));
					categoryText.setText(null);
				}
				if (pos == 3) {
					categoryLabelText.setText(resources.getString(R.string.payment_method));
					categoryText.setText(null);
				}
				if (pos == 4) {
					categoryLabelText.setText(resources.getString(R.string.status));
					categoryText.setText(null);
				}
				if (pos == 5) {
					categoryLabelText.setText(resources.getString(R.string.tag));
					categoryText.setText(null);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The chart type starts at position 2, payee/payer. Its listener reads views that are
		// assigned further down, and it runs on a later selection callback.
		chartTypeSpinner.setSelection(2);
		expenseRadio = (RadioButton) findViewById(R.id.rdExpense);
		incomeRadio = (RadioButton) findViewById(R.id.rdIncome);
		balanceRadio = (RadioButton) findViewById(R.id.rdBalance);
		// Balance is hidden, so only expense or income can be checked. yField stays "balance" in
		// the OK handler only when neither is checked.
		balanceRadio.setVisibility(View.GONE);

		expenseRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same six labels are restored in the same order, so the position numbers keep
				// their meaning. The balance handler below empties the list instead.
				filterTypes.clear();
				filterTypes.add(resources.getString(R.string.category));
				filterTypes.add(resources.getString(R.string.subcategory));
				filterTypes.add(resources.getString(R.string.payee_payer));
				filterTypes.add(resources.getString(R.string.payment_method));
				filterTypes.add(resources.getString(R.string.status));
				filterTypes.add(resources.getString(R.string.tag));
				adapter.notifyDataSetChanged();

				// For a subcategory chart under expense, this brings back both the category row
				// and the subcategory row.
				if(chartTypeSpinner.getSelectedItemPosition() == 1) {
					if (expenseRadio.isChecked()) {
						categoryLayout.setVisibility(View.VISIBLE);
						subcategoryLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		incomeRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterTypes.clear();
				filterTypes.add(resources.getString(R.string.category));
				filterTypes.add(resources.getString(R.string.subcategory));
				filterTypes.add(resources.getString(R.string.payee_payer));
				filterTypes.add(resources.getString(R.string.payment_method));
				filterTypes.add(resources.getString(R.string.status));
				filterTypes.add(resources.getString(R.string.tag));
				adapter.notifyDataSetChanged();
			}
		});

		balanceRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterTypes.clear();
				adapter.notifyDataSetChanged();
				categoryLayout.setVisibility(View.GONE);
				subcategoryLayout.setVisibility(View.GONE);
			}
		});

		categoryLabelText = (TextView) findViewById(R.id.categoryLabel);
		categoryText = (TextView) findViewById(R.id.category);

		categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
		categoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This mirrors the filter row above, but writes to categoryText. That value limits
				// the grouping column of the chart rather than adding a separate filter.
				if (chartTypeSpinner.getSelectedItemPosition() == 0 || chartTypeSpinner.getSelectedItemPosition() == 1) {
					// Filtering for only expense for a category
					if (expenseRadio.isChecked()) {
						String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
								+ ") and category!='Income'";
						List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "category");
						String choices[] = categories.toArray(new String[categories.size()]);
						showChoiceDialog(choices, categoryText);
					}
					if (incomeRadio.isChecked()) {
						categoryText.setText("Income");
						categoryText.setTextColor(Colors.incomeColor);
					}

				}
				if (chartTypeSpinner.getSelectedItemPosition() == 2) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and property!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "property");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, categoryText);
				}
				if (chartTypeSpinner.getSelectedItemPosition() == 3) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and payment_method!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "payment_method");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, categoryText);
				}
				if (chartTypeSpinner.getSelectedItemPosition() == 4) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and status!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "status");
					String choices[] = categories.toArray(new String[categories.size()]);
					showChoiceDialog(choices, categoryText);
				}

				if (chartTypeSpinner.getSelectedItemPosition() == 5) {
					String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and expense_tag!=''";
					if (incomeRadio.isChecked()) {
						allCategories = allCategories + " and " + "category" + "='Income'";
					}
					else {
						allCategories = allCategories + " and " + "category" + "!='Income'";
					}
					List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "expense_tag");
					List<String> temp=new ArrayList<String>();
					for(int i=0;i<categories.size();i++){
						String[] arr = categories.get(i).split(",");
						for(int j=0;j<arr.length;j++){
							if(!temp.contains(arr[j])){
								temp.add(arr[j]);
							}
						}
					}
					String choices[] = temp.toArray(new String[temp.size()]);
					showChoiceDialog(choices, categoryText);
				}

			}
		});

		subcategoryText = (TextView) findViewById(R.id.subcategory);
		subcategoryLayout = (RelativeLayout) findViewById(R.id.subcategoryLayout);
		subcategoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
						+ ") and subcategory!=''";
				String c = categoryText.getText().toString();
				if (!"".equals(c)) {
					allCategories = "account in (" + ExpenseUtils.toQuotedList(accountText.getText().toString())
							+ ") and subcategory!='' and category IN ('";
					String[] categoriesArray = c.split(",");
					for (int i = 0; i < categoriesArray.length; i++) {
						if (i + 1 < categoriesArray.length) {
							allCategories = allCategories + categoriesArray[i].replace("'", "''") + "','";
						}
						else {
							allCategories = allCategories + categoriesArray[i].replace("'", "''") + "'";
						}
					}
					allCategories = allCategories + ")";
				}
				List<String> categories = ExpenseUtils.getDistinctValues(database, allCategories, "subcategory");
				String choices[] = categories.toArray(new String[categories.size()]);
				showChoiceDialog(choices, subcategoryText);
			}
		});

		excludeTransferBox = (CheckBox) findViewById(R.id.excludeTransfer);
		excludeInitialBalanceBox = (CheckBox) findViewById(R.id.excludeInitialBalance);

		Button ok = (Button) findViewById(R.id.ok);
		StringUtils.styleButton(this, ok, -1);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					String accountStr = accountText.getText().toString();
					// acWhere grows one " and ..." condition at a time. The finished string is
					// used for the totals query and is also passed on to the chart.
					String acWhere = "account in (" + ExpenseUtils.toQuotedList(accountStr) + ")";

					if (accountStr != null) {
						// Splitting on commas counts the selected accounts; two or more mark a
						// multi-account chart.
						String[] arr = accountStr.split(",");
						if (arr.length > 1) {
							multipleAccounts = true;
						}
					}

					// expensed is bounded by values that ExpenseUtils derives from the displayed
					// date texts. Those texts are in the ExpenseManager.dateFormat that
					// updateDateTexts writes.
					acWhere += (" and expensed>=" + ExpenseUtils.dayStart(fromDateText.getText().toString()));
					acWhere += (" and expensed<=" + ExpenseUtils.dayEnd(toDateText.getText().toString()));

					// yField names the amount field that startChart reads from each row:
					// "expense", "income", or "balance" when neither radio is checked.
					String yField = "balance";
					if(expenseRadio.isChecked()) {
						acWhere += (" and category!='Income'");
						yField = "expense";
					}
					if(incomeRadio.isChecked()) {
						acWhere += (" and category='Income'");
						yField = "income";
					}

					// Transfers are excluded by category for expense and by subcategory for
					// income. The chart branches below check for this "!='Account Transfer'" text
					// before they add their own exclusion.
					if (excludeTransferBox.isChecked()) {
						if (expenseRadio.isChecked()) {
							acWhere += (" and category!='Account Transfer' ");
						}
						if (incomeRadio.isChecked()) {
							acWhere += (" and subcategory!='Account Transfer' ");
						}
					}
					if (excludeInitialBalanceBox.isChecked()) {
						acWhere += (" and subcategory!='Initial Balance' ");
					}
					// The extra filter adds one condition for the selected type, and an empty
					// value adds none. Position 1 can add a category condition and a subcategory
					// condition independently. Tags go through buildTagCondition because one row
					// can hold several tags.
					int filterSpinnerPos = filterTypeSpinner.getSelectedItemPosition();
					String filterByStr = filterCategoryText.getText().toString();
					if (filterSpinnerPos == 0 && (filterByStr != null && !"".equals(filterByStr))) {
						acWhere += " and category in (" + ExpenseUtils.toQuotedList(filterByStr.trim()) + ")";
					}
					if (filterSpinnerPos == 1) {
						if (filterByStr != null && !"".equals(filterByStr)) {
							acWhere += " and category in (" + ExpenseUtils.toQuotedList(filterByStr.trim()) + ")";
						}
						String subcategoryStr = filterSubcategoryText.getText().toString();
						if (subcategoryStr != null && !"".equals(subcategoryStr)) {
							acWhere += " and subcategory in (" + ExpenseUtils.toQuotedList(subcategoryStr.trim()) + ")";
						}
					}
					if (filterSpinnerPos == 2 && (filterByStr != null && !"".equals(filterByStr))) {
						acWhere += " and property in (" + ExpenseUtils.toQuotedList(filterByStr.trim()) + ")";
					}
					if (filterSpinnerPos == 3 && (filterByStr != null && !"".equals(filterByStr))) {
						acWhere += " and payment_method in (" + ExpenseUtils.toQuotedList(filterByStr.trim()) + ")";
					}
					if (filterSpinnerPos == 4 && (filterByStr != null && !"".equals(filterByStr))) {
						acWhere += " and status in (" + ExpenseUtils.toQuotedList(filterByStr.trim()) + ")";
					}
					if (filterSpinnerPos == 5 && (filterByStr != null && !"".equals(filterByStr))) {
						acWhere += " and (" + ExpenseUtils.buildTagCondition("expense_tag", filterByStr.trim()) + ")";
					}

					// The title is the chart type's label, except at position 2, where the fixed
					// key "payee_payer" replaces the localized label.
					String title = filterTypeArray[chartTypeSpinner.getSelectedItemPosition()];
					if (chartTypeSpinner.getSelectedItemPosition() == 2) {
						title = "payee_payer";
					}

					// selectedItems is a readable summary joined by "; ". For example, it can read
					// "Personal Expense; <from>-<to>; Expense; Category: Food".
					String selectedItems = accountStr + "; " + fromDateText.getText().toString() + "-" + toDateText.getText().toString();
					if (expenseRadio.isChecked()) {
						selectedItems = selectedItems + "; " + expenseRadio.getText();
					}
					else {
						selectedItems = selectedItems + "; " + incomeRadio.getText();
					}
					if (filterSpinnerPos != 1) {
						selectedItems = selectedItems + "; " + filterTypeArray[filterSpinnerPos] + ": " + filterCategoryText.getText().toString();
					}
					else {
						selectedItems = selectedItems + "; " + filterCategoryText.getText().toString() + ": " + filterTypeArray[filterSpinnerPos];
						selectedItems = selectedItems + "; " + filterTypeArray[filterSpinnerPos] + ": " + filterCategoryText.getText().toString() + ": "
								+ filterSubcategoryText.getText().toString();
					}

					if (chartTypeSpinner.getSelectedItemPosition() != 1) {
						selectedItems = selectedItems + "; " + filterTypeArray[chartTypeSpinner.getSelectedItemPosition()] + ": " + categoryText.getText().toString();
					}
					else {
						selectedItems = selectedItems + "; " + categoryText.getText().toString() + ": "
								+ filterTypeArray[chartTypeSpinner.getSelectedItemPosition()];
						selectedItems = selectedItems + "; " + filterTypeArray[chartTypeSpinner.getSelectedItemPosition()] + ": " + categoryText.getText().toString() + ": "
								+ subcategoryText.getText().toString();
					}

					if (excludeTransferBox.isChecked()) {
						selectedItems = selectedItems + "; " + excludeTransferBox.getText();
					}
					if (excludeInitialBalanceBox.isChecked()) {
						selectedItems = selectedItems + "; " + excludeInitialBalanceBox.getText();
					}

					// cStr holds the chosen values for the chart's own grouping column. When it is
					// empty, the chart covers every value of that column.
					String cStr =  categoryText.getText().toString();
					
					if(chartTypeSpinner.getSelectedItemPosition() == 0){
						List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();

						// When the account text equals the full stored account list and no
						// transfer exclusion is present yet, transfers are removed from the
						// category chart.
						if (accountStr.equalsIgnoreCase(accountNames) && acWhere.indexOf("!='Account Transfer'") == -1) {
							acWhere += (" and category!='Account Transfer' ");
						}
						// "".endsWith(cStr) is true only when cStr is empty, so the empty branch
						// adds no restriction.
						if(cStr == null || "".endsWith(cStr)){
							
						}
						else{
							acWhere += " and category in (" + ExpenseUtils.toQuotedList(cStr.trim()) + ")";
						}
						
						// Expense is grouped by category. Income is grouped by subcategory,
						// because every income row shares the category Income. In both cases the
						// grouping column name is appended to the where string handed to the
						// chart, which leaves it ending in an open clause rather than a complete
						// condition.
						if (expenseRadio.isChecked()) {
							acWhere+= (" and category!='Income' ");
							ExpenseUtils.loadGroupedTotals(database, acWhere, categories, "category", "expensed DESC",
									multipleAccounts);
							acWhere += (" and category");
							ChartNewFilter.startChart(context, categories, "0", yField, title,
									accountStr, acWhere, selectedItems);
						}else{
							acWhere+= (" and category='Income' ");
							ExpenseUtils.loadGroupedTotals(database, acWhere, categories, "subcategory", "expensed DESC",
									multipleAccounts);
							acWhere += (" and subcategory");
							ChartNewFilter.startChart(context, categories, "0", yField, title,
									accountStr, acWhere, selectedItems);
						}
					}
					if(chartTypeSpinner.getSelectedItemPosition() == 1){
						List<Map<String, Object>> subCategories = new ArrayList<Map<String, Object>>();
						// The subcategory chart applies both the chosen categories and the chosen
						// subcategories, and then groups by subcategory.
						if(cStr == null || "".endsWith(cStr)){

						}
						else{
							acWhere += " and category in (" + ExpenseUtils.toQuotedList(cStr.trim()) + ")";
						}
						String subcat =subcategoryText.getText().toString(); 
						if(subcat == null || "".endsWith(subcat)){

						}
						else{
							acWhere += " and subcategory in (" + ExpenseUtils.toQuotedList(subcat.trim()) + ")";
						}
						ExpenseUtils.loadGroupedTotals(database, acWhere, subCategories, "subcategory", "expensed DESC",
								multipleAccounts);
						acWhere += (" and subcategory");
						ChartNewFilter.startChart(context, subCategories, "0", yField, title,
								accountStr, acWhere, selectedItems);
					}
					// Positions 2 to 4 map onto the groups array by subtracting 2: 2 is property,
					// 3 is payment_method, 4 is status. The same column name filters the chosen
					// values, groups the totals and is appended to the where string.
					if(chartTypeSpinner.getSelectedItemPosition() > 1 && chartTypeSpinner.getSelectedItemPosition() < 5){
						List<Map<String, Object>> payments = new ArrayList<Map<String, Object>>();
						if (accountStr.equalsIgnoreCase(accountNames) && acWhere.indexOf("!='Account Transfer'") == -1) {
							acWhere += (" and category!='Account Transfer' ");
						}

						String[] groups = new String[]{"property","payment_method","status"};

						if(cStr == null || "".endsWith(cStr)){

						}
						else{
							acWhere += " and "+groups[chartTypeSpinner.getSelectedItemPosition()-2]+" in (" + ExpenseUtils.toQuotedList(cStr.trim()) + ")";
						}
						ExpenseUtils.loadGroupedTotals(database, acWhere, payments, groups[chartTypeSpinner.getSelectedItemPosition()-2], "expensed DESC", multipleAccounts);
						acWhere += (" and " + groups[chartTypeSpinner.getSelectedItemPosition()-2]);
						ChartNewFilter.startChart(context, payments, "0", yField, title, accountStr, acWhere, selectedItems);
					}
					// The tag chart uses loadTagTotals rather than a column grouping, and drops
					// rows with no tag.
					if(chartTypeSpinner.getSelectedItemPosition() == 5){
						List<Map<String, Object>> payments = new ArrayList<Map<String, Object>>();
						if (accountStr.equalsIgnoreCase(accountNames) && acWhere.indexOf("!='Account Transfer'") == -1) {
							acWhere += (" and category!='Account Transfer' ");
						}

						if(cStr == null || "".endsWith(cStr)){

						}
						else{
							acWhere += " and (" + ExpenseUtils.buildTagCondition("expense_tag", cStr.trim()) + ")";
						}
						acWhere += (" and expense_tag!='' ");
						ExpenseUtils.loadTagTotals(database, acWhere, payments, "expensed DESC", multipleAccounts);
						ChartNewFilter.startChart(context, payments, "0", yField, title, accountStr, acWhere, selectedItems);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		StringUtils.styleButton(this, cancel, -1);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with an empty intent and closes the form.
				Intent mIntent = new Intent();
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});
	}

	/**
	 * The picked date goes into the from or the to fields according to pickerMode, and then both
	 * texts are redrawn. Any other pickerMode changes neither pair.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (pickerMode == 0) {
				fromYear = year;
				fromMonth = month;
				fromDay = day;
			}
			else if (pickerMode == 1) {
				toYear = year;
				toMonth = month;
				toDay = day;
			}
			updateDateTexts();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 0 and 1 build a picker seeded with the stored from or to date. On API 21 and above,
		// it uses the app's first day of the week. If building it throws, a picker on today's date
		// is returned without that setting. Any other id returns null.
		pickerMode = id;
		DatePickerDialog d = null;
		switch (id) {
			case 0:
				try {
					d = new DatePickerDialog(this, dateSetListener, fromYear, fromMonth, fromDay);
					if (Build.VERSION.SDK_INT >= 21) {
						d.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
					}
					return d;
				}
				catch (Exception e) {
					final Calendar c = Calendar.getInstance();
					return new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			case 1:
				try {
					d = new DatePickerDialog(this, dateSetListener, toYear, toMonth, toDay);
					if (Build.VERSION.SDK_INT >= 21) {
						d.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
					}
					return d;
				}
				catch (Exception e) {
					final Calendar c = Calendar.getInstance();
					return new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
		}
		return null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses a dialog after it is first created, so this runs on every show. It
		// resets pickerMode and reloads the stored date; without it, the reused picker would keep
		// its old mode and date.
		pickerMode = id;
		switch (id) {
			case 0:
				((DatePickerDialog) dialog).updateDate(fromYear, fromMonth, fromDay);
				break;
			case 1:
				((DatePickerDialog) dialog).updateDate(toYear, toMonth, toDay);
				break;
		}
	}
	/**
	 * Checks the items already named in the field's comma-separated text. OK writes the checked
	 * items joined by commas in item order, and Reset clears the field. For example, with items A,
	 * B, C and text "C,A", A and C start checked and OK writes "A,C". Text values not in items are
	 * dropped on OK.
	 */
	private void showChoiceDialog(final String[] items, final TextView textView) {
		final boolean[] selected = new boolean[items.length];
		String c = textView.getText().toString();
		if (c != null && !"".equals(c)) {
			List<String> itemlist = new ArrayList<String>(Arrays.asList(items));
			String[] sarr = c.split(",");
			for (int i = 0; i < sarr.length; i++) {
				// indexOf returns -1 for a stored value missing from the current choices; such
				// values are skipped.
				int index = itemlist.indexOf(sarr[i]);
				if (index < items.length && index != -1)
					selected[index] = true;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.please_select)
				.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						selected[which] = checked;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = "";
						for (int i = 0; i < selected.length; i++) {
							if (selected[i]) {
								if ("".equals(value)) {
									value = items[i];
								}
								else {
									value += ("," + items[i]);
								}
							}
						}
						textView.setText(value);
					}
				})
				.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(null);
					}
				}).show();
	}
	private void updateDateTexts() {
		String fromDate = "";
		String toDate = "";
		// The zero-based month gets one added (index 0 becomes 1) before the year-month-day string
		// is converted into the app's display format.
		fromDate = fromYear + "-" + (fromMonth + 1) + "-" + fromDay;
		fromDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, fromDate);
		fromDateText.setText(fromDate);

		toDate = toYear + "-" + (toMonth + 1) + "-" + toDay;
		toDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDate);
		toDateText.setText(toDate);
	}
	/**
	 * Sorts the rows by name with a flag that differs for income, then builds parallel
	 * comma-joined strings of labels (xStr) and amounts (yStr) plus a formatted total. It then
	 * starts ChartNewCustomChart with these and the filter context as extras.
	 */
	public static void startChart(final Context context, final List<Map<String, Object>> categories, final String parentId, final String yField, final String title,
	                              final String account, final String where, final String selectedItems) {
		String currCategory = "";
		String currAmount = "";
		String xStr = "";
		String yStr = "";
		double totalAmount = 0;
		List<Map<String, Object>> categoriesTemp;

		if (!"income".equalsIgnoreCase(yField)) {
			categoriesTemp = AccountLoader.sortByKey(categories, false, "name", true);
		}
		else {
			categoriesTemp = AccountLoader.sortByKey(categories, true, "name", true);
		}
		for (int i = 0; i < categoriesTemp.size(); i++) {
			Map<String, Object> temp = categoriesTemp.get(i);
			// Missing names or amounts become empty strings, so the string work below does not
			// fail on null.
			currCategory = StringUtils.nullToEmpty((String) temp.get("name"));
			currAmount = StringUtils.nullToEmpty((String) temp.get("amount"));
			// Expense and income amounts have their thousands separators stripped and are added to
			// the total. Balance rows read subTotal, where parentheses mark a negative that
			// becomes a leading minus. Balance adds nothing, so its total stays zero.
			if ("expense".equalsIgnoreCase(yField)) {
				currAmount = StringUtils.nullToEmpty((String) temp.get("expense")).replaceAll(",", "");
				totalAmount = DateUtils.addAmount(totalAmount, currAmount);
			}
			if ("income".equalsIgnoreCase(yField)) {
				currAmount = StringUtils.nullToEmpty((String) temp.get("income")).replaceAll(",", "");
				totalAmount = DateUtils.addAmount(totalAmount, currAmount);
			}
			if ("balance".equalsIgnoreCase(yField)) {
				currAmount = StringUtils.nullToEmpty((String) temp.get("subTotal"));
				if (currAmount.indexOf("(") != -1) {
					currAmount = currAmount.replace("(", "-").replace(")", "");
				}
			}

			// Commas are removed so each amount stays a single item in the comma-joined yStr. A
			// minus sign is dropped and the amount is reformatted, so the chart gets magnitudes.
			// For example, "(1,200.00)" becomes "-1,200.00", then "-1200.00", then "1200.00"
			// before formatting.
			currAmount = currAmount.replaceAll(",", "");
			if (currAmount.indexOf("-") != -1) {
				currAmount = currAmount.replace("-", "");
				currAmount = DateUtils.formatAmount(currAmount).replaceAll(",", "");
			}

			// Blank names become "NA", so xStr keeps one label per amount.
			if (StringUtils.nullToEmpty(currCategory).equals("")) {
				currCategory = "NA";
			}
			// The first row starts both strings and later rows add a comma first, which keeps
			// label i and amount i at the same position.
			if (i == 0) {
				xStr = currCategory;
				yStr = currAmount;
			}
			else {
				xStr += ("," + currCategory);
				yStr += ("," + currAmount);
			}
		}

		String total = DateUtils.formatAmount(totalAmount);
		// These extra keys are what the chart screen receives; renaming one here changes what it
		// gets.
		final Intent intent = new Intent(context, ChartNewCustomChart.class);
		Bundle b = new Bundle();
		b.putString("xStr", xStr);
		b.putString("yStr", yStr);
		b.putString("total", total);
		b.putString("title", title);
		b.putString("selectedItems", selectedItems);
		b.putString("viewType", yField);
		b.putString("account", account);
		b.putString("whereClause", where);
		intent.putExtras(b);
		context.startActivity(intent);
	}

}
