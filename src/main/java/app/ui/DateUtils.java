/*
 * Static helpers with no state of their own; they read the period and date-format settings held in
 * ExpenseManager. Every period query goes through period(), which starts from periodStart for the
 * current time, aligns periods of several weeks or months, shifts by the offset and returns the
 * first and last millisecond. The range and where helpers turn that result into a label or a SQL
 * condition on expensed. Repeating entries are driven by advance(), which maps a first date, a
 * frequency code and a payment number to a due date. loadRepeatingRows, countPaidCycles and
 * processRepeating all work through advance, with paid_cycle as the count of payments already
 * made.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Dates and amounts as the app shows them; the periods (day, week, n weeks, month, n months, year)
 * that follow ExpenseManager.firstDayOfWeek, firstDayOfMonth and firstMonthOfYear, as "from - to"
 * labels and as the SQL that selects their transactions; and the repeating entries of
 * expense_repeating with the processing that turns their due payments into transactions.
 */
public class DateUtils {

	/** The kinds of period that periodStart takes. */
	public static final int DAY = 0, WEEK = 1, MONTH = 2, YEAR = 3;

	// ---- dates and amounts ----

	/** The date text re-rendered from one pattern into another; the text itself when it does not parse. */
	public static String convertDate(String fromPattern, String toPattern, String value) {
		// Parsed in the US locale, so month and day names in the pattern are read in English; a
		// text that parses to exactly 0 ms is treated as unparsed too.
		long millis = parseDate(value, fromPattern, Locale.US);
		return millis == 0 ? value : formatDate(millis, toPattern);
	}

