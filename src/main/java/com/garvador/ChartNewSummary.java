// SKELETON (charts helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.ExpenseDatabase;
import java.util.List;
import java.util.Map;

public class ChartNewSummary extends AppCompatActivity {
	public static String buildSummaryRows(ExpenseDatabase db, String whereClause, List<Map<String, Object>> rows, String column, String orderBy, boolean showCurrency) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String joinReversed(String[] values, String separator) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
