/*
 * Configures the shared sortable list for income categories before the parent builds it.
 */
package com.garvador;

import android.os.Bundle;

import com.garvador.pro.R;

/** Picks an income category (setting INCOME_CATEGORY_LIST); the result extra category is "Income:item". */
public class ExpenseIncomeCategoryList extends SortableItemList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so they are in place when the parent's onCreate runs.
		savedKey = "INCOME_CATEGORY_LIST";
		defaultItems = getString(R.string.income_category_list);
		resultKey = "category";
		resultPrefix = "Income:";
		setTitle(R.string.income_category);
		super.onCreate(savedInstanceState);
	}
}
