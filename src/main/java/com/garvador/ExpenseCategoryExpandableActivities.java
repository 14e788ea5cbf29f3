/*
 * Builds an expandable summary of expenses grouped by category and subcategory, and opens a
 * filtered expense list when a subcategory row is tapped. onCreate reads a where clause from the
 * launching intent. buildCategoryTotals then fills two parallel lists from a database query: one
 * map per category, and one list of child maps per category. Both lists go to a
 * ThemedExpandableListAdapter, and the child-click listener reads the same lists by group and
 * child position, so their order must match the adapter's. The listener narrows the incoming where
 * clause to the tapped category and subcategory and passes it, with the account and a title, to
 * ExpenseAccountActivities.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.ThemedExpandableListAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseCategoryExpandableActivities extends AppCompatActivity {
	/**
	 * Holds the activity itself so the static getContext can hand it to the anonymous click
	 * listener.
	 */
	private Context context = this;
	ExpandableListView expandableListView;
	private ExpenseDatabase database;

	static Context getContext(ExpenseCategoryExpandableActivities activity) {
		return activity.context;
	}

	/**
	 * Opens the database, reads every expense row matching where, and sums amounts per category
	 * and per category:subcategory pair. It appends one group map (category, signed amount with
	 * percentage, account) to mainGroups and a matching list of child maps to subGroups, so index
	 * i of each list describes the same category. Returns the formatted total of all non-Income
	 * amounts; with no matching rows both lists stay empty and the total is zero.
	 */
	private String buildCategoryTotals(ExpenseDatabase database, String where,
			List<Map<String, String>> mainGroups,
			List<List<Map<String, String>>> subGroups) {
		database.open();
		// Overwritten on every row, so after the loop it holds the account of the last row, and
		// every group map gets that one value.
		String account = "";
		Cursor cursor = null;
		double grandTotal = 0;
		Map<String, String> m;
		Map<String, String> mm;
		Map<String, ArrayList<String>> subCategoryMap = new HashMap<String, ArrayList<String>>();
		Map<String, String> categoryMap = new HashMap<String, String>();
		Map<String, String> subCategoryTotalMap = new HashMap<String, String>();
		ArrayList<String> subCategoryList = null;
		ArrayList<String> categoryList = new ArrayList<String>();

		// Sorting by category, case-insensitively, fixes the group order, since categoryList
		// records categories in first-seen order.
		cursor = database.queryExpenses(where, "category COLLATE NOCASE ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int accountColumn = cursor.getColumnIndex("account");
				int amountColumn = cursor.getColumnIndex("amount");
				int categoryColumn = cursor.getColumnIndex("category");
				int subCategoryColumn = cursor.getColumnIndex("subcategory");
				do {
					account = cursor.getString(accountColumn);
					String amount = cursor.getString(amountColumn);
					String category = cursor.getString(categoryColumn);
					String subCategory = cursor.getString(subCategoryColumn);
					// A category seen for the first time starts its total from the raw amount,
					// with null turned into an empty string, and is appended to categoryList
					// exactly once.
					if (categoryMap.get(category) == null) {
						categoryMap.put(category, StringUtils.nullToEmpty(amount));
						categoryList.add(category);
					} else {
						categoryMap.put(category, ""
								+ DateUtils.addAmounts(
										categoryMap.get(category), amount));
					}

					// Subcategory totals are keyed by category and subcategory together, so the
					// same subcategory name under two categories keeps two separate totals.
					String subCategoryTotalMapKey = category + ":"
							+ subCategory;
					if (subCategoryTotalMap.get(subCategoryTotalMapKey) == null) {
						subCategoryTotalMap.put(subCategoryTotalMapKey, StringUtils.nullToEmpty(amount));
					} else {
						subCategoryTotalMap.put(
								subCategoryTotalMapKey,
								""
										+ DateUtils.addAmounts(
												subCategoryTotalMap
														.get(subCategoryTotalMapKey),
												amount));
					}

					// Keeps each category's distinct subcategories in the order they first appear;
					// a null subcategory is stored like any other value.
					if (subCategoryMap.get(category) == null) {
						subCategoryList = new ArrayList<String>();
						subCategoryList.add(subCategory);
						subCategoryMap.put(category, subCategoryList);
					} else {
						subCategoryList = subCategoryMap.get(category);
						if (!subCategoryList.contains(subCategory))
							subCategoryList.add(subCategory);
					}

					// Income rows are left out of grandTotal, so percentages compare each category
					// against spending only.
					if (!"Income".equalsIgnoreCase(category))
						grandTotal = DateUtils.addAmount(grandTotal, amount);
				} while (cursor.moveToNext());
			}
		}

		// create group list
		ArrayList<String> sList = null;
		for (int i = 0; i < categoryList.size(); i++) {
			m = new HashMap<String, String>();
			String category = StringUtils.nullToEmpty(categoryList
					.get(i));
			String percent = categoryMap.get(category);
			percent = StringUtils.nullToEmpty(percent);
			// A category whose sum is null or empty is shown as zero rather than passed blank to
			// formatAmount.
			if ("".equals(percent))
				percent = "0";
			percent = DateUtils.formatAmount(percent);
			if ("Income".equalsIgnoreCase(category))
				percent = "+" + percent;
			else
				percent = "-" + percent;

			// calculate percentage
			double quantity = Math.abs(StringUtils.parseDouble(percent));
			double total = grandTotal;
			// The signed text is parsed back and made positive, then divided by grandTotal; for
			// example, Food rows of 10 and 5 with a Rent row of 85 give grandTotal 100 and Food 15
			// / 100 * 100 = 15 before formatDecimal and the percent sign. If grandTotal is zero,
			// the double division gives Infinity or NaN rather than throwing.
			double percentage = quantity / total;
			percentage *= 100;
			String percentText = StringUtils.formatDecimal(percentage) + "%";

			// Income groups show only their signed total, without a percentage.
			if (!"Income".equalsIgnoreCase(category))
				percent += " | " + percentText;
			m.put("category", category);
			m.put("amount", percent);
			m.put("account", account);
			mainGroups.add(m);
			sList = subCategoryMap.get(category);
			List<Map<String, String>> childData = new ArrayList<Map<String, String>>();
			// Each child shows its subcategory and its category:subcategory total, signed by the
			// parent category rather than by the amount itself.
			for (int j = 0; sList != null && j < sList.size(); j++) {
				mm = new HashMap<String, String>();
				String subCategory = sList.get(j);
				mm.put("subcategory", subCategory);
				String amount = subCategoryTotalMap.get(category + ":"
						+ subCategory);
				if ("Income".equalsIgnoreCase(category))
					amount = "+" + DateUtils.formatAmount(amount);
				else
					amount = "-" + DateUtils.formatAmount(amount);
				mm.put("amount", amount);
				childData.add(mm);
			}
			subGroups.add(childData);
		}
		// The cursor is closed only after the group lists are built, and the database is closed
		// last.
		if (cursor != null)
			cursor.close();
		database.close();
		return DateUtils.formatAmount(grandTotal);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expendablelistview);
		expandableListView = (ExpandableListView) findViewById(R.id.listview);
		database = new ExpenseDatabase(this);
		// The same bright horizontal divider is used between groups and between children.
		Drawable d = expandableListView.getResources().getDrawable(
				android.R.drawable.divider_horizontal_bright);
		expandableListView.setDivider(d);
		expandableListView.setChildDivider(d);

		List<Map<String, String>> mainGroups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> subGroups = new ArrayList<List<Map<String, String>>>();

		String account = getIntent().getStringExtra("account");
		String whereClause = getIntent().getStringExtra("whereClause");

		// Fills mainGroups and subGroups in place, so they must exist before the adapter and the
		// listener use them.
		buildCategoryTotals(database, whereClause, mainGroups, subGroups);

		// Group rows bind category and amount to text1 and text2 of one layout; child rows bind
		// subcategory and amount to the same ids in a second layout.
		ThemedExpandableListAdapter listAdapter = new ThemedExpandableListAdapter(
				this, mainGroups,
				R.layout.expense_expandable_subcategory_list, new String[] {
						"category", "amount" }, new int[] { R.id.text1,
						R.id.text2 }, subGroups,
				R.layout.expense_expandable_subcategory_list_white,
				new String[] { "subcategory", "amount" }, new int[] {
						R.id.text1, R.id.text2 });
		expandableListView.setAdapter(listAdapter);
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The positions index the same lists the adapter was built from, so they
						// map straight back to the category and subcategory maps.
						Map<String, String> m = mainGroups.get(groupPosition);
						String category = m.get("category");

						List<Map<String, String>> childData = subGroups
								.get(groupPosition);
						m = childData.get(childPosition);
						String subcategory = m.get("subcategory");

						// quotes inside names are doubled so they stay inside the SQL literal
						String whr = whereClause + " and category='"
								+ String.valueOf(category).replace("'", "''") + "'";
						// With no subcategory, the filter keeps rows whose subcategory is null. The title
						// still gets "null" from string concatenation.
						if (subcategory != null) {
							whr = whr + " and subcategory='" + subcategory.replace("'", "''")
									+ "'";
						} else {
							whr = whr + " and subcategory is null";
						}
						Bundle b = new Bundle();
						// The narrowed clause replaces the incoming one, while the account extra
						// is passed on unchanged.
						Intent iii = new Intent(getContext(
								ExpenseCategoryExpandableActivities.this),
								ExpenseAccountActivities.class);
						b.putString("whereClause", whr);
						b.putString("account", account);
						b.putString("title", category + ":" + subcategory);
						iii.putExtras(b);
						startActivity(iii);
						// Returning false leaves the click unconsumed by this listener.
						return false;
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button acts like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
