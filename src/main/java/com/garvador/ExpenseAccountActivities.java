// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.ExpenseDatabase;
import java.util.List;
import java.util.Map;

public class ExpenseAccountActivities extends AppCompatActivity {
	public static String loadTransactions(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows, boolean withBalance, String orderBy) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void queryTransactions(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows, boolean withBalance, String orderBy) {
		
	}
	public static String buildExportData(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows, boolean withBalance, String orderBy) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String buildExportTable(ExpenseDatabase db, String whereClause, List<String> rows, boolean withBalance, String orderBy) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String buildCsv(ExpenseDatabase db, String whereClause, List<String> rows, boolean withBalance, String orderBy) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
