/*
 * Wraps one writable SQLite connection to the finance database and lays out its seven tables.
 * Every public operation goes through db(), which opens the connection on first use and again
 * after close, so callers never need to call open first. Schema creation can run any number of
 * times: the create statements run on first creation, on every writable open and on a version
 * change, which is how missing tables get added to older or restored files. The row-building
 * methods only fill ContentValues with the column names the create statements use, and callers
 * pass them to insert or update with the matching table name.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, personal_finance.db. Amounts are stored as text and dates
 * (expensed, modified, next_payment_date, first_expensed) as milliseconds.
 */
public class ExpenseDatabase {

	public static final String DATABASE_NAME = "personal_finance.db";
	/**
	 * Raising this number makes the helper call onUpgrade, which only re-runs the create
	 * statements: missing tables are added, but a table that already exists keeps its old columns.
	 */
	static final int DATABASE_VERSION = 1;

	private final Context context;
	/**
	 * helper and db are set together by open and cleared together by close; a null db means
	 * closed.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * Every statement uses "if not exists", which is what lets onOpen and onUpgrade run the whole
	 * list again on a database that already has some or all of these tables.
	 */
	private static final String[] CREATE_TABLES = {
			"create table if not exists expense_report (_id integer primary key autoincrement, account text, "
					+ "amount text, category text, subcategory text, payment_method text, description text, "
					+ "reference_number text, property text, status text, property2 text, expense_tag text, "
					+ "tax text, property3 text, property4 text, property5 text, expensed integer, modified integer)",
			"create table if not exists expense_repeating (_id integer primary key autoincrement, account text, "
					+ "description text, amount text, no_of_payment text, category text, subcategory text, "
					+ "payment_method text, frequency text, remind_time text, paid_cycle text, "
					+ "next_payment_date integer, first_expensed integer, modified integer, property text, "
					+ "status text, property2 text, property3 text)",
			"create table if not exists expense_budget (_id integer primary key autoincrement, account text, "
					+ "category text, subcategory text, frequency text, amount text, description text, alert text, "
					+ "property text, property2 text, property3 text, modified integer)",
			"create table if not exists expense_category (_id integer primary key autoincrement, category text, "
					+ "subcategory text)",
			"create table if not exists expense_preference (_id integer primary key autoincrement, name text, "
					+ "value text, modified integer)",
			"create table if not exists expense_note (_id integer primary key autoincrement, note_title text, "
					+ "note_content text, note_order text, note_transaction_id text, note_tag text, "
					+ "note_reminder text, status text, property text, modified integer)",
			"create table if not exists expense_payee_payer (_id integer primary key autoincrement, "
					+ "payee_payer text, account text, amount text, category text, subcategory text, "
					+ "payment_method text, description text, reference_number text, status text, address text, "
					+ "property text, modified integer)" };

	/**
	 * SQLiteOpenHelper calls onCreate on a new file, onUpgrade when the stored version is lower,
	 * and onOpen after either, on every open.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_TABLES)
				db.execSQL(sql);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// A restored or imported file may lack tables that this version uses.
			if (!db.isReadOnly())
				onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public ExpenseDatabase(Context context) {
		this.context = context;
	}

	/** Opens the database for writing; calling it again while open does nothing. */
	public ExpenseDatabase open() {
		if (isOpen())
			return this;
		// A fresh helper each time, because close drops the old one.
		helper = new DatabaseHelper(context);
		// getWritableDatabase is where the helper creates or upgrades the file and calls onOpen,
		// so all tables exist once this returns; it throws if the file cannot be opened for
		// writing.
		db = helper.getWritableDatabase();
		return this;
	}

	public boolean isOpen() {
		// The handle can also be closed underneath this object, so its own state is checked, not
		// just the field.
		return db != null && db.isOpen();
	}

	public void close() {
		if (helper != null)
			helper.close();
		// Clearing the fields makes isOpen false, so the next db() call opens a new connection.
		helper = null;
		db = null;
	}

	/**
	 * Entry point for every query and write below: after close, the next call reopens the file
	 * without the caller asking.
	 */
	private SQLiteDatabase db() {
		open();
		return db;
	}

	public void beginTransaction() {
		db().beginTransaction();
	}

	public boolean isTransactionActive() {
		// isOpen is checked first because db is null once closed, and an unopened database has no
		// transaction.
		return isOpen() && db.inTransaction();
	}

	/** Ends the current transaction and commits what it wrote. */
	public void endTransaction() {
		if (!isTransactionActive())
			return;
		// Always marks the transaction successful before ending it, so everything written since
		// beginTransaction is committed; nothing here rolls back. With no active transaction, or
		// after close, the call does nothing.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row.
		return db().insert(table, null, values);
	}

