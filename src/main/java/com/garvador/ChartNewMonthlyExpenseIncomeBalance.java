/*
 * Keeps ChartNewMonthly's loading but shows one bar set; any type other than "income", including
 * none, shows expenses.
 */
package com.garvador;

/**
 * The monthly expense or income chart (type "expense" or "income"): the account's total of each
 * month as bars; a tap on a bar lists that month's transactions of the type.
 */
public class ChartNewMonthlyExpenseIncomeBalance extends ChartNewMonthly {

	@Override
	String[] keys() {
		return new String[] { "income".equals(getIntent().getStringExtra("type")) ? "income" : "expense" };
	}
}
