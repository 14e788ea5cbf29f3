package com.garvador;

import android.os.Bundle;

import com.garvador.pro.R;

/** All the transactions of the account extra up to now, each with the balance it leaves. */
public class ExpenseAccountActivitiesBalance extends ExpenseAccountActivities {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		database = new app.ui.ExpenseDatabase(this);
		String account = getIntent().getStringExtra("account");
		whereClause = accountWhere(this, database, account) + " AND expensed<=" + System.currentTimeMillis();
		runningBalance = true;
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.view_account_activities) + ": " + account);
	}
}
