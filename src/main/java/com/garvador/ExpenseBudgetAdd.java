// SKELETON (money helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.ExpenseDatabase;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpenseBudgetAdd extends AppCompatActivity {
	public static void loadCategories(ExpenseDatabase db, List<String> categories, Map<String, ?> subcategories) {
		
	}
	public static void loadCategoryMap(ExpenseDatabase db, List<String> categories, Map<String, ArrayList<String>> subcategories) {
		
	}
	public static void loadExpenseCategories(ExpenseDatabase db, List<String> categories, Map<String, ArrayList<String>> subcategories) {
		
	}
}
