package com.garvador;

import android.os.Bundle;

import com.garvador.pro.R;

/** Picks a payment method (setting PAYMENT_METHOD_KEY); the result extra is paymentMethod. */
public class ExpensePaymentMethodList extends SortableItemList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedKey = "PAYMENT_METHOD_KEY";
		defaultItems = getString(R.string.payment_method_list);
		resultKey = "paymentMethod";
		setTitle(R.string.payment_method);
		super.onCreate(savedInstanceState);
	}
}