	/** The date text in milliseconds, 0 when it does not parse. */
	public static long parseDate(String text, String pattern, Locale locale) {
		// Any failure, including a null text, returns 0. SimpleDateFormat is lenient by default,
		// so an out-of-range field such as month 13 rolls over rather than failing.
		try {
			return new SimpleDateFormat(pattern, locale).parse(text.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String formatDate(long millis, String pattern) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// device's default time zone applies.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/** The date text read with the pattern, in the locale's short date form. */
	public static String reformat(String pattern, Locale locale, String value) {
		// Read in the US locale; the locale given affects only the output.
		long millis = parseDate(value, pattern, Locale.US);
		return millis == 0 ? value : DateFormat.getDateInstance(DateFormat.SHORT, locale).format(new Date(millis));
	}

	/** base plus the amount text; thousands separators are ignored and a bad amount counts as 0. */
	public static double addAmount(double base, String amount) {
		try {
			// parseAmount throws NumberFormatException on null or bad text, and the catch then
			// leaves base unchanged.
			return base + parseAmount(amount);
		} catch (NumberFormatException e) {
			return base;
		}
	}

	public static double addAmounts(String amount1, String amount2) {
		// Example: "1,200.50" and "(50)" give 0 + 1200.5 - 50 = 1150.5.
		return addAmount(addAmount(0, amount1), amount2);
	}

	/** The amount as "#,##0.00"; negative amounts start with "-". */
	public static String formatAmount(double amount) {
		DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
		// HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 prints as 0.13. Values
		// within half a cent of zero print as 0.00, which keeps, for example, -0.004 from showing
		// as "-0.00".
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(Math.abs(amount) < 0.005 ? 0 : amount);
	}

	/** The amount text as "#,##0.00"; blank stays blank and a text that is no amount is returned as it is. */
	public static String formatAmount(String amount) {
		if (amount == null || amount.trim().length() == 0)
			return "";
		try {
			return formatAmount(parseAmount(amount));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	static double parseAmount(String amount) {
		if (amount == null)
			throw new NumberFormatException();
		// Commas are removed first, so only ',' thousands with '.' decimals are read. A leading
		// "--" is dropped ("--5" is 5), and parentheses mark a negative: "(1,234.5)" gives
		// -1234.5.
		String text = amount.replace(",", "").trim();
		if (text.startsWith("--"))
			text = text.substring(2);
		if (text.startsWith("(") && text.endsWith(")"))
			text = "-" + text.substring(1, text.length() - 1);
		return Double.parseDouble(text);
	}

	/**
	 * A label or amount made safe for the ';'-separated lists that the web chart script reads: quotes
	 * and backslashes escaped, ';' and line breaks replaced, and thousands separators dropped from
	 * amounts.
	 */
	public static String escapeValue(String value) {
		if (value == null)
			return "";
		// Plain numbers, optionally negative or in parentheses, keep their form without commas:
		// "1,234.50" becomes "1234.50" and "(20)" stays "(20)".
		if (value.matches("[-(]?[0-9,]*\\.?[0-9]+\\)?"))
			return value.replace(",", "");
		// Backslashes are escaped first so that the ones added before quotes are not doubled
		// again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace(";", ",")
				.replace("\r", " ").replace("\n", " ");
	}

	// ---- periods ----

	/** 00:00 of the first day of the day, week, month or year that holds the moment. */
	public static Calendar periodStart(long millis, int kind) {
		// Uses the device's default time zone and calendar.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(millis);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		if (kind == WEEK) {
			// firstDayOfWeek is compared with Calendar.DAY_OF_WEEK, so only values 1 to 7 can
			// match. The loop steps back at most six days.
			for (int i = 0; i < 6 && start.get(Calendar.DAY_OF_WEEK) != ExpenseManager.firstDayOfWeek; i++)
				start.add(Calendar.DATE, -1);
		} else if (kind == MONTH) {
			// Before firstDayOfMonth the period began in the previous month. Example: with
			// firstDayOfMonth 25, the 10th of March gives the 25th of February.
			if (start.get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth)
				start.add(Calendar.MONTH, -1);
			start.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
		} else if (kind == YEAR) {
			// firstMonthOfYear is a 0-based Calendar month. If this year's start date is still
			// ahead, the year began a year earlier. Example: with April 1 as the start, February
			// 10 gives April 1 of the previous year.
			Calendar today = (Calendar) start.clone();
			start.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			start.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			if (start.after(today))
				start.add(Calendar.YEAR, -1);
		}
		return start;
	}

	private static int floorMod(long value, int divisor) {
		// A remainder that is never negative: floorMod(-3, 7) = 4.
		return (int) (((value % divisor) + divisor) % divisor);
	}

	/**
	 * First and last millisecond of the period that lies offset periods from the current one. A
	 * period is length days, weeks or months, or one year. Periods of several weeks are aligned so
	 * that they start on the odd-numbered weeks (counted from the epoch) when startOdd is set, on the
	 * even ones otherwise; periods of several months are aligned to the first month of the year.
	 */
	private static long[] period(int kind, int length, int offset, boolean startOdd) {
		Calendar start = periodStart(System.currentTimeMillis(), kind);
		int field = kind == YEAR ? Calendar.YEAR : kind == MONTH ? Calendar.MONTH : Calendar.DATE;
		length = Math.max(1, length);
		// The number of field units in one period: weeks become 7 × length days, and a year is
		// always 1, whatever the length.
		int count = kind == WEEK ? 7 * length : kind == YEAR ? 1 : length;
		if (kind == WEEK && length > 1) {
			// The week number comes from the local calendar date placed at UTC midnight, so
			// daylight-saving shifts cannot change the day count.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
			long epochDay = Math.round(utc.getTimeInMillis() / 86400000.0);
			// Floor division of epochDay by 7, giving whole weeks since the epoch.
			long week = (epochDay - floorMod(epochDay, 7)) / 7;
			// Steps back whole weeks until the week number, shifted by one when startOdd is set,
			// is a multiple of length. Example: length 2, week 2871 and startOdd false give
			// floorMod 1, so the period starts one week back, on even week 2870.
			start.add(Calendar.DATE, -7 * floorMod(week - (startOdd ? 1 : 0), length));
		}
		if (kind == MONTH && length > 1) {
			// Months are counted from year 0 and shifted by firstMonthOfYear. Example: with
			// firstMonthOfYear 0, length 3 and current month May (index 4), 4 mod 3 = 1 moves the
			// start back one month to April, in line with the quarter Apr–Jun.
			int month = start.get(Calendar.YEAR) * 12 + start.get(Calendar.MONTH) - ExpenseManager.firstMonthOfYear;
			start.add(Calendar.MONTH, -floorMod(month, length));
		}
		// The offset moves whole periods, negative for past ones. The end is the next period's
		// start minus 1 ms, so where() can use inclusive bounds.
		start.add(field, count * offset);
		Calendar end = (Calendar) start.clone();
		end.add(field, count);
		return new long[] { start.getTimeInMillis(), end.getTimeInMillis() - 1 };
	}

	private static String range(long[] period) {
		return formatDate(period[0], ExpenseManager.dateFormat) + " - " + formatDate(period[1], ExpenseManager.dateFormat);
	}

	/**
	 * The transactions of the period: type 0 all, 1 income, 2 expense; account "All" adds no account
	 * test, any other name adds " AND account='name'".
	 */
	private static String where(long[] period, String account, int type) {
		// Bounds are inclusive and compared in milliseconds. Quotes in the account are doubled for
		// the SQL literal, and a null account is compared with ''. Income is recognised only by
		// the category 'Income', and types other than 1 and 2 add no category test.
		String where = "expensed>=" + period[0] + " AND expensed<=" + period[1];
		if (type == 1)
			where += " AND category='Income'";
		if (type == 2)
			where += " AND category!='Income'";
		if (!"All".equalsIgnoreCase(account))
			where += " AND account='" + (account == null ? "" : account.replace("'", "''")) + "'";
		return where;
	}

	/** The day at the offset from today, in the app's date format. */
	public static String dayLabel(int offset) {
		return formatDate(period(DAY, 1, offset, false)[0], ExpenseManager.dateFormat);
	}

	/** "from - to" of the week at the offset from the current one (0 = this week). */
	public static String getWeekRange(int offset) {
		return range(period(WEEK, 1, offset, false));
	}

	public static String getBiweekRange(int offset, int weeks, boolean startOdd) {
		return range(period(WEEK, weeks, offset, startOdd));
	}

	public static String getMonthRange(int offset) {
		return range(period(MONTH, 1, offset, false));
	}

	/** "from - to" of the period of months (2, 3 or 6) at the offset. */
	public static String getPeriodRange(int offset, int months) {
		return range(period(MONTH, months, offset, false));
	}

	public static String getYearRange(int offset) {
		return range(period(YEAR, 1, offset, false));
	}

	public static String dayWhere(int offset, String account, int type) {
		return where(period(DAY, 1, offset, false), account, type);
	}

	public static String getWeekWhere(int offset, String account, int type) {
		return where(period(WEEK, 1, offset, false), account, type);
	}

	public static String getBiweekWhere(int offset, String account, int type, int weeks, boolean startOdd) {
		return where(period(WEEK, weeks, offset, startOdd), account, type);
	}

	public static String getMonthWhere(int offset, String account, int type) {
		return where(period(MONTH, 1, offset, false), account, type);
	}

	public static String getPeriodWhere(int offset, String account, int type, int months) {
		return where(period(MONTH, months, offset, false), account, type);
	}

	public static String getYearWhere(int offset, String account, int type) {
		return where(period(YEAR, 1, offset, false), account, type);
	}

	// ---- transactions ----

	/** Expense totals by category (keys name, category, amount, expense, income, subTotal). */
	public static void loadCategoryRows(ExpenseDatabase db, String where, List<Map<String, Object>> rows,
			boolean multiAccount) {
		ExpenseUtils.loadGroupedTotals(db, where, rows, "category", null, multiAccount);
	}

	/** Writes the transactions of the account ("All": every account) to dir/account.csv, in ExpenseExport's layout. */
	public static void exportCsv(ExpenseDatabase db, String account, String dir) {
		// With "All" there is no selection and no arguments, so every row is exported, oldest
		// first.
		boolean all = "All".equalsIgnoreCase(account);
		ExpenseExport.writeFile(dir, account + ".csv",
				ExpenseExport.csvText(db, all ? null : "account=?", all ? null : new String[] { account }, "expensed ASC"));
	}

	// ---- repeating entries ----

	/**
	 * first moved on by n steps of the frequency code: "Nd" days, "Nm" months (counted from first, so
	 * the 31st stays the month's last day), "1/2m" twice a month (the 1st and the 15th take turns).
	 * "0d", a one-time entry, never moves.
	 */
	private static Calendar advance(long first, String code, int n) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(first);
		// A null or one-character code returns first unchanged, as does a count that does not
		// parse.
		if (code == null || code.length() < 2)
			return date;
		// Half-month steps: n/2 whole months, then for odd n a 14-day hop. Days before the 15th
		// move forward 14 days; later days go a month forward, then 14 days back. Example: first
		// on the 15th with n = 1 gives the next month's 1st; first on the 1st with n = 3 gives the
		// following month's 15th.
		if ("1/2m".equals(code)) {
			date.add(Calendar.MONTH, n / 2);
			if (n % 2 == 1) {
				if (date.get(Calendar.DAY_OF_MONTH) < 15) {
					date.add(Calendar.DATE, 14);
				} else {
					date.add(Calendar.MONTH, 1);
					date.add(Calendar.DATE, -14);
				}
			}
			return date;
		}
		int count;
		try {
			count = Integer.parseInt(code.substring(0, code.length() - 1));
		} catch (NumberFormatException e) {
			return date;
		}
		// A unit other than 'm' or 'd' leaves the date at first. Months are added in one step, so
		// a start on Jan 31 gives February's last day for n = 1 and Mar 31 for n = 2.
		char unit = code.charAt(code.length() - 1);
		if (unit == 'm')
			date.add(Calendar.MONTH, count * n);
		if (unit == 'd')
			date.add(Calendar.DATE, count * n);
		return date;
	}

	/** The date (app format) n frequency steps after the given date. */
	public static String nextDate(String date, String code, String n) {
		// An unparsable date comes back as given.
		long millis = parseDate(date, ExpenseManager.dateFormat, Locale.US);
		if (millis == 0)
			return date;
		return formatDate(advance(millis, code, StringUtils.parseInt(n)).getTimeInMillis(), ExpenseManager.dateFormat);
	}

	private static long endOfToday() {
		// Last millisecond of today in local time, so a payment dated any time today counts as
		// due.
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		return end.getTimeInMillis();
	}

	/** How many payments of total (0 or blank: no end) a schedule starting on first may hold. */
	private static int paymentLimit(long first, String code, int total) {
		// A schedule whose first step does not move the date, such as a one-time "0d" or an
		// unreadable code, is capped at one payment so the counting loops cannot run forever.
		boolean moves = advance(first, code, 1).getTimeInMillis() != first;
		return moves ? total : 1;
	}

	/** The payments of the schedule (first date in the app format) that fall due up to today. */
	public static int countPaidCycles(String firstDate, String code, String numberOfPayments) {
		long first = parseDate(firstDate, ExpenseManager.dateFormat, Locale.US);
		int total = paymentLimit(first, code, StringUtils.parseInt(numberOfPayments));
		long today = endOfToday();
		int paid = 0;
		// Counts from payment 0 while each date falls within today; with total 0 or less, only the
		// first future date stops it. Example: monthly from the 10th three months ago, with today
		// the 15th, gives 4.
		while ((total <= 0 || paid < total) && advance(first, code, paid).getTimeInMillis() <= today)
			paid++;
		return paid;
	}

	private static String text(Cursor cursor, String column) {
		// Null column values become "", so the callers need no null checks.
		String value = cursor.getString(cursor.getColumnIndex(column));
		return value == null ? "" : value;
	}

	/**
	 * Fills rows with the expense_repeating rows that the where clause selects. category is
	 * "category:subcategory" as the forms show it; frequency is the English label of the code in
	 * frequencyValue; nextPaymentDate is the date of the first unpaid payment.
	 */
	public static void loadRepeatingRows(Context context, ExpenseDatabase db, String where, String orderBy,
			List<Map<String, String>> rows) {
		if (!db.isOpen())
			db.open();
		// where and orderBy are placed into the SQL as they are given; blank ones are left out.
		Cursor cursor = db.rawQuery("SELECT * FROM expense_repeating" + (where == null || where.trim().length() == 0 ? "" : " WHERE " + where)
				+ (orderBy == null || orderBy.trim().length() == 0 ? "" : " ORDER BY " + orderBy), null);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				String code = text(cursor, "frequency");
				long first = cursor.getLong(cursor.getColumnIndex("first_expensed"));
				int paid = StringUtils.parseInt(text(cursor, "paid_cycle"));
				// The next payment is number paid_cycle, counting from 0 at first_expensed.
				long next = advance(first, code, paid).getTimeInMillis();
				String subcategory = text(cursor, "subcategory");
				// FREQUENCY_VALUES and FREQUENCIES are index-aligned; an unknown code is shown as
				// the code itself.
				int index = Arrays.asList(ExpenseConstants.FREQUENCY_VALUES).indexOf(code);
				row.put("rowId", text(cursor, "_id"));
				row.put("account", text(cursor, "account"));
				row.put("description", text(cursor, "description"));
				row.put("amount", text(cursor, "amount"));
				row.put("numberOfPayment", text(cursor, "no_of_payment"));
				row.put("category", text(cursor, "category") + (subcategory.length() > 0 ? ":" + subcategory : ""));
				row.put("subcategory", subcategory);
				row.put("paymentMethod", text(cursor, "payment_method"));
				row.put("frequency", index < 0 ? code : ExpenseConstants.FREQUENCIES[index]);
				row.put("frequencyValue", code);
				row.put("remindTime", text(cursor, "remind_time"));
				row.put("paidCycle", String.valueOf(paid));
				row.put("paidCycleInt", String.valueOf(paid));
				row.put("nextPaymentDate", formatDate(next, ExpenseManager.dateFormat));
				row.put("nextPaymentDateLong", String.valueOf(next));
				row.put("firstExpenseDate", formatDate(first, ExpenseManager.dateFormat));
				row.put("firstExpenseDateLong", String.valueOf(first));
				row.put("property", text(cursor, "property"));
				row.put("property2", text(cursor, "property2"));
				row.put("property3", text(cursor, "property3"));
				row.put("status", text(cursor, "status"));
				rows.add(row);
			}
		} finally {
			// Closed even when reading a row throws.
			cursor.close();
		}
	}

	/** Loads the settings into ExpenseManager, then posts the repeating payments that fell due. */
	public static void initialize(Context context, ExpenseDatabase db) {
		ExpenseManager.loadSettings(context, db);
		processRepeating(context, db);
	}

	/**
	 * Writes the payments of every repeating entry that have fallen due into expense_report, then
	 * advances its paid_cycle and next_payment_date. A payment is due on its date up to today; an
	 * entry whose property2 is "YES" (report future transactions) gets all of its payments at once.
	 * A payment is one "Repeating:<description>" row; a transfer is a "Transfer:<description>" row
	 * on the account and an income row on the receiving account (property). Reminders
	 * (property2 "Reminder:…") only remind: their dates before today are passed over without a
	 * row, so the next one is the date to remind of. Fixed deposits get their rows from their form.
	 */
	public static void processRepeating(Context context, ExpenseDatabase db) {
		try {
			if (!db.isOpen())
				db.open();
			// All rows are copied into ContentValues and the cursor is closed before any write, so
			// expense_repeating is never updated while its cursor is still open.
			List<ContentValues> schedules = new ArrayList<ContentValues>();
			Cursor cursor = db.rawQuery("SELECT * FROM expense_repeating", null);
			while (cursor.moveToNext()) {
				ContentValues schedule = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, schedule);
				schedules.add(schedule);
			}
			cursor.close();
			long now = System.currentTimeMillis();
			long today = endOfToday();
			db.beginTransaction();
			for (ContentValues schedule : schedules) {
				String flag = value(schedule, "property2");
				String marker = value(schedule, "property3");
				boolean reminder = flag.startsWith("Reminder");
				// Fixed deposits are skipped entirely; neither their rows nor their paid_cycle
				// change here.
				if (marker.startsWith("fixedDeposit"))
					continue;
				String code = value(schedule, "frequency");
				long first = StringUtils.parseLong(value(schedule, "first_expensed"));
				int total = paymentLimit(first, code, StringUtils.parseInt(value(schedule, "no_of_payment")));
				int paid = StringUtils.parseInt(value(schedule, "paid_cycle"));
				int paidBefore = paid;
				// Reminders stop at the end of yesterday, so today's date stays as the next
				// reminder. "YES" with a set count posts every remaining payment. Everything else
				// stops at the end of today, as does "YES" with no end, which could otherwise
				// never stop.
				long limit = reminder ? today - 24L * 60 * 60 * 1000 : "YES".equalsIgnoreCase(flag) && total > 0 ? Long.MAX_VALUE : today;
				long due;
				// Starts from the stored paid_cycle, so payments already posted are never posted
				// again; due is set in the condition and used in the body.
				while ((total <= 0 || paid < total) && (due = advance(first, code, paid).getTimeInMillis()) <= limit) {
					if (!reminder)
						insertPayment(db, schedule, due, marker.startsWith("loan") ? (paid + 1) + "/" + total : marker, now);
					paid++;
				}
				long next = advance(first, code, paid).getTimeInMillis();
				// Writes only when the count changed or the stored next_payment_date differs from
				// the computed one.
				if (paid != paidBefore || StringUtils.parseLong(value(schedule, "next_payment_date")) != next) {
					ContentValues values = new ContentValues();
					values.put("paid_cycle", String.valueOf(paid));
					values.put("next_payment_date", next);
					db.update("expense_repeating", schedule.getAsLong("_id"), values);
				}
			}
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			db.endTransaction();
		}
	}

