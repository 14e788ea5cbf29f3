package com.garvador;

import android.os.Bundle;

import app.ui.StringUtils;

import com.garvador.pro.R;

/**
 * Picks a payee (setting PAYEE_LIST) or, when the categoryDisplay extra is an income category, a
 * payer (PAYER_LIST); the result extra is payee. The default lists are also the web pages'.
 */
public class ExpensePayList extends SortableItemList {
	public static String[] defaultPayeeList = { "Grocery Store", "Restaurant", "Gas Station", "Landlord",
			"Utility Company", "Other" };
	public static String[] defaultPayerList = { "Employer", "Client", "Bank", "Other" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String category = getIntent().getStringExtra("categoryDisplay");
		boolean income = category != null && category.startsWith("Income");
		savedKey = income ? "PAYER_LIST" : "PAYEE_LIST";
		defaultItems = StringUtils.join(income ? defaultPayerList : defaultPayeeList, ",");
		resultKey = "payee";
		setTitle(income ? R.string.payer : R.string.payee);
		super.onCreate(savedInstanceState);
	}
}
