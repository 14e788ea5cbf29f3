/*
 * Lists the account's mileage transactions by reusing the account activities screen with a
 * narrower where clause.
 */
package com.garvador;

import android.os.Bundle;

import com.garvador.pro.R;

/** The mileage entries of the account extra, with their total; a row opens the mileage form. */
public class ExpenseMileageActivities extends ExpenseAccountActivities {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which uses database and whereClause; the mileage form writes
		// payment methods ending in /mi or /km.
		database = new app.ui.ExpenseDatabase(this);
		String account = getIntent().getStringExtra("account");
		whereClause = accountWhere(this, database, account)
				+ " AND (payment_method LIKE '%/mi' OR payment_method LIKE '%/km')";
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.mileage) + ": " + account);
	}
}
