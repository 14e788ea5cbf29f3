// SKELETON (web helper writes this class): compile-level only.
package app.report;

import android.content.Context;
import app.ui.ExpenseDatabase;
import java.util.Map;

public class SettingsPageBuilder {
	public static String buildCategorySettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String buildSettingsPage(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String buildStringSettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String saveSettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String deleteSettingsCategory(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static String saveSettingsCategory(Context context, ExpenseDatabase db, Map<String, String> parms) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
