/*
 * Holds the static helpers the screens share. Settings are read from the expense_preference table,
 * while the theme colour and change flags are read from the MY_PORTFOLIO_TITLES shared
 * preferences. The SQL helpers build where clauses that the aggregators hand to db.queryExpenses.
 * Each aggregator walks the cursor once, splits amounts into income (category Income) and
 * everything else, converts by account rate when it has a rate map, and fills the caller's row
 * maps with formatted strings. Aggregators open the database when it is closed, leave it open, and
 * close their own cursor.
 */
package com.garvador;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Settings, theme, SQL fragments, date-to-millis and aggregation helpers shared by the screens. */
public class ExpenseUtils {

	// ---- settings, theme and change flags ----

	/** Colours of the themes the THEME_COLOR preference picks, by index; 1 and above 3 are dark. */
	private static final int[] THEME_COLORS = { 0xFF1565C0, 0xFF212121, 0xFF2E7D32, 0xFF00838F, 0xFF37474F,
			0xFF4E342E, 0xFF263238, 0xFF1A237E };

	/** The value of a setting (a row name/value of expense_preference), or the default when absent. */
	public static String getSetting(Context context, ExpenseDatabase db, String key, String defaultValue) {
		// With several rows of the same name the highest _id wins; a NULL value counts as absent
		// and yields the default.
		Cursor cursor = db.rawQuery("select value from expense_preference where name=? order by _id desc limit 1",
				new String[] { key });
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return defaultValue;
		} finally {
			cursor.close();
		}
	}

	/** A setting as a whole number; the default when absent or not a number. */
	public static int getIntSetting(Context context, ExpenseDatabase db, String key, int defaultValue) {
		// Reading with a null default sends absence and bad text down one path: null.trim() or a
		// failed parse throws and is caught, so " 12 " gives 12 while "abc" or no row gives
		// defaultValue.
		String value = getSetting(context, db, key, null);
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Stores a setting in the table (expense_preference), replacing the value it had. */
	public static void setPreference(Context context, ExpenseDatabase db, String table, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("value", value);
		values.put("modified", System.currentTimeMillis());
		// Every existing row of that name is updated, so duplicates all end with the new value and
		// modified time; a row is inserted only when none exists. table is joined into the SQL as
		// given.
		Cursor cursor = db.rawQuery("select _id from " + table + " where name=?", new String[] { key });
		boolean exists = false;
		while (cursor.moveToNext()) {
			db.update(table, cursor.getLong(0), values);
			exists = true;
		}
		cursor.close();
		if (!exists) {
			db.insert(table, values);
		}
	}

	/** Colours the status bar with the theme the user picked; called before setContentView. */
	public static void applyTheme(Activity activity) {
		// The status bar takes the theme colour with its HSV brightness scaled by 0.8 (0.75
		// becomes 0.6), so it is a shade darker than the bar colour the two-argument form sets.
		int color = getThemeColor(activity);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
	}

	/** As applyTheme(Activity), and colours the action bar, showing its Up arrow when showHome is set. */
	public static void applyTheme(Activity activity, boolean showHome) {
		applyTheme(activity);
		// Only AppCompat activities expose the support action bar, and it is null under a theme
		// without one; both cases still get the status bar colour.
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				bar.setBackgroundDrawable(new ColorDrawable(getThemeColor(activity)));
				bar.setDisplayHomeAsUpEnabled(showHome);
			}
		}
	}

	/** The colour of toolbars and buttons for the THEME_COLOR preference. */
	public static int getThemeColor(Context context) {
		int theme = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).getInt("THEME_COLOR", 0);
		// An index outside the array, such as 9 or -1, falls back to the first colour instead of
		// throwing.
		return THEME_COLORS[theme >= 0 && theme < THEME_COLORS.length ? theme : 0];
	}

	public static int getAccentColor(Context context) {
		return ContextCompat.getColor(context, R.color.colorAccent);
	}

	public static void tintButton(Context context, ImageButton button, int color) {
		// SRC_ATOP paints the colour over the icon's opaque pixels and keeps its transparency;
		// context is not used.
		button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Records that the data changed: the home page reloads (HOME_REFRESH_FLAG) and the next sync
	 * uploads the database (SYNC_FLAG). A false result changes nothing.
	 */
	public static void setDataChanged(Context context, boolean changed) {
		if (!changed) {
			return;
		}
		// Both flags go to the file where ExpenseSettings.refreshSync later clears SYNC_FLAG;
		// commit writes synchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit();
		editor.putBoolean("HOME_REFRESH_FLAG", true);
		editor.putBoolean("SYNC_FLAG", true);
		editor.commit();
	}

	/** Deletes every row of every table: transactions, schedules, budgets, categories, settings, notes, payees. */
	public static void clearAllData(Context context) {
		// Opens its own connection and closes it after the deletes; the tables keep their
		// structure and only the rows go.
		ExpenseDatabase db = new ExpenseDatabase(context);
		db.open();
		for (String table : new String[] { "expense_report", "expense_repeating", "expense_budget", "expense_category",
				"expense_preference", "expense_note", "expense_payee_payer" }) {
			db.execSQL("DELETE from " + table);
		}
		db.close();
	}

	/** Reloads the settings held in ExpenseManager after one was saved. */
	public static void refreshPreferences(Context context) {
		// A fresh ExpenseDatabase per call, closed once loadSettings has read it.
		ExpenseDatabase db = new ExpenseDatabase(context);
		ExpenseManager.loadSettings(context, db);
		db.close();
	}

	/** The note search keeps its history only in its preference, so nothing else is left to clear. */
	public static void onSearchHistoryCleared(Context context) {
	}

	/** A map stored as text, "key=value" entries joined by "," as HashMap.toString writes it ("{a=1, b=2}"). */
	public static HashMap<String, String> stringToMap(String text) {
		// Text between braces is unwrapped, then split at commas; an entry is kept only when it
		// holds an '=' after its first character, and all after that '=' is the value, so "{a=1,
		// x, b=x=y}" gives a→1 and b→x=y.
		HashMap<String, String> map = new HashMap<String, String>();
		String entries = text.trim();
		if (entries.startsWith("{") && entries.endsWith("}")) {
			entries = entries.substring(1, entries.length() - 1);
		}
		for (String entry : entries.split(",")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
			}
		}
		return map;
	}

	/** The amount times the account's exchange rate; the amount unchanged when there is no rate. */
	public static String convertAmount(String amount, String rate) {
		// A null or blank rate returns the text untouched, even if it would not parse. Otherwise
		// the product goes through BigDecimal.valueOf and toPlainString, so "10" at rate "1.5"
		// gives "15.0" and a large result is never written in E notation.
		if (rate == null || "".equals(rate.trim())) {
			return amount;
		}
		return BigDecimal.valueOf(StringUtils.parseAmount(amount) * StringUtils.parseAmount(rate)).toPlainString();
	}

	/** True when the account, one of the listed accounts, or for "All" any account, has an exchange rate. */
	public static boolean hasCurrency(String account) {
		// For "All" the stored list of every account name is checked; names are trimmed and the
		// loop stops at the first with a rate.
		String accounts = "All".equals(account) ? ExpenseManager.accountNames : account;
		for (String name : StringUtils.split(accounts)) {
			if (ExpenseManager.accountExchangeRates.get(name.trim()) != null) {
				return true;
			}
		}
		return false;
	}

	// ---- end of settings, theme and change flags ----


	// ---- SQL fragments, dates and aggregations ----

	private static final String NO_TRANSFERS = "(category!='Account Transfer' and subcategory!='Account Transfer')";

	/** "a,b" as "'a','b'" for an SQL in (...) list: values trimmed, quotes in them doubled. */
	public static String toQuotedList(String values) {
		// null gives '' so the in list still parses, and an empty string gives the same; "Cash,
		// O'Neil" becomes 'Cash','O''Neil'.
		if (values == null)
			return "''";
		StringBuilder list = new StringBuilder();
		for (String value : values.split(",")) {
			if (list.length() > 0)
				list.append(',');
			list.append('\'').append(value.trim().replace("'", "''")).append('\'');
		}
		return list.toString();
	}

	/** column LIKE '%tag%' for each of the comma-separated tags, joined with OR. */
	public static String buildTagCondition(String column, String tags) {
		// tags must not be null. Blank tags are skipped, so "food, ,trip" on expense_tag gives
		// expense_tag LIKE '%food%' OR expense_tag LIKE '%trip%', and no tags gives 1=1, which
		// matches all. The OR terms are not bracketed, so a caller joining this with AND must wrap
		// it.
		StringBuilder condition = new StringBuilder();
		for (String tag : tags.split(",")) {
			if (tag.trim().length() == 0)
				continue;
			if (condition.length() > 0)
				condition.append(" OR ");
			condition.append(column).append(" LIKE '%").append(tag.trim().replace("'", "''")).append("%'");
		}
		return condition.length() == 0 ? "1=1" : condition.toString();
	}

	/**
	 * where plus the account test: the accounts of accountList for "All", else the account (or
	 * comma list); transfers are left out when excludeTransfer is "YES".
	 */
	public static String buildWhereClause(String where, String account, String accountList, String excludeTransfer) {
		// Example: where "expensed>=5", account "All", accountList "Cash,Bank" and excludeTransfer
		// "YES" give expensed>=5 AND account in ('Cash','Bank') AND the transfer test. where is
		// joined unbracketed, so an OR inside it needs its own brackets.
		String accounts = "All".equalsIgnoreCase(account) ? accountList : account;
		String clause = (where == null || where.length() == 0 ? "" : where + " AND ") + "account in (" + toQuotedList(accounts) + ")";
		if ("YES".equalsIgnoreCase(excludeTransfer))
			clause += " AND " + NO_TRANSFERS;
		return clause;
	}

	/** 00:00 of the date (app date format) in milliseconds, 0 when it does not parse. */
	public static long dayStart(String date) {
		// Locale.US fixes how month and day names in the format are read, whatever the device
		// language.
		return DateUtils.parseDate(date, ExpenseManager.dateFormat, Locale.US);
	}

	/** 23:59:59.999 of the date (app date format) in milliseconds, 0 when it does not parse. */
	public static long dayEnd(String date) {
		long start = dayStart(date);
		// An unparsed date stays 0 rather than becoming the end of the epoch's first day. Adding
		// one calendar day instead of a fixed 86,400,000 ms keeps the end right on days with a
		// clock change.
		if (start == 0)
			return 0;
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start);
		end.add(Calendar.DATE, 1);
		return end.getTimeInMillis() - 1;
	}

	/** "start,end" milliseconds (end exclusive) of today (0), this week (1), month (2) or year (3); "" otherwise. */
	public static String getDateRange(int index) {
		// The end is the period's last millisecond plus one, so a caller can test expensed < end.
		if (index < DateUtils.DAY || index > DateUtils.YEAR)
			return "";
		Calendar start = DateUtils.periodStart(System.currentTimeMillis(), index);
		return start.getTimeInMillis() + "," + (periodEnd(start, index) + 1);
	}

	/** The distinct values of the column in the transactions that the where clause selects. */
	public static ArrayList<String> getDistinctValues(ExpenseDatabase db, String where, String column) {
		ArrayList<String> values = new ArrayList<String>();
		if (!db.isOpen())
			db.open();
		// column is joined into the SQL as given. DISTINCT compares case-sensitively, so Food and
		// food both come back, side by side because of COLLATE NOCASE; NULL values are dropped.
		Cursor cursor = db.rawQuery("SELECT DISTINCT " + column + " FROM expense_report"
				+ (where == null || where.trim().length() == 0 ? "" : " WHERE " + where) + " ORDER BY " + column + " COLLATE NOCASE", null);
		while (cursor.moveToNext()) {
			if (cursor.getString(0) != null)
				values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	/** The row's amount, converted with its account's rate when rates has one. */
	private static double amount(Cursor cursor, HashMap<String, String> rates) {
		// No rate map, or no rate for the row's account, leaves the amount as stored.
		String rate = rates == null ? null : rates.get(cursor.getString(cursor.getColumnIndex("account")));
		return StringUtils.parseAmount(convertAmount(cursor.getString(cursor.getColumnIndex("amount")), rate));
	}

	private static boolean isIncome(Cursor cursor) {
		// Only category Income, in any case, is income; every other row, transfers included,
		// counts as expense in the totals.
		return "Income".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("category")));
	}

	/** {income, expense} of the transactions that the where clause selects. */
	private static double[] totals(ExpenseDatabase db, String where, HashMap<String, String> rates) {
		// Index 0 collects income and index 1 expense, in one pass over the cursor.
		double[] totals = new double[2];
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(where, null);
		while (cursor.moveToNext())
			totals[isIncome(cursor) ? 0 : 1] += amount(cursor, rates);
		cursor.close();
		return totals;
	}

	/** The sum of the amounts that the where clause selects, formatted. */
	public static String getTotalAmount(ExpenseDatabase db, String where, HashMap<String, String> rates) {
		double[] totals = totals(db, where, rates);
		// Income and expense are added, not netted: income 100 and expense 40 give 140, where
		// getBalance gives 60.
		return DateUtils.formatAmount(totals[0] + totals[1]);
	}

	/** Income less expense over the where clause, formatted. */
	public static String getBalance(ExpenseDatabase db, String where, HashMap<String, String> rates) {
		double[] totals = totals(db, where, rates);
		return DateUtils.formatAmount(totals[0] - totals[1]);
	}

	private static double rowAmount(Map<String, Object> row, String key) {
		// Absolute value, so a negative stored amount ranks by its size.
		return Math.abs(StringUtils.parseAmount(StringUtils.asString(row.get(key))));
	}

	/** Sorts the rows by their income (or expense) amount, largest first, then by the name key. */
	public static List<Map<String, Object>> sortRows(List<Map<String, Object>> rows, boolean isIncome, final String key) {
		final String amountKey = isIncome ? "income" : "expense";
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				// b is compared before a, which puts larger amounts first; equal amounts fall back
				// to the name, ignoring case. The list is sorted in place and the same list
				// returned.
				int order = Double.compare(rowAmount(b, amountKey), rowAmount(a, amountKey));
				return order != 0 ? order : String.valueOf(a.get(key)).compareToIgnoreCase(String.valueOf(b.get(key)));
			}
		});
		return rows;
	}

	/**
	 * The pie rows (expenseAmount or incomeAmount) largest first; past nine slices the rest go into
	 * one "Other (n items)" row, followed by those rows at 0 so that a tap on it can list them.
	 */
	public static List<Map<String, Object>> groupRows(List<Map<String, Object>> rows, boolean incomeMode, String key) {
		final String amountKey = incomeMode ? "incomeAmount" : "expenseAmount";
		// Sorted on a copy, so the caller's list keeps its order.
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
		Collections.sort(sorted, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(rowAmount(b, amountKey), rowAmount(a, amountKey));
			}
		});
		// Up to ten rows come back whole. From eleven on, nine stay and the rest fold: 12 rows
		// give 9 rows, "Other (3 items)" holding the three amounts summed, then those 3 rows again
		// at "0", 13 in all.
		if (sorted.size() <= 10)
			return sorted;
		List<Map<String, Object>> grouped = new ArrayList<Map<String, Object>>(sorted.subList(0, 9));
		List<Map<String, Object>> rest = sorted.subList(9, sorted.size());
		double other = 0;
		for (Map<String, Object> row : rest)
			other += rowAmount(row, amountKey);
		Map<String, Object> otherRow = new HashMap<String, Object>();
		otherRow.put(key, "Other (" + rest.size() + " items)");
		otherRow.put(amountKey, DateUtils.formatAmount(other));
		grouped.add(otherRow);
		for (Map<String, Object> row : rest) {
			Map<String, Object> member = new HashMap<String, Object>(row);
			// Copies are zeroed, so the caller's rows keep their amounts.
			member.put(amountKey, "0");
			grouped.add(member);
		}
		return grouped;
	}

	/** Last millisecond of the period that starts at start. */
	private static long periodEnd(Calendar start, int kind) {
		// Working on a clone leaves start unchanged. A week adds 7 days, a month or year one unit,
		// any other kind one day; one millisecond is then taken off, so a month ends at
		// 23:59:59.999 of its last day.
		Calendar end = (Calendar) start.clone();
		end.add(kind == DateUtils.YEAR ? Calendar.YEAR : kind == DateUtils.MONTH ? Calendar.MONTH : Calendar.DATE,
				kind == DateUtils.WEEK ? 7 : 1);
		return end.getTimeInMillis() - 1;
	}

	/**
	 * One row per week, month or year that has transactions, in the order of orderBy: date (week:
	 * its first day; month "yyyy-MM"; year "yyyy"), dateRange "from - to", income, expense and
	 * subTotal (their difference, or with runningBalance the balance up to the period's end).
	 */
	private static void loadPeriodRows(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount, int kind, boolean runningBalance) {
		// Rates apply only across several accounts; a single account keeps its own amounts.
		HashMap<String, String> rates = multiAccount ? ExpenseManager.accountExchangeRates : null;
		// Insertion order keeps the periods in the order the query returns them, that is orderBy.
		Map<Long, double[]> periods = new LinkedHashMap<Long, double[]>();
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(where, orderBy);
		while (cursor.moveToNext()) {
			long start = DateUtils.periodStart(cursor.getLong(cursor.getColumnIndex("expensed")), kind).getTimeInMillis();
			if (!periods.containsKey(start))
				periods.put(start, new double[3]);
			periods.get(start)[isIncome(cursor) ? 0 : 1] += amount(cursor, rates);
		}
		cursor.close();
		double balance = 0;
		// The TreeMap walk runs oldest first so the running balance adds up in time order; the
		// arrays are shared with periods, so writing index 2 here fills the rows below. Example:
		// months at 100/40 then 50/80 give subTotal 60 and -30, or 60 and 30 with runningBalance.
		for (Map.Entry<Long, double[]> period : new TreeMap<Long, double[]>(periods).entrySet()) {
			balance += period.getValue()[0] - period.getValue()[1];
			period.getValue()[2] = runningBalance ? balance : period.getValue()[0] - period.getValue()[1];
		}
		String pattern = kind == DateUtils.YEAR ? "yyyy" : kind == DateUtils.MONTH ? "yyyy-MM" : ExpenseManager.dateFormat;
		// Rows come out in query order, not the time order used for the balance; periodEnd needs a
		// Calendar, so one is built from each key.
		for (Map.Entry<Long, double[]> period : periods.entrySet()) {
			Map<String, Object> row = new HashMap<String, Object>();
			Calendar start = DateUtils.periodStart(period.getKey(), kind);
			row.put("date", DateUtils.formatDate(period.getKey(), pattern));
			row.put("dateRange", DateUtils.formatDate(period.getKey(), ExpenseManager.dateFormat) + " - "
					+ DateUtils.formatDate(periodEnd(start, kind), ExpenseManager.dateFormat));
			row.put("income", DateUtils.formatAmount(period.getValue()[0]));
			row.put("expense", DateUtils.formatAmount(period.getValue()[1]));
			row.put("subTotal", DateUtils.formatAmount(period.getValue()[2]));
			rows.add(row);
		}
	}

	public static void loadRowsByWeek(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount) {
		loadPeriodRows(db, where, rows, orderBy, multiAccount, DateUtils.WEEK, false);
	}

	public static void loadRowsByMonth(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount) {
		loadPeriodRows(db, where, rows, orderBy, multiAccount, DateUtils.MONTH, false);
	}

	public static void loadYearlyTotals(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount) {
		loadPeriodRows(db, where, rows, orderBy, multiAccount, DateUtils.YEAR, false);
	}

	/** Month rows as loadRowsByMonth, with subTotal the balance up to each month's end. */
	public static void loadMonthlyBalance(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount) {
		loadPeriodRows(db, where, rows, orderBy, multiAccount, DateUtils.MONTH, true);
	}

	/**
	 * One row per value of the column (with splitValues each of its comma-separated values):
	 * name and category (the value), income, expense ("" when there is none), subTotal (income less
	 * expense) and amount (the expense, else the income).
	 */
	private static void loadGroups(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String column,
			String orderBy, boolean multiAccount, boolean splitValues) {
		HashMap<String, String> rates = multiAccount ? ExpenseManager.accountExchangeRates : null;
		Map<String, double[]> groups = new LinkedHashMap<String, double[]>();
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(where, orderBy);
		while (cursor.moveToNext()) {
			String value = cursor.getString(cursor.getColumnIndex(column));
			// A NULL column joins the group of the empty value "".
			value = value == null ? "" : value.trim();
			boolean income = isIncome(cursor);
			double amount = amount(cursor, rates);
			// With splitValues a tag list "a, b" adds the whole amount once to a and once to b;
			// empty pieces are skipped, so a row without tags adds to no group.
			for (String name : splitValues ? value.split(",") : new String[] { value }) {
				name = name.trim();
				if (splitValues && name.length() == 0)
					continue;
				if (!groups.containsKey(name))
					groups.put(name, new double[4]);
				double[] group = groups.get(name);
				group[income ? 0 : 1] += amount;
				// Indexes 2 and 3 only flag that the group had income or expense, so a side with
				// no rows shows "" rather than 0. Example: expenses of 30 only give income "",
				// expense 30, subTotal -30 and amount 30, formatted.
				group[income ? 2 : 3] = 1;
			}
		}
		cursor.close();
		for (Map.Entry<String, double[]> group : groups.entrySet()) {
			double[] sums = group.getValue();
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", group.getKey());
			row.put("category", group.getKey());
			row.put("income", sums[2] > 0 ? DateUtils.formatAmount(sums[0]) : "");
			row.put("expense", sums[3] > 0 ? DateUtils.formatAmount(sums[1]) : "");
			row.put("subTotal", DateUtils.formatAmount(sums[0] - sums[1]));
			row.put("amount", DateUtils.formatAmount(sums[3] > 0 ? sums[1] : sums[0]));
			rows.add(row);
		}
	}

	/** Totals per value of the column (category, subcategory, property, payment_method, status ...). */
	public static void loadGroupedTotals(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String column,
			String orderBy, boolean multiAccount) {
		loadGroups(db, where, rows, column, orderBy, multiAccount, false);
	}

	/** Totals per tag; a transaction counts for each of its comma-separated tags. */
	public static void loadTagTotals(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			boolean multiAccount) {
		loadGroups(db, where, rows, "expense_tag", orderBy, multiAccount, true);
	}

	/** Income totals per income category (the subcategory of 'Income'). */
	public static void loadIncomeRows(ExpenseDatabase db, String where, List<Map<String, Object>> rows, boolean multiAccount) {
		// Nothing here filters on category: the where clause has to select the income rows, or
		// other rows land in expense.
		loadGroups(db, where, rows, "subcategory", null, multiAccount, false);
	}

	/**
	 * Transaction rows: rowId, account, amount, expense or income (formatted), category,
	 * subcategory, date, dateWithDay, description, paymentMethod, referenceNumber, property,
	 * property2, property4, status, tag, tax. Amounts are converted when rates are given.
	 */
	public static void queryExpenses(ExpenseDatabase db, String where, List<Map<String, Object>> rows, String orderBy,
			HashMap<String, String> rates) {
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(where, orderBy);
		// Each pair is the row key then the column; a NULL column becomes "".
		String[][] keys = { { "account", "account" }, { "category", "category" }, { "subcategory", "subcategory" },
				{ "description", "description" }, { "paymentMethod", "payment_method" }, { "referenceNumber", "reference_number" },
				{ "property", "property" }, { "property2", "property2" }, { "property4", "property4" }, { "status", "status" },
				{ "tag", "expense_tag" }, { "tax", "tax" } };
		while (cursor.moveToNext()) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (String[] key : keys) {
				String value = cursor.getString(cursor.getColumnIndex(key[1]));
				row.put(key[0], value == null ? "" : value);
			}
			long date = cursor.getLong(cursor.getColumnIndex("expensed"));
			double amount = amount(cursor, rates);
			row.put("rowId", String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
			// Without rates amount is the stored text as is; with rates it is the converted double
			// in Java's own notation, such as "15.0". Only one of income and expense is set, and
			// it is formatted.
			row.put("amount", rates == null ? cursor.getString(cursor.getColumnIndex("amount")) : String.valueOf(amount));
			row.put(isIncome(cursor) ? "income" : "expense", DateUtils.formatAmount(amount));
			row.put("date", DateUtils.formatDate(date, ExpenseManager.dateFormat));
			// EEE appends the short weekday name to the app's date format.
			row.put("dateWithDay", DateUtils.formatDate(date, ExpenseManager.dateFormat + " EEE"));
			rows.add(row);
		}
		cursor.close();
	}

	/**
	 * Seven rows, today first and six days back: expenseDate ("MM-dd"), expenseFullDate
	 * ("yyyy-MM-dd") and amount, the day's total of the where clause; returns the week's total.
	 * With showCurrency the amounts are converted to the base currency.
	 */
	public static String sumExpenses(ExpenseDatabase db, String where, List<Map<String, Object>> rows, boolean showCurrency) {
		HashMap<String, String> rates = showCurrency ? ExpenseManager.accountExchangeRates : null;
		// days[0] is the start of today and each next entry one calendar day earlier, so Calendar
		// handles month and year changes.
		long[] days = new long[7];
		double[] sums = new double[7];
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			days[i] = DateUtils.periodStart(day.getTimeInMillis(), DateUtils.DAY).getTimeInMillis();
			day.add(Calendar.DATE, -1);
		}
		if (!db.isOpen())
			db.open();
		Cursor cursor = db.queryExpenses(where, null);
		double total = 0;
		while (cursor.moveToNext()) {
			long start = DateUtils.periodStart(cursor.getLong(cursor.getColumnIndex("expensed")), DateUtils.DAY).getTimeInMillis();
			// Rows outside the seven days are skipped; income and expense rows are summed alike,
			// as the where clause selects them.
			for (int i = 0; i < 7; i++) {
				if (days[i] == start) {
					double amount = amount(cursor, rates);
					sums[i] += amount;
					total += amount;
				}
			}
		}
		cursor.close();
		for (int i = 0; i < 7; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("expenseDate", DateUtils.formatDate(days[i], "MM-dd"));
			row.put("expenseFullDate", DateUtils.formatDate(days[i], "yyyy-MM-dd"));
			row.put("amount", DateUtils.formatAmount(sums[i]));
			rows.add(row);
		}
		return DateUtils.formatAmount(total);
	}

	/**
	 * Puts <period>_income, <period>_expense and <period>_balance of the accounts (comma list) into
	 * out, for today up to now (period 0), this week (1), this month (2) or this year up to now (3);
	 * transfers are left out when excludeTransfer is "YES".
	 */
	public static void computeSummary(ExpenseDatabase db, String accounts, String excludeTransfer, HashMap<String, String> rates,
			int period, Map<String, String> out) {
		String[] names = { "daily", "weekly", "monthly", "yearly" };
		int[] kinds = { DateUtils.DAY, DateUtils.WEEK, DateUtils.MONTH, DateUtils.YEAR };
		long now = System.currentTimeMillis();
		Calendar start = DateUtils.periodStart(now, kinds[period]);
		// Today and this year stop at now; this week and this month run to the period's last
		// millisecond, so future-dated rows in them count.
		long end = period == 0 || period == 3 ? now : periodEnd(start, kinds[period]);
		String where = "expensed>=" + start.getTimeInMillis() + " AND expensed<=" + end;
		// accounts serves as both account and list, so it must hold names, not "All"; period must
		// be 0 to 3 or the arrays throw.
		double[] totals = totals(db, buildWhereClause(where, accounts, accounts, excludeTransfer), rates);
		out.put(names[period] + "_income", DateUtils.formatAmount(totals[0]));
		out.put(names[period] + "_expense", DateUtils.formatAmount(totals[1]));
		out.put(names[period] + "_balance", DateUtils.formatAmount(totals[0] - totals[1]));
	}

	/**
	 * The day, week, month and year summaries (see computeSummary) of the account; "All" covers
	 * every account and always leaves transfers out.
	 */
	public static void loadSummaries(ExpenseDatabase db, String account, String excludeTransfer, HashMap<String, String> rates,
			Map<String, String> out) {
		boolean all = "All".equalsIgnoreCase(account);
		// Four queries, one per period, each writing its own prefix into the same out map.
		for (int period = 0; period < 4; period++)
			computeSummary(db, all ? ExpenseManager.accountNames : account, all ? "YES" : excludeTransfer, rates, period, out);
	}

	/**
	 * current_ and month_end_ income, expense and balance of the account ("All": every account):
	 * the totals up to now and up to the end of the current month. Transfers count in the balance;
	 * they are left out of income and expense for "All" or when excludeTransfer is "YES".
	 */
	public static void loadBalances(ExpenseDatabase db, String account, String excludeTransfer, HashMap<String, String> rates,
			Map<String, String> out) {
		boolean all = "All".equalsIgnoreCase(account);
		boolean skipTransfers = all || "YES".equalsIgnoreCase(excludeTransfer);
		long now = System.currentTimeMillis();
		// The last millisecond of the current month bounds the single query; later rows are never
		// read.
		long monthEnd = periodEnd(DateUtils.periodStart(now, DateUtils.MONTH), DateUtils.MONTH);
		double[] current = new double[3];
		double[] monthEnd3 = new double[3];
		if (!db.isOpen())
			db.open();
		// Transfers are fetched ("NO") because they always move the balance; only income and
		// expense drop them.
		Cursor cursor = db.queryExpenses(buildWhereClause("expensed<=" + monthEnd, account, ExpenseManager.accountNames, "NO"), null);
		while (cursor.moveToNext()) {
			double amount = amount(cursor, rates);
			boolean income = isIncome(cursor);
			boolean transfer = "Account Transfer".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("category")))
					|| "Account Transfer".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("subcategory")));
			boolean past = cursor.getLong(cursor.getColumnIndex("expensed")) <= now;
			// A row up to now goes into both sums, a later one in the month only into month_end.
			// Example: income 100 yesterday and expense 30 next week give current 100/0/100 and
			// month_end 100/30/70.
			for (double[] sums : past ? new double[][] { current, monthEnd3 } : new double[][] { monthEnd3 }) {
				if (!(transfer && skipTransfers))
					sums[income ? 0 : 1] += amount;
				// The balance sign follows isIncome, so a transfer whose category is not Income
				// lowers it.
				sums[2] += income ? amount : -amount;
			}
		}
		cursor.close();
		String[] names = { "current", "month_end" };
		double[][] sums = { current, monthEnd3 };
		for (int i = 0; i < 2; i++) {
			out.put(names[i] + "_income", DateUtils.formatAmount(sums[i][0]));
			out.put(names[i] + "_expense", DateUtils.formatAmount(sums[i][1]));
			out.put(names[i] + "_balance", DateUtils.formatAmount(sums[i][2]));
		}
	}

	/** A two-digit year read as the year of the current century nearest to currentYear. */
	public static int toFullYear(String year, int currentYear) {
		int value = StringUtils.parseInt(year);
		// Only one- or two-character input is shifted, so "1975" passes through. With currentYear
		// 2010, "40" gives 2040 and "75" gives 2075, past 2060, so 1975.
		if (year != null && year.trim().length() <= 2) {
			value += currentYear - currentYear % 100;
			if (value > currentYear + 50)
				value -= 100;
		}
		return value;
	}

	/** Months of interest per payment period of the frequency code. */
	public static double monthsPerPeriod(String code) {
		// "1/2m" is matched first as half a month.
		if ("1/2m".equals(code))
			return 0.5;
		// The last character is the unit and the rest the count. "3m" gives 3 months; any other
		// unit counts days, taken as weeks when divisible by 7: "14d" gives 2*12/52 ≈ 0.46, "10d"
		// gives 120/365 ≈ 0.33.
		double count = StringUtils.parseAmount(code.substring(0, Math.max(0, code.length() - 1)));
		if (code.endsWith("m"))
			return count;
		return count % 7 == 0 ? count / 7 * 12 / 52 : count * 12 / 365;
	}

	/**
	 * Copies the repeating rows from start on into out with the keys the lists show:
	 * expenseAmount or incomeAmount, paidCycleText ("paid/total"), nextPaymentDateStr (blank once all
	 * is paid), desc (the calendar event text) and, for a loan ("loan,amount,ratePercent" in
	 * property3), paidPrincipal and totalPaidBalance ("paid / remaining" principal).
	 */
	public static void buildRepeatingRows(List<Map<String, String>> rows, List<Map<String, String>> out, int start) {
		for (int i = start; i < rows.size(); i++) {
			// Each row is copied, so the caller's maps stay unchanged; rows before start are left
			// out.
			Map<String, String> row = new HashMap<String, String>(rows.get(i));
			String amount = DateUtils.formatAmount(row.get("amount"));
			String category = String.valueOf(row.get("category"));
			// Any category beginning with Income puts the amount under incomeAmount.
			row.put(category.startsWith("Income") ? "incomeAmount" : "expenseAmount", amount);
			int paid = StringUtils.parseInt(row.get("paidCycleInt"));
			int total = StringUtils.parseInt(row.get("numberOfPayment"));
			row.put("paidCycleText", paid + "/" + row.get("numberOfPayment"));
			// With a count of 0 the next date always shows; otherwise it is blanked once paid
			// reaches the count.
			row.put("nextPaymentDateStr", total > 0 && paid >= total ? "" : row.get("nextPaymentDate"));
			row.put("desc", amount + ", " + row.get("frequency") + ", " + category + ", " + row.get("account"));
			String[] loan = String.valueOf(row.get("property3")).split(",");
			if (loan[0].startsWith("loan")) {
				double principal = loan.length > 1 ? StringUtils.parseAmount(loan[1]) : 0;
				double payment = StringUtils.parseAmount(row.get("amount"));
				// The yearly percentage over 1200 is the monthly rate, compounded over the
				// period's months: 12% with "1m" gives 0.01. A missing rate field makes the rate
				// 0.
				double rate = loan.length > 2 ? Math.pow(1 + StringUtils.parseAmount(loan[2]) / 1200,
						monthsPerPeriod(String.valueOf(row.get("frequencyValue")))) - 1 : 0;
				double growth = Math.pow(1 + rate, paid);
				// The principal left after n payments of A at rate r is P(1+r)^n − A((1+r)^n −
				// 1)/r, and paid principal is P less that. Example: P 1000, A 100, r 0.01, n 1
				// give 1010 − 100 = 910 left, 90 paid; with r 0 each payment counts whole.
				double paidPrincipal = rate == 0 ? payment * paid : principal - (principal * growth - payment * (growth - 1) / rate);
				// Clamped to 0..principal, so extra payments never show more than was borrowed,
				// nor a short payment a negative figure.
				paidPrincipal = Math.max(0, Math.min(principal, paidPrincipal));
				// paidPrincipal stays a raw double; only the pair text is formatted.
				row.put("paidPrincipal", String.valueOf(paidPrincipal));
				row.put("totalPaidBalance", DateUtils.formatAmount(paidPrincipal) + " / " + DateUtils.formatAmount(principal - paidPrincipal));
			}
			out.add(row);
		}
	}

	// ---- end of SQL fragments, dates and aggregations ----
}
