// SKELETON (money helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.ExpenseDatabase;
import java.util.Map;

public class DebtList extends AppCompatActivity {
	public static double computePaidAndRemaining(ExpenseDatabase db, String whereClause, Map<String, Object> debtRow, String amount) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
