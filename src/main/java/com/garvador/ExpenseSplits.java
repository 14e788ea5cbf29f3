// SKELETON (money helper writes this class): compile-level only.
package com.garvador;

import app.ui.ExpenseDatabase;
import java.util.List;
import java.util.Map;

public class ExpenseSplits {
	public static List<Map<String, String>> loadCustomBudgetList(ExpenseDatabase db) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void loadCustomSpentAmounts(ExpenseDatabase db, List<Map<String, String>> rows, List<String> rolloverBalances, List<String> totals) {
	}
}
