// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;

public class ExpensePayList extends AppCompatActivity {
	public static String[] defaultPayees = null;
	public static String[] defaultPayers = null;
	public static String[] defaultPayeeList = null;
	public static String[] defaultPayerList = null;
	public static String[] DEFAULT_PAYEES = null;
	public static String[] DEFAULT_PAYERS = null;
}