	public boolean update(String table, long rowId, ContentValues values) {
		// The id is bound as an argument; the result is true when at least one row changed, and
		// false for an unknown id.
		return db().update(table, values, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/** Sets one column to a value on the rows that the where clause selects. */
	public boolean updateColumn(String table, String where, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The where text is used as raw SQL with no bound arguments, so any value inside it must
		// appear as a quoted literal. A null where updates every row of the table. Example:
		// updateColumn("expense_report", "account='Cash'", "status", "Cleared") sets status on
		// every Cash row.
		return db().update(table, values, where, null) > 0;
	}

	public boolean delete(String table, long rowId) {
		return db().delete(table, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/** Deletes the rows whose column equals the value. */
	public boolean delete(String table, String column, String value) {
		// The column name is joined into the SQL as given, while the value is bound; every
		// matching row is removed, and true means at least one was.
		return db().delete(table, column + "=?", new String[] { value }) > 0;
	}

	/** Runs one SQL statement; false when it fails. */
	public boolean execSQL(String sql) {
		// Any failure, such as a syntax error or a missing table, is swallowed, so callers learn
		// only that the statement failed, not why.
		try {
			db().execSQL(sql);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Cursor rawQuery(String sql, String[] args) {
		return db().rawQuery(sql, args);
	}

	/** The transactions (expense_report) that the where clause selects. */
	public Cursor queryExpenses(String where, String orderBy) {
		// A null column list returns every column, a null where returns every row, and a null
		// orderBy leaves the order to SQLite.
		return db().query("expense_report", null, where, null, null, null, orderBy);
	}

	/** The budgets and savings goals (expense_budget) that the where clause selects. */
	public Cursor queryBudgets(String where, String orderBy) {
		return db().query("expense_budget", null, where, null, null, null, orderBy);
	}

	/**
	 * Builds an expense_report row without writing it. Keys match the columns of the create
	 * statement, expensed and modified are epoch milliseconds, and a null String is stored as SQL
	 * NULL.
	 */
	public ContentValues createExpenseValues(String account, String amount, String category, String subcategory,
			String paymentMethod, String description, String referenceNumber, String property, String status,
			String property2, String expenseTag, String tax, String property3, String property4, String property5,
			long expensed, long modified) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("amount", amount);
		values.put("category", category);
		values.put("subcategory", subcategory);
		values.put("payment_method", paymentMethod);
		values.put("description", description);
		values.put("reference_number", referenceNumber);
		values.put("property", property);
		values.put("status", status);
		values.put("property2", property2);
		values.put("expense_tag", expenseTag);
		values.put("tax", tax);
		values.put("property3", property3);
		values.put("property4", property4);
		values.put("property5", property5);
		values.put("expensed", expensed);
		values.put("modified", modified);
		return values;
	}

	/**
	 * The same for expense_repeating. frequency holds one of the ExpenseConstants.FREQUENCY_VALUES
	 * codes, and next_payment_date, first_expensed and modified are milliseconds.
	 */
	public ContentValues createRepeatingValues(String account, String description, String amount,
			String numberOfPayment, String category, String subcategory, String paymentMethod, String frequency,
			String remindTime, String paidCycle, long nextPaymentDate, long firstExpensed, long modified,
			String property, String status, String property2, String property3) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("description", description);
		values.put("amount", amount);
		values.put("no_of_payment", numberOfPayment);
		values.put("category", category);
		values.put("subcategory", subcategory);
		values.put("payment_method", paymentMethod);
		values.put("frequency", frequency);
		values.put("remind_time", remindTime);
		values.put("paid_cycle", paidCycle);
		values.put("next_payment_date", nextPaymentDate);
		values.put("first_expensed", firstExpensed);
		values.put("modified", modified);
		values.put("property", property);
		values.put("status", status);
		values.put("property2", property2);
		values.put("property3", property3);
		return values;
	}

	/**
	 * The same for expense_budget. The values are only collected here, so the caller chooses
	 * between insert and update by row id.
	 */
	public ContentValues budgetValues(String account, String category, String subcategory, String frequency,
			String amount, String description, String alert, String property, String property2, String property3,
			long modified) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("category", category);
		values.put("subcategory", subcategory);
		values.put("frequency", frequency);
		values.put("amount", amount);
		values.put("description", description);
		values.put("alert", alert);
		values.put("property", property);
		values.put("property2", property2);
		values.put("property3", property3);
		values.put("modified", modified);
		return values;
	}

	/**
	 * The same for expense_note; order and transactionId are stored as text, not as numbers.
	 */
	public ContentValues createNoteValues(String title, String content, String order, String transactionId,
			String tag, String reminder, String status, String property, long modified) {
		ContentValues values = new ContentValues();
		values.put("note_title", title);
		values.put("note_content", content);
		values.put("note_order", order);
		values.put("note_transaction_id", transactionId);
		values.put("note_tag", tag);
		values.put("note_reminder", reminder);
		values.put("status", status);
		values.put("property", property);
		values.put("modified", modified);
		return values;
	}

	public ContentValues createCategoryValues(String category, String subcategory) {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("subcategory", subcategory);
		return values;
	}

	/**
	 * The same for expense_payee_payer; amount stays text, like every amount column.
	 */
	public ContentValues payeeValues(String payeePayer, String account, String amount, String category,
			String subcategory, String paymentMethod, String description, String referenceNumber, String status,
			String address, String property, long modified) {
		ContentValues values = new ContentValues();
		values.put("payee_payer", payeePayer);
		values.put("account", account);
		values.put("amount", amount);
		values.put("category", category);
		values.put("subcategory", subcategory);
		values.put("payment_method", paymentMethod);
		values.put("description", description);
		values.put("reference_number", referenceNumber);
		values.put("status", status);
		values.put("address", address);
		values.put("property", property);
		values.put("modified", modified);
		return values;
	}
}