	private static String value(ContentValues values, String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	private static void insertPayment(ExpenseDatabase db, ContentValues schedule, long date, String reference, long now) {
		String account = value(schedule, "account");
		String amount = value(schedule, "amount");
		String category = value(schedule, "category");
		String method = value(schedule, "payment_method");
		String description = value(schedule, "description");
		String payee = value(schedule, "property");
		String status = value(schedule, "status");
		// A transfer writes two rows with the same amount, date and reference. The source row
		// keeps the schedule's category, and the receiving account (property) gets an Income row
		// with subcategory Account Transfer and the source account as payee.
		if ("Account Transfer".equalsIgnoreCase(category)) {
			db.insert("expense_report", db.createExpenseValues(account, amount, category, value(schedule, "subcategory"), method,
					"Transfer:" + description, reference, payee, status, "", "", "", "", "", "", date, now));
			db.insert("expense_report", db.createExpenseValues(payee, amount, "Income", "Account Transfer", method,
					"Transfer:" + description, reference, account, status, "", "", "", "", "", "", date, now));
		} else {
			// Other entries write one row, with property as the payee.
			db.insert("expense_report", db.createExpenseValues(account, amount, category, value(schedule, "subcategory"), method,
					"Repeating:" + description, reference, payee, status, "", "", "", "", "", "", date, now));
		}
	}
}
