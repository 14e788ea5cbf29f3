/*
 * Writes transactions to delimited text and reads such text back into expense_report. csvText and
 * importCsv share one layout: a Date column first, then CSV_COLUMNS in order. A field is quoted
 * only when it contains the delimiter, a quote or a line break, and readRecord reverses that
 * quoting across physical lines. The delimiter comes from the csv_delimiter setting on both the
 * writing and the reading side, so a file imports correctly only under the setting it was written
 * with.
 */
package com.garvador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The transactions' CSV files: one column layout for every export (DateUtils.exportCsv, the
 * backups through ExpenseAccountActivities.loadTransactions) and for importCsv, which reads them
 * back. Fields are separated by the csv_delimiter setting ("," or ";").
 */
public class ExpenseExport {

	/** The expense_report columns after the Date column, in file order. */
	static final String[] CSV_COLUMNS = { "account", "amount", "category", "subcategory", "payment_method", "description",
			"reference_number", "property", "status", "expense_tag", "tax", "property4", "property2", "property3", "property5" };
	/**
	 * Has one more entry than CSV_COLUMNS because Date comes first; importCsv maps file field i+1
	 * to CSV_COLUMNS[i].
	 */
	static final String[] CSV_HEADER = { "Date", "Account", "Amount", "Category", "Subcategory", "Payment Method",
			"Description", "Reference", "Payee/Payer", "Status", "Tag", "Tax", "Quantity", "Property2", "Property3",
			"Property5" };

	static String delimiter(ExpenseDatabase db) {
		// Any stored value other than ";" gives ",".
		return ";".equals(ExpenseUtils.getSetting(null, db, "csv_delimiter", ",")) ? ";" : ",";
	}

