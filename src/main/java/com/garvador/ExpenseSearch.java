// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import app.ui.ExpenseDatabase;
import java.util.List;
import java.util.Map;

public class ExpenseSearch extends AppCompatActivity {
	public static String keywordWhereClause(String keyword) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void findKeywords(Context context, ExpenseDatabase db, String whereClause, String keyword, List<String> values, Map<String, String> columnByKeyword, String account) {
		
	}
}
