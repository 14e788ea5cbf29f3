package com.garvador;

import android.content.Context;
import android.os.Looper;

import app.ui.ExpenseDatabase;

import java.time.Duration;
import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Transactions in two accounts and two months: the 1st of this month and the same day a year
 * earlier. This month: Cash Food 30 (Shop), Cash Rent 100 (NAPA Realty), Cash Salary 500 (Boss),
 * Bank Food 20 (Shop). A year earlier: Cash Food 60 (Shop), Cash Salary 400 (Boss).
 */
class SummariesTestData {
	static long thisMonth;
	static long lastYear;

	static void store() {
		Context context = RuntimeEnvironment.getApplication();
		ExpenseDatabase db = new ExpenseDatabase(context).open();
		Calendar day = Calendar.getInstance();
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1, 10, 0, 0);
		thisMonth = day.getTimeInMillis();
		day.add(Calendar.YEAR, -1);
		lastYear = day.getTimeInMillis();
		String[][] rows = { { "Cash", "30", "Food", "", "Shop" }, { "Cash", "100", "Rent", "", "NAPA Realty" },
				{ "Cash", "500", "Income", "Salary", "Boss" }, { "Bank", "20", "Food", "", "Shop" },
				{ "Cash", "60", "Food", "", "Shop", "" }, { "Cash", "400", "Income", "Salary", "Boss", "" } };
		for (String[] r : rows) {
			long when = r.length > 5 ? lastYear : thisMonth;
			db.insert("expense_report", db.createExpenseValues(r[0], r[1], r[2], r[3], "Card", "", "", r[4], "Cleared",
					"", "", "", "", "", "", when, when));
		}
		ExpenseUtils.setPreference(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,Bank");
		db.close();
	}

	/** Rows the where clause of a drill-down selects. */
	static int count(String where) {
		ExpenseDatabase db = new ExpenseDatabase(RuntimeEnvironment.getApplication()).open();
		android.database.Cursor c = db.queryExpenses(where, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** FileProvider keeps the folders of the first test that shared a file; each test has its own. */
	static void forgetFileProviderRoots() throws Exception {
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}
}
