/*
 * Holds static helpers that the screens share. Amount text is parsed with commas stripped and
 * formatted with US grouping symbols, so the two stay inverse to each other. Dates become
 * millisecond ranges built on DateUtils.periodStart, and dialogs, buttons and share intents are
 * assembled from optional parts. The database file is copied out to dated backups or copied back
 * in. The restore path reopens the database once through ExpenseDatabase and then restarts the app
 * on ExpenseManager.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvador.ExpenseManager;
import com.garvador.GoogleDriveDownloadList;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Text, number and date helpers, dialogs, e-mail intents, file copies and database backups. */
public class StringUtils {

	/**
	 * Fixed US symbols keep "," as the grouping mark and "." as the decimal point on any device
	 * locale, matching parseAmount and the watcher, which strip commas before parsing.
	 */
	private static final DecimalFormatSymbols US = DecimalFormatSymbols.getInstance(Locale.US);

	/** Groups the digits of an amount field while it is typed: "12345.6" shows as "12,345.6". */
	public static TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Text that is no number once commas are gone, such as "" or "-", is left untouched,
			// so a user can still type a sign or clear the field.
			String typed = s.toString();
			if (!isNumber(typed.replace(",", ""))) {
				return;
			}
			String grouped = formatNumber(typed);
			// Replacing the text calls afterTextChanged again, and on that second pass the text is
			// already grouped, so this check ends the loop. The watcher keeps no state, so one
			// shared instance can serve many fields.
			if (!grouped.equals(typed)) {
				s.replace(0, s.length(), grouped);
			}
		}
	};

	/** The text trimmed, or "" for null. */
	public static String nullToEmpty(String text) {
		return text == null ? "" : text.trim();
	}

	public static String asString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** An amount such as "1,234.50" as a number; 0 when empty or not a number. */
	public static double parseAmount(String amount) {
		try {
			// A null amount fails on replace and also gives 0, as do "" and "1.2.3".
			return Double.parseDouble(amount.replace(",", "").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** An amount such as "1,234.50" or "(12.00)" as a number; a text that is no number throws NumberFormatException. */
	public static double parseDouble(String text) {
		return DateUtils.parseAmount(text);
	}

	public static int parseInt(String text) {
		try {
			// Whole numbers only: "1.5", "" and null all give 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isNumber(String text) {
		try {
			// Accepts anything Double.parseDouble does, including "1e3", "NaN" and "Infinity";
			// null gives false.
			Double.parseDouble(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String join(List<String> items, String separator) {
		StringBuilder sb = new StringBuilder();
		// An empty list gives "".
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items.get(i));
		}
		return sb.toString();
	}

	public static String join(String[] items, String separator) {
		return join(java.util.Arrays.asList(items), separator);
	}

	/** The comma-separated items of the text; none for null or "". */
	public static ArrayList<String> split(String text) {
		ArrayList<String> items = new ArrayList<String>();
		if (text != null && !"".equals(text)) {
			// String.split drops trailing empty items, so "a,b," gives [a, b], but a leading comma
			// keeps one: ",a" gives ["", a]. Items are not trimmed.
			for (String item : text.split(",")) {
				items.add(item);
			}
		}
		return items;
	}

	/** Position of the value in the array, 0 when it is not there. */
	public static int indexOf(String[] items, String value) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(value)) {
				return i;
			}
		}
		// A missing value and a match at the first position both give 0.
		return 0;
	}

	/** Groups the whole part of a number and keeps its decimals as given: "1234.5" gives "1,234.5". */
	public static String formatNumber(String number) {
		String digits = number.replace(",", "");
		// Trace for "-1234.5": the sign is taken off, whole is "1234" and decimals ".5", whole
		// becomes "1,234", and the result is "-1,234.5". An empty whole part, as in ".5", is
		// treated as 0 and gives "0.5".
		String sign = digits.startsWith("-") ? "-" : "";
		digits = digits.substring(sign.length());
		int dot = digits.indexOf('.');
		String whole = dot < 0 ? digits : digits.substring(0, dot);
		String decimals = dot < 0 ? "" : digits.substring(dot);
		try {
			// BigInteger handles whole parts too long for a long. Any other character in them
			// throws, and the input is returned as it came.
			whole = new DecimalFormat("#,##0", US).format(new BigInteger("".equals(whole) ? "0" : whole));
		} catch (NumberFormatException e) {
			return number;
		}
		return sign + whole + decimals;
	}

	/** Two decimals without grouping, as for a percentage. */
	public static String formatDecimal(double value) {
		// DecimalFormat rounds half-even by default, unlike the half-up round methods below.
		return new DecimalFormat("0.00", US).format(value);
	}

	/** A Double as an amount text, "0" for null. */
	public static String toNumber(Double value) {
		// toPlainString avoids exponent notation: 1.0E7 gives "10000000", and 0.5 gives "0.5".
		return value == null ? "0" : BigDecimal.valueOf(value).toPlainString();
	}

	/** The HTML colour of an amount: red below zero, green otherwise. */
	public static String getAmountColor(String amount) {
		// Zero and text that cannot be parsed are both green.
		return parseAmount(amount) < 0 ? "RED" : "GREEN";
	}

	/** Rounded half up to two decimals. */
	public static double round(double value) {
		// Goes through Double.toString first, so 2.675 rounds to 2.68 rather than by its slightly
		// lower binary value.
		return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** Rounded half up to the given number of decimals, as text with exactly that many. */
	public static String round(double value, int places) {
		// Pads as well as rounds: 2.5 with two places gives "2.50".
		return new BigDecimal(Double.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** The code ("USD") of the entry of Colors.currencies at the index; "" when there is none. */
	public static String currencyForIndex(int index) {
		if (index < 0 || index >= Colors.currencies.length) {
			return "";
		}
		String currency = Colors.currencies[index];
		// The code is the text after the first colon. An entry with no colon is returned whole,
		// because indexOf gives -1 and the substring then starts at 0.
		return currency.substring(currency.indexOf(":") + 1);
	}

	/** Index in Colors.currencies of the currency with the code, 0 when there is none. */
	public static int currencyIndex(String code) {
		for (int i = 0; i < Colors.currencies.length; i++) {
			// Returns 0 for an unknown code, the same as a match on the first entry.
			if (currencyForIndex(i).equals(code)) {
				return i;
			}
		}
		return 0;
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/** The current time in the pattern. */
	public static String formatNow(String pattern) {
		// Locale.US keeps ASCII digits in the result, so backup names from backupDatabase look the
		// same on every device; the time zone is the device's.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** Midnight at the start of the calendar's day, in milliseconds; the calendar is left as it is. */
	public static long startOfDay(Calendar calendar) {
		return DateUtils.periodStart(calendar.getTimeInMillis(), DateUtils.DAY).getTimeInMillis();
	}

	/** Midnight at the start of the day half a month (15 days) after the calendar's day. */
	public static long halfMonthMillis(Calendar calendar) {
		// Works on a copy so the caller's calendar is not moved; the step is always 15 days,
		// whatever the month's length.
		Calendar day = (Calendar) calendar.clone();
		day.add(Calendar.DATE, 15);
		return startOfDay(day);
	}

	/** Days from the first date to the second, both days counted: 1 to 31 March gives "31". */
	public static String daysBetween(Date from, Date to) {
		Calendar start = Calendar.getInstance();
		start.setTime(from);
		Calendar end = Calendar.getInstance();
		end.setTime(to);
		// Rounding absorbs daylight-saving days: a 23-hour gap divides to about 0.96 and rounds to
		// 1. The +1 counts both ends, so the same day gives "1", and a to date before from gives 0
		// or less.
		long days = Math.round((startOfDay(end) - startOfDay(start)) / (1000d * 60 * 60 * 24));
		return String.valueOf(days + 1);
	}

	/**
	 * startDate and endDate, in milliseconds, of a home-page period: "today", "thisWeek" (from
	 * ExpenseManager.firstDayOfWeek), "thisMonth" (from ExpenseManager.firstDayOfMonth), "ytd" (from
	 * ExpenseManager.firstDayOfMonth of ExpenseManager.firstMonthOfYear to the end of today) and "monthEnd" (everything
	 * up to the end of the month period). endDate is the last millisecond of the period.
	 */
	public static Map<String, Long> periodRange(String key) {
		boolean week = "thisWeek".equals(key);
		boolean month = "thisMonth".equals(key) || "monthEnd".equals(key);
		// Any key other than "thisWeek", "thisMonth" or "monthEnd" starts from today's day period.
		// That is the start for "today" and for an unknown key, and it gives "ytd" its end.
		Calendar start = DateUtils.periodStart(nowMillis(), week ? DateUtils.WEEK : month ? DateUtils.MONTH : DateUtils.DAY);
		Calendar end = (Calendar) start.clone();
		// The end is one step past the start: 7 days for a week, one month for a month period, one
		// day otherwise. For "ytd" the end stays at tomorrow's start, which covers everything up
		// to the end of today.
		end.add(month ? Calendar.MONTH : Calendar.DATE, week ? 7 : 1);
		if ("monthEnd".equals(key)) {
			// Epoch zero, so "monthEnd" covers every transaction up to the end of the month.
			start.setTimeInMillis(0);
		} else if ("ytd".equals(key)) {
			start = DateUtils.periodStart(nowMillis(), DateUtils.YEAR);
		}
		Map<String, Long> range = new HashMap<String, Long>();
		range.put("startDate", start.getTimeInMillis());
		// Subtracting 1 ms makes endDate inclusive, so queries can use <= without reaching the
		// next period.
		range.put("endDate", end.getTimeInMillis() - 1);
		return range;
	}

	public static AlertDialog createAlertDialog(Context context, View view, String title, int icon, String message,
			String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (view != null) {
			builder.setView(view);
		}
		builder.setTitle(title);
		// Resource ids are positive, so 0 or less means no icon; null texts leave out the message
		// or the button.
		if (icon > 0) {
			builder.setIcon(icon);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, positiveListener);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		return builder.create();
	}

	/**
	 * Gives a button the look of the theme: -1 (Color.WHITE) is white text on the theme colour; any
	 * other value is a background drawable (such as button_red_selector) under white text.
	 */
	public static void styleButton(Activity activity, Button button, int style) {
		// -1 is the int value of 0xFFFFFFFF, which is why Color.WHITE selects the theme colour
		// here.
		if (style == -1) {
			button.setBackgroundColor(ExpenseUtils.getThemeColor(activity));
		} else {
			button.setBackgroundResource(style);
		}
		button.setTextColor(0xFFFFFFFF);
	}

	/** Stores a value in the MY_PORTFOLIO_TITLES preferences. */
	public static void savePreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)
				.edit();
		editor.putString(key, value);
		// commit writes before returning, so a read right after it sees the value.
		editor.commit();
	}

	/** True when the user has turned on automatic cloud sync. */
	public static boolean isSyncEnabled(Context context) {
		// False when the key was never stored.
		return context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).getBoolean("AUTO_SYNC", false);
	}

	/** A plain-text e-mail. */
	public static void sendEmail(Activity activity, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	/** An e-mail with the content attached as a file of the given name. */
	public static void sendEmail(Context context, String subject, String message, String content, String fileName) {
		try {
			// Uses the external cache, or the internal cache when external storage is unavailable,
			// and replaces a file of the same name. Any failure is only printed, so no e-mail is
			// offered.
			File file = createFile(cacheDir(context), fileName);
			OutputStream out = new FileOutputStream(file);
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.close();
			sendEmailWithFile(context, subject, message, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendEmailWithFile(Context context, String subject, String message, File file) {
		// The authority must match a FileProvider declared in the manifest whose paths cover the
		// cache folders; otherwise getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		String type = URLConnection.guessContentTypeFromName(file.getName());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type == null ? "application/octet-stream" : type);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the chosen mail app read the attachment through the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, subject);
		// Starting an activity from a non-Activity context, such as a service, needs a new task.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	private static String cacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
	}

	/** The file of that name in the folder, which is made when missing. */
	public static File createFile(String dir, String name) {
		File folder = new File(dir);
		// The result of mkdirs is ignored; if the folder cannot be made, the later write fails
		// instead.
		folder.mkdirs();
		return new File(folder, name);
	}

	public static boolean copyFile(File src, File dst) {
		try {
			// Any exception from opening or copying is printed and reported as false.
			GoogleDriveDownloadList.saveToFile(dst, new FileInputStream(src));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Copies personal_finance.db into the folder as "yyyy-MM-dd.db", the files Restore lists. */
	public static void backupDatabase(Context context, String dir, boolean showResult) {
		// The name holds only the date, so a second backup on the same day uses the same file
		// name.
		File backup = createFile(dir, formatNow("yyyy-MM-dd") + ".db");
		boolean copied = copyFile(context.getDatabasePath(ExpenseDatabase.DATABASE_NAME), backup);
		if (showResult) {
			Toast.makeText(context, copied ? R.string.export_success : R.string.export_fail, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Puts the backup dir/fileName in place of personal_finance.db and restarts the app on the
	 * account. The copy is written beside the database and renamed over it, so handles still open on
	 * the old file keep reading that one; the restored file is then opened once, which adds any table
	 * it lacks.
	 */
	public static void restoreDatabase(Context context, String account, String dir, String fileName) {
		File database = context.getDatabasePath(ExpenseDatabase.DATABASE_NAME);
		// The copy sits in the database folder, so the rename stays within one directory.
		File copy = new File(database.getPath() + ".restore");
		// The rename is tried only when the copy succeeded. A failed rename leaves the .restore
		// file behind and reports failure.
		boolean restored = copyFile(new File(dir, fileName), copy) && copy.renameTo(database);
		if (restored) {
			// Without this, SQLite would read the journal and WAL files of the replaced database
			// against the restored file on the next open.
			new File(database.getPath() + "-journal").delete();
			new File(database.getPath() + "-wal").delete();
			new File(database.getPath() + "-shm").delete();
			ExpenseDatabase db = new ExpenseDatabase(context);
			// Opening runs onOpen, which creates any tables the backup lacks before the app uses
			// the file.
			db.open();
			db.close();
		}
		Toast.makeText(context, restored ? R.string.import_success : R.string.import_fail, Toast.LENGTH_LONG).show();
		if (restored) {
			Intent intent = new Intent(context, ExpenseManager.class);
			intent.putExtra("account", account);
			// Clearing the task drops screens still holding data from the old file, and
			// ExpenseManager starts fresh on the given account.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}
}
