/*
 * Narrows the inherited repeating list to scheduled account transfers by overriding its filter,
 * its Add extras and its title, with fixed-deposit transfers kept out.
 */
package com.garvador;

import android.content.Intent;

import com.garvador.pro.R;

/** The scheduled transfers between accounts; Add opens the repeating form as a transfer. */
public class ExpenseRepeatingTransferList extends ExpenseRepeatingList {

	@Override
	protected String where() {
		return "category='Account Transfer' and property3 not like 'fixedDeposit%'";
	}

	@Override
	protected void addExtras(Intent intent) {
		intent.putExtra("category", "Account Transfer");
	}

	@Override
	protected int title() {
		return R.string.transfer;
	}
}