	private static String field(String value, String delimiter) {
		if (value == null)
			return "";
		// Quotes are doubled inside the wrapping quotes. With ",", the value a,"b becomes "a,""b".
		if (value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r"))
			return "\"" + value.replace("\"", "\"\"") + "\"";
		return value;
	}

	/** The CSV text (header line first) of the transactions that the where clause and its args select. */
	public static String csvText(ExpenseDatabase db, String where, String[] args, String orderBy) {
		// Opens the database if it is closed.
		if (!db.isOpen())
			db.open();
		String delimiter = delimiter(db);
		StringBuilder text = new StringBuilder(StringUtils.join(CSV_HEADER, delimiter)).append('\n');
		// where and orderBy are joined into the SQL as written, and args fill its ? placeholders.
		// A null or blank where selects every row.
		Cursor cursor = db.rawQuery("SELECT * FROM expense_report"
				+ (where == null || where.trim().length() == 0 ? "" : " WHERE " + where)
				+ (orderBy == null ? "" : " ORDER BY " + orderBy), args);
		while (cursor.moveToNext()) {
			// Written with ExpenseManager.dateFormat, the same pattern importCsv parses with.
			text.append(DateUtils.formatDate(cursor.getLong(cursor.getColumnIndex("expensed")), ExpenseManager.dateFormat));
			for (String column : CSV_COLUMNS)
				text.append(delimiter).append(field(cursor.getString(cursor.getColumnIndex(column)), delimiter));
			text.append('\n');
		}
		cursor.close();
		return text.toString();
	}

	/** Writes the text to directory/fileName (the directory is made when missing); false on failure. */
	public static boolean writeFile(String directory, String fileName, String text) {
		FileWriter writer = null;
		try {
			// The result of mkdirs is ignored, since a directory that already exists is fine.
			new File(directory).mkdirs();
			writer = new FileWriter(new File(directory, fileName));
			writer.write(text == null ? "" : text);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs after return true, so a failed close only logs and the method still returns
			// true.
			close(writer);
		}
	}

	/** Closes the stream, if any; a failure to close is only logged. */
	static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The fields of one record; quoted fields may hold the delimiter, doubled quotes and line breaks. */
	private static List<String> readRecord(BufferedReader reader, char delimiter) throws Exception {
		// Returns null only at end of input, which ends the import loop.
		String line = reader.readLine();
		if (line == null)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					// Inside quotes, a doubled quote becomes one literal quote: "a""b" reads as
					// a"b.
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						value.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						value.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == delimiter) {
					fields.add(value.toString());
					value.setLength(0);
				} else {
					value.append(c);
				}
			}
			// While a quoted field is still open at the end of a line, the next line is read and
			// joined with '\n'. At end of file the partial field is kept as it is.
			if (!quoted || (line = reader.readLine()) == null)
				break;
			value.append('\n');
		}
		// The last field is added here, so a blank line gives one empty field and "x,y," gives
		// three fields.
		fields.add(value.toString());
		return fields;
	}

	/**
	 * Adds the transactions of a CSV file written by the exports to expense_report (into the given
	 * account when it is not null), and adds accounts that MY_ACCOUNT_NAMES lacks; false when the file
	 * cannot be read or holds no transaction.
	 */
	public static boolean importCsv(Context context, String filePath, String account) {
		ExpenseDatabase db = new ExpenseDatabase(context);
		BufferedReader reader = null;
		int count = 0;
		try {
			db.open();
			// Only the first character is used as the delimiter.
			char delimiter = delimiter(db).charAt(0);
			// The original string is kept so that the setting is rewritten only when accounts were
			// added.
			String accounts = ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", ExpenseManager.accountNames);
			ArrayList<String> accountList = StringUtils.split(accounts);
			reader = new BufferedReader(new FileReader(filePath));
			// All inserts share one transaction, which is ended on both the normal and the failure
			// path.
			db.beginTransaction();
			long now = System.currentTimeMillis();
			List<String> fields;
			while ((fields = readRecord(reader, delimiter)) != null) {
				// Skips the header record and short records; a blank line yields one field and is
				// skipped here.
				if (fields.size() < 3 || "Date".equals(fields.get(0)))
					continue;
				long expensed = DateUtils.parseDate(fields.get(0), ExpenseManager.dateFormat, Locale.US);
				ContentValues values = new ContentValues();
				for (int i = 0; i < CSV_COLUMNS.length; i++)
					values.put(CSV_COLUMNS[i], i + 1 < fields.size() ? fields.get(i + 1) : "");
				if (account != null)
					values.put("account", account);
				// A date of 0 is stored as the import time.
				values.put("expensed", expensed == 0 ? now : expensed);
				values.put("modified", now);
				// Only rows whose insert did not return -1 are counted.
				if (db.insert("expense_report", values) != -1)
					count++;
				// Reads the stored account, which is the override when one was given, so that a
				// new account name gets added to the list.
				String name = values.getAsString("account").trim();
				if (name.length() > 0 && !accountList.contains(name))
					accountList.add(name);
			}
			db.endTransaction();
			// Updates the setting and the in-memory ExpenseManager.accountNames together.
			if (!StringUtils.join(accountList, ",").equals(accounts)) {
				ExpenseUtils.setPreference(context, db, "expense_preference", "MY_ACCOUNT_NAMES", StringUtils.join(accountList, ","));
				ExpenseManager.accountNames = StringUtils.join(accountList, ",");
			}
			ExpenseUtils.setDataChanged(context, count > 0);
		} catch (Exception e) {
			e.printStackTrace();
			// Ends the transaction on the failure path; the finally block still closes the reader
			// and the database.
			db.endTransaction();
			return false;
		} finally {
			close(reader);
			db.close();
		}
		// True only when at least one row was inserted.
		return count > 0;
	}

	/** The names of the files in the directory that end with the extension; null when it cannot be listed. */
	public static String[] listFilesWithExtension(String directory, final String extension) {
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = new File(directory).listFiles();
		if (files == null)
			return null;
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			// The match ignores case on both sides, so "BACKUP.CSV" matches ".csv". Directories
			// are left out.
			if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US)))
				names.add(file.getName());
		}
		return names.toArray(new String[names.size()]);
	}
}
