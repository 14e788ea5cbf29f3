/*
 * Opens the transaction form in mileage mode by setting the flag before the parent's onCreate
 * builds it.
 */
package com.garvador;

import android.os.Bundle;

/**
 * The transaction form for a mileage entry: the amount is distance times rate, the payment method
 * "rate/mi" or "rate/km" (the account's AUTO_ACCOUNT unit) and the quantity (property4) "distance unit".
 */
public class ExpenseMileageNewEdit extends ExpenseNewTransaction {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mileage = true;
		super.onCreate(savedInstanceState);
	}
}
