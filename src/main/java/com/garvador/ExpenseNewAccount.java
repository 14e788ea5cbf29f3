// SKELETON (accounts helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.ExpenseDatabase;
import java.util.Map;

public class ExpenseNewAccount extends AppCompatActivity {
	public static Map<String, String> loadRow(ExpenseDatabase db, long rowId) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static Map<String, String> loadTransaction(ExpenseDatabase db, long rowId) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static Map<String, String> getExpense(ExpenseDatabase db, long rowId) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
