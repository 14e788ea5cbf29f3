/*
 * Seeds the summary tests. store() writes six transactions through SharedTestData.expense, sets
 * every payment method to Card and names the accounts "Cash,Bank". idle moves the main looper on
 * by 300 ms.
 */
package com.garvador;

import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.robolectric.Shadows;

/**
 * Transactions (paid by Card, Cleared) in two accounts and two months: the 1st of this month and the
 * same day a year earlier. This month: Cash Food 30 (Shop), Cash Rent 100 (NAPA Realty), Cash Salary
 * 500 (Boss), Bank Food 20 (Shop). A year earlier: Cash Food 60 (Shop), Cash Salary 400 (Boss).
 */
class SummariesTestData {
	/**
	 * Set by store(), so it is valid only after store() has run.
	 */
	static long thisMonth;

	static void store() {
		Calendar day = Calendar.getInstance();
		// The 1st of this month at 10:00:00; the milliseconds keep their current value.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1, 10, 0, 0);
		thisMonth = day.getTimeInMillis();
		day.add(Calendar.YEAR, -1);
		long lastYear = day.getTimeInMillis();
		// A sixth element marks a row as dated a year earlier.
		String[][] rows = { { "Cash", "30", "Food", "", "Shop" }, { "Cash", "100", "Rent", "", "NAPA Realty" },
				{ "Cash", "500", "Income", "Salary", "Boss" }, { "Bank", "20", "Food", "", "Shop" },
				{ "Cash", "60", "Food", "", "Shop", "" }, { "Cash", "400", "Income", "Salary", "Boss", "" } };
		for (String[] r : rows)
			SharedTestData.expense(r[0], r[1], r[2], r[3], r[4], "", r.length > 5 ? lastYear : thisMonth);
		// Replaces the Cash payment method that expense() writes.
		SharedTestData.execSQL("update expense_report set payment_method='Card'");
		SharedTestData.setting("MY_ACCOUNT_NAMES", "Cash,Bank");
	}

	static void idle() {
		// Moves the clock on 300 ms and runs the delayed tasks due by then.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
