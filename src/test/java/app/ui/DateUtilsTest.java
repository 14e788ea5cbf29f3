/*
 * Checks DateUtils against the static start-of-period fields on ExpenseManager: week, fortnight,
 * month, year and quarter ranges, the month where clause, and the posting of repeating payments.
 * Tests assign those fields directly and insert rows through the shared test database, so the
 * @After hook restores the manager and closes the database. checkRange does the common work of
 * parsing a range, checking its length and checking that it contains today.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garvador.ExpenseManager;
import com.garvador.SharedTestData;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	/**
	 * Opened once per test instance and closed after each test.
	 */
	private final ExpenseDatabase db = SharedTestData.db();

	@After
	public void restore() {
		SharedTestData.restoreManager();
		db.close();
	}

	private static Calendar day(String date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtils.parseDate(date, "yyyy-MM-dd", Locale.US));
		return c;
	}

	/** Asserts that range is "from - to" with from <= today + shift days <= to, to the day before from + length. */
	private static Calendar checkRange(String range, int field, int length) {
		// For a month starting on the 15th, from + 1 month − 1 day must equal the printed end
		// date, the 14th of the next month.
		String[] dates = range.split(" - ");
		Calendar from = day(dates[0]), next = day(dates[0]);
		next.add(field, length);
		next.add(Calendar.DATE, -1);
		assertEquals(range, DateUtils.formatDate(next.getTimeInMillis(), "yyyy-MM-dd"), dates[1]);
		// Today must lie in the range: from is not in the future, and the end day's last
		// millisecond, its start + 86400000, is still ahead of now.
		assertTrue(range, !from.after(Calendar.getInstance()) && day(dates[1]).getTimeInMillis() + 86400000L > System.currentTimeMillis());
		return from;
	}

	@Test
	public void periodsFollowTheStartSettings() {
		for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
			ExpenseManager.firstDayOfWeek = weekday;
			// Each of the seven weekdays set as the week start must come back as the range's first
			// weekday.
			assertEquals(weekday, checkRange(DateUtils.getWeekRange(0), Calendar.DATE, 7).get(Calendar.DAY_OF_WEEK));
		}
		checkRange(DateUtils.getBiweekRange(0, 2, true), Calendar.DATE, 14);
		// Start days stop at 28 so the chosen day exists in every month.
		for (int start = 1; start <= 28; start++) {
			ExpenseManager.firstDayOfMonth = start;
			assertEquals(start, checkRange(DateUtils.getMonthRange(0), Calendar.MONTH, 1).get(Calendar.DAY_OF_MONTH));
			for (int month = 0; month < 12; month++) {
				ExpenseManager.firstMonthOfYear = month;
				Calendar year = checkRange(DateUtils.getYearRange(0), Calendar.YEAR, 1);
				// firstMonthOfYear is zero-based like Calendar.MONTH, since the year range starts
				// in exactly that month.
				assertEquals(month, year.get(Calendar.MONTH));
				assertEquals(start, year.get(Calendar.DAY_OF_MONTH));
				assertEquals(year.getTimeInMillis(), (long) StringUtils.periodRange("ytd").get("startDate"));
				// a quarter starts 0, 3, 6 or 9 months after the year start
				Calendar quarter = checkRange(DateUtils.getPeriodRange(0, 3), Calendar.MONTH, 3);
				// For example, year start month 10 and quarter start month 1 give (1 − 10 + 12) %
				// 3 = 0.
				assertEquals(0, (quarter.get(Calendar.MONTH) - month + 12) % 3);
			}
		}
		ExpenseManager.firstDayOfMonth = 15;
		// Last month's start plus one month must equal this month's start, even with months
		// starting on the 15th.
		Calendar month = day(DateUtils.getMonthRange(0).split(" - ")[0]);
		Calendar lastMonth = day(DateUtils.getMonthRange(-1).split(" - ")[0]);
		lastMonth.add(Calendar.MONTH, 1);
		assertEquals(month, lastMonth);

		// the month's where clause takes its first and last millisecond, as callers use it
		Calendar before = (Calendar) month.clone();
		before.add(Calendar.MILLISECOND, -1);
		Calendar end = (Calendar) month.clone();
		end.add(Calendar.MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);
		// These rows sit one millisecond before the month, on its first millisecond, on its last,
		// one millisecond after it, and on its first millisecond for another account.
		SharedTestData.expense("Bob's", "10", "Food", "", "", "", before.getTimeInMillis());
		SharedTestData.expense("Bob's", "10", "Food", "", "", "", month.getTimeInMillis());
		SharedTestData.expense("Bob's", "10", "Income", "", "", "", end.getTimeInMillis());
		SharedTestData.expense("Cash", "10", "Food", "", "", "", end.getTimeInMillis() + 1);
		SharedTestData.expense("Cash", "10", "Food", "", "", "", month.getTimeInMillis());
		// Type 2 counts only the Food row at the month's start: the Income row, the row before the
		// month and the Cash rows are excluded, while the apostrophe in the account name must
		// still work in the clause.
		assertEquals(1, SharedTestData.expenses(DateUtils.getMonthWhere(0, "Bob's", 2)));
		// Type 1 counts only the Income row on the month's last millisecond.
		assertEquals(1, SharedTestData.expenses(DateUtils.getMonthWhere(0, "Bob's", 1)));
		// With its 'null' comparison negated, the All clause counts the three in-month rows of
		// both accounts and excludes the two rows just outside the month.
		assertEquals(3, SharedTestData.expenses(DateUtils.getMonthWhere(0, "All", 0).replace("='null'", "!='null'")));
		String noAccount = DateUtils.getMonthWhere(0, "", 2);
		// An empty account adds no account condition beyond an empty-name match, yet type 2 still
		// excludes Income.
		assertFalse(noAccount.replace(" AND account=''", "").contains("account"));
		assertTrue(noAccount.contains("category!='Income'"));
	}

	@Test
	public void processingPostsTheDuePaymentsOfAMonthlyEntry() {
		// The first payment falls due two months back, so three payments are due by now.
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, -2);
		first.set(Calendar.HOUR_OF_DAY, 0);
		db.insert("expense_repeating", db.createRepeatingValues("Cash", "Rent", "500", "12", "Housing", "Rent", "Card", "1m",
				"0,0", "0", 0, first.getTimeInMillis(), 0, "Landlord", "", "NO", ""));
		// This entry starts in three days, so nothing may be posted for it yet.
		db.insert("expense_repeating", db.createRepeatingValues("Cash", "Later", "5", "3", "Food", "", "", "1m", "0,0", "0", 0,
				System.currentTimeMillis() + 3 * 86400000L, 0, "", "", "NO", ""));
		DateUtils.processRepeating(RuntimeEnvironment.getApplication(), db);
		// A second run must not post the due payments again.
		DateUtils.processRepeating(RuntimeEnvironment.getApplication(), db);

		Cursor c = db.queryExpenses("description='Repeating:Rent'", "expensed ASC");
		// Three rows, due two months ago, one month ago and this month.
		assertEquals(3, c.getCount());
		for (int i = 0; c.moveToNext(); i++) {
			Calendar due = (Calendar) first.clone();
			due.add(Calendar.MONTH, i);
			// Payment i is dated exactly i months after the first due date.
			assertEquals(due.getTimeInMillis(), c.getLong(c.getColumnIndex("expensed")));
			assertEquals("500", c.getString(c.getColumnIndex("amount")));
			assertEquals("Landlord", c.getString(c.getColumnIndex("property")));
		}
		c.close();
		assertEquals(0, SharedTestData.expenses("description='Repeating:Later'"));

		java.util.List<java.util.Map<String, String>> rows = new java.util.ArrayList<java.util.Map<String, String>>();
		DateUtils.loadRepeatingRows(null, db, "description='Rent'", null, rows);
		// After three payments the next due date is the first + 3 months and paidCycle is 3.
		first.add(Calendar.MONTH, 3);
		assertEquals("3", rows.get(0).get("paidCycle"));
		assertEquals(String.valueOf(first.getTimeInMillis()), rows.get(0).get("nextPaymentDateLong"));
		// The row joins category and subcategory with a colon and shows the "1m" frequency as
		// Monthly.
		assertEquals("Housing:Rent", rows.get(0).get("category"));
		assertEquals("Monthly", rows.get(0).get("frequency"));
		// The advanced next payment date is also written back to the stored row.
		assertEquals(String.valueOf(first.getTimeInMillis()),
				SharedTestData.query("SELECT next_payment_date FROM expense_repeating WHERE description='Rent'"));
	}
}
