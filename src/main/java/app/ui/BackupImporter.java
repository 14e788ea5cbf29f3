/*
 * Copies data from a backup SQLite file into the app's ExpenseDatabase. The backup file is found
 * in the context's cache directory. open must run first, because it sets the shared database field
 * that every import method queries. Each import method reads one backup table row by row. Some
 * methods rebuild rows with an ExpenseDatabase value builder and insert them. Others turn fields
 * into preferences through ExpenseUtils.setPreference. Every import method returns false when its
 * query yields no cursor or no rows, and true once it has walked every row.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvador.DateSettings;
import com.garvador.ExpenseUtils;

import java.util.HashMap;

/**
 * Holds the backup connection between open and the import calls, so one instance serves a single
 * backup file at a time.
 */
public class BackupImporter {
    /**
     * Used both to locate the cache directory in open and as the context passed to every
     * ExpenseUtils.setPreference call.
     */
    private final Context context;
    private DatabaseHelper helper;
    /**
     * Backup database opened by open; all import methods query it, so calling any of them before
     * open leaves this field null.
     */
    private SQLiteDatabase database;

    public BackupImporter(Context context) {
        this.context = context;
    }

    /**
     * Turns each backup account row into preferences rather than table rows: a description, a
     * currency id and, for some types, a mileage unit per account name. After the loop it writes
     * the comma-joined list of all names as MY_ACCOUNT_NAMES.
     */
    public boolean importAccounts(ExpenseDatabase db, String where, String orderBy) {
        // Opens the target database only if needed, so the preference writes below have a live
        // connection.
        if (!db.isOpen()) {
            db.open();
        }
        // The first argument true makes this a DISTINCT query, so identical rows in the backup are
        // read once.
        Cursor cursor = database.query(true, "expense_account", new String[]{"_id", "name", "currency", "initial_balance", "type", "description", "modified", "property", "property2", "spare1", "spare2"}, where, null, null, null, orderBy, null);
        // An empty backup table returns false before any preference is written, leaving existing
        // account settings untouched.
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("name");
        int currencyIndex = cursor.getColumnIndex("currency");
        int initialBalanceIndex = cursor.getColumnIndex("initial_balance");
        int typeIndex = cursor.getColumnIndex("type");
        int descriptionIndex = cursor.getColumnIndex("description");
        int modifiedIndex = cursor.getColumnIndex("modified");
        int property1Index = cursor.getColumnIndex("property");
        int property2Index = cursor.getColumnIndex("property2");
        cursor.getColumnIndex("spare1");
        cursor.getColumnIndex("spare2");
        // Accumulates the comma-separated account list in cursor order; it is written once after
        // the loop, not per row.
        String accountNames = "";
        do {
            cursor.getLong(idIndex);
            String name = StringUtils.nullToEmpty(cursor.getString(nameIndex));
            String currency = StringUtils.nullToEmpty(cursor.getString(currencyIndex));
            String type = StringUtils.nullToEmpty(cursor.getString(typeIndex));
            StringUtils.nullToEmpty(cursor.getString(initialBalanceIndex));
            cursor.getLong(modifiedIndex);
            String description = StringUtils.nullToEmpty(cursor.getString(descriptionIndex));
            StringUtils.nullToEmpty(cursor.getString(property1Index));
            StringUtils.nullToEmpty(cursor.getString(property2Index));
            // The separator is added only after the list is non-empty, so names Cash then Bank
            // give "Cash,Bank". An empty first name leaves the list empty, so the next name
            // replaces it without a leading comma.
            if ("".equals(accountNames)) {
                accountNames = name;
            } else {
                accountNames += "," + name;
            }
            // The currency column is stored as text and parsed here, then written back as its
            // decimal string, e.g. "840" becomes 840 and then "840".
            int currencyId = StringUtils.parseInt(currency);
            // Preference keys are built by appending a suffix to the account name, so two rows
            // with the same name overwrite each other's settings.
            ExpenseUtils.setPreference(this.context, db, "expense_preference", name + "_DESCRIPTION", description);
            ExpenseUtils.setPreference(this.context, db, "expense_preference", name + "_CURRENCY", currencyId + "");
            if (type != null) {
                String miOrKm = "mi";
                // Only types containing "mi" or "km" get an auto-account unit. "km" wins when both
                // appear, so "mi/km" stores km. "mileage" stores mi, and a type with neither
                // stores nothing.
                if (type.indexOf("mi") != -1 || type.indexOf("km") != -1) {
                    if (type.indexOf("km") != -1) {
                        miOrKm = "km";
                    }
                    ExpenseUtils.setPreference(this.context, db, "expense_preference", name + "_AUTO_ACCOUNT", miOrKm);
                }
            }
        } while (cursor.moveToNext());
        ExpenseUtils.setPreference(this.context, db, "expense_preference", "MY_ACCOUNT_NAMES", accountNames);
        return true;
    }

    /**
     * Copies budget rows into expense_budget by rebuilding each row with db.budgetValues and
     * inserting it.
     */
    public boolean importBudgets(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // DISTINCT query over the backup budget table, filtered and ordered by the caller's where
        // and orderBy strings.
        Cursor cursor = database.query(true, "expense_budget", new String[]{"_id", "account", "category", "subcategory", "frequency", "amount", "description", "alert", "property", "property2", "property3", "modified"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int accountIndex = cursor.getColumnIndex("account");
        int amountIndex = cursor.getColumnIndex("amount");
        int categoryIndex = cursor.getColumnIndex("category");
        int subcategoryIndex = cursor.getColumnIndex("subcategory");
        int alertIndex = cursor.getColumnIndex("alert");
        int descriptionIndex = cursor.getColumnIndex("description");
        int frequencyIndex = cursor.getColumnIndex("frequency");
        int property1Index = cursor.getColumnIndex("property");
        int property2Index = cursor.getColumnIndex("property2");
        int property3Index = cursor.getColumnIndex("property3");
        int modifiedIndex = cursor.getColumnIndex("modified");
        // Unlike the account and report imports, the text columns here go to budgetValues exactly
        // as the cursor returns them.
        do {
            cursor.getLong(idIndex);
            String account = cursor.getString(accountIndex);
            String amount = cursor.getString(amountIndex);
            String category = cursor.getString(categoryIndex);
            String subcategory = cursor.getString(subcategoryIndex);
            String alert = cursor.getString(alertIndex);
            String description = cursor.getString(descriptionIndex);
            String frequency = cursor.getString(frequencyIndex);
            String property1 = cursor.getString(property1Index);
            String property2 = cursor.getString(property2Index);
            String property3 = cursor.getString(property3Index);
            // The modified value is scaled by 1000 when passed on, so a stored 5 arrives as 5000.
            long modified = cursor.getLong(modifiedIndex);
            ContentValues values = db.budgetValues(account, category, subcategory, frequency, amount, description, alert, property1, property2, property3, modified * 1000);
            // Each row is inserted as a new record. The backup _id is read but not passed on, so
            // ids in the target come from the insert.
            db.insert("expense_budget", values);
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Expands each backup category row into one target row per comma-separated subcategory.
     */
    public boolean importCategories(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // Only the category and subcategory columns are read; DISTINCT removes identical pairs
        // before expansion.
        Cursor cursor = database.query(true, "expense_category", new String[]{"category", "subcategory"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int categoryIndex = cursor.getColumnIndex("category");
        int subcategoriesIndex = cursor.getColumnIndex("subcategory");
        do {
            String category = StringUtils.nullToEmpty(cursor.getString(categoryIndex));
            String subcategories = StringUtils.nullToEmpty(cursor.getString(subcategoriesIndex));
            // String.split drops trailing empty pieces, so "Food,Drink," yields two rows.
            // "Food,,Drink" yields three, one with an empty subcategory. An empty string yields
            // one row with an empty subcategory.
            String[] subcategoriesArray = subcategories.split(",");
            for (int i = 0; i < subcategoriesArray.length; i++) {
                ContentValues values = db.createCategoryValues(category, subcategoriesArray[i]);
                db.insert("expense_category", values);
            }
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Copies transaction rows from expense_report, passing each column through
     * StringUtils.nullToEmpty and building the insert with createExpenseValues.
     */
    public boolean importReports(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // Eighteen columns are requested; every one of them is looked up by name below, so the
        // column names here must match those lookups.
        Cursor cursor = database.query(true, "expense_report", new String[]{"_id", "account", "amount", "category", "subcategory", "payment_method", "description", "reference_number", "property", "status", "property2", "expensed", "modified", "expense_tag", "tax", "property3", "property4", "property5"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int accountIndex = cursor.getColumnIndex("account");
        int amountIndex = cursor.getColumnIndex("amount");
        int categoryIndex = cursor.getColumnIndex("category");
        int subcategoryIndex = cursor.getColumnIndex("subcategory");
        int expensedIndex = cursor.getColumnIndex("expensed");
        int descriptionIndex = cursor.getColumnIndex("description");
        int paymentMethodIndex = cursor.getColumnIndex("payment_method");
        int referenceNumberIndex = cursor.getColumnIndex("reference_number");
        int property1Index = cursor.getColumnIndex("property");
        int statusIndex = cursor.getColumnIndex("status");
        int property2Index = cursor.getColumnIndex("property2");
        int expenseTagIndex = cursor.getColumnIndex("expense_tag");
        int taxIndex = cursor.getColumnIndex("tax");
        int property3Index = cursor.getColumnIndex("property3");
        int property4Index = cursor.getColumnIndex("property4");
        int property5Index = cursor.getColumnIndex("property5");
        do {
            new HashMap<>();
            cursor.getLong(idIndex);
            String account = StringUtils.nullToEmpty(cursor.getString(accountIndex));
            String amount = StringUtils.nullToEmpty(cursor.getString(amountIndex));
            String category = StringUtils.nullToEmpty(cursor.getString(categoryIndex));
            // The expensed value is read as a long and later scaled by 1000, so 7 becomes 7000 in
            // the inserted row.
            long expensed = cursor.getLong(expensedIndex);
            String description = StringUtils.nullToEmpty(cursor.getString(descriptionIndex));
            String subcategory = StringUtils.nullToEmpty(cursor.getString(subcategoryIndex));
            String paymentMethod = StringUtils.nullToEmpty(cursor.getString(paymentMethodIndex));
            String referenceNumber = StringUtils.nullToEmpty(cursor.getString(referenceNumberIndex));
            String property1 = StringUtils.nullToEmpty(cursor.getString(property1Index));
            String status = StringUtils.nullToEmpty(cursor.getString(statusIndex));
            String property2 = StringUtils.nullToEmpty(cursor.getString(property2Index));
            String expenseTag = StringUtils.nullToEmpty(cursor.getString(expenseTagIndex));
            String tax = StringUtils.nullToEmpty(cursor.getString(taxIndex));
            String property3 = StringUtils.nullToEmpty(cursor.getString(property3Index));
            String property4 = StringUtils.nullToEmpty(cursor.getString(property4Index));
            String property5 = StringUtils.nullToEmpty(cursor.getString(property5Index));
            // The inserted modified value is the current system time, not the backup's modified
            // column, so every imported report carries the import moment.
            Long modified = Long.valueOf(System.currentTimeMillis());
            ContentValues values = db.createExpenseValues(account, amount, category, subcategory, paymentMethod, description, referenceNumber, property1, status, property2, expenseTag, tax, property3, property4, property5, 1000 * expensed, modified);
            // Rows are appended; running the import twice inserts each transaction twice.
            db.insert("expense_report", values);
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Maps selected backup preference names onto the target's preference keys; names not matched
     * by any branch are skipped. This method does not call db.open itself, so the target must
     * already be usable when it runs.
     */
    public boolean importPreferences(ExpenseDatabase db, String where, String orderBy) {
        Cursor cursor = database.query(true, "expense_preference", new String[]{"_id", "name", "value", "modified"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("name");
        int valueIndex = cursor.getColumnIndex("value");
        int modifiedIndex = cursor.getColumnIndex("modified");
        do {
            cursor.getLong(idIndex);
            String name = StringUtils.nullToEmpty(cursor.getString(nameIndex));
            String value = StringUtils.nullToEmpty(cursor.getString(valueIndex));
            cursor.getLong(modifiedIndex);
            // The branches are independent ifs, not else-ifs, so each row is tested against every
            // name. A row matches at most one distinct name.
            if ("ACCOUNT_ORDER".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "MY_ACCOUNT_NAMES", value);
            }
            if ("HIDDEN_ACCOUNT_ORDER".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "HIDDEN_ACCOUNT_NAMES", value);
            }
            if ("HIDDEN_ACCOUNT_ORDER".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "HIDDEN_ACCOUNT_NAMES", value);
            }
            if ("PAYEE_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "PAYEE_LIST", value);
            }
            if ("PAYER_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "PAYER_LIST", value);
            }
            if ("INCOME_CATEGORY_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "INCOME_CATEGORY_LIST", value);
            }
            // Several keys are renamed on the way in: PAYMENT_METHOD_LIST to PAYMENT_METHOD_KEY,
            // STATUS_LIST to TRANSACTION_STATUS_KEY and TAG_LIST to EXPENSE_TAG.
            if ("PAYMENT_METHOD_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "PAYMENT_METHOD_KEY", value);
            }
            if ("STATUS_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "TRANSACTION_STATUS_KEY", value);
            }
            if ("TAG_LIST".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "EXPENSE_TAG", value);
            }
            // The stored value is an index into DateSettings.dateFormats, and the saved preference
            // is that entry's first ten characters after trimming. The index must lie inside the
            // array, and the trimmed entry must be at least ten characters long, or substring
            // throws StringIndexOutOfBoundsException.
            if ("DATE_FORMAT".equals(name)) {
                int index = StringUtils.parseInt(value);
                String dateFormat = DateSettings.dateFormats[index].trim().substring(0, 10);
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "DATE_FORMAT", dateFormat);
            }
            // Shifts the month index down by one but never below zero: "1" becomes 0, "12" becomes
            // 11 and "0" stays 0.
            if ("FIRST_MONTH_OF_YEAR".equals(name)) {
                int index = StringUtils.parseInt(value);
                if (index > 0) {
                    index--;
                }
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "firstMonthOfYear", index + "");
            }
            // First day of week and first day of month are copied as the raw text value under
            // lower-camel-case keys.
            if ("FIRST_DAY_OF_WEEK".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "firstDayOfWeek", value);
            }
            if ("FIRST_DAY_OF_MONTH".equals(name)) {
                ExpenseUtils.setPreference(this.context, db, "expense_preference", "firstDayOfMonth", value);
            }
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Copies notes into expense_note via createNoteValues, passing every text column through
     * StringUtils.nullToEmpty.
     */
    public boolean importNotes(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // DISTINCT query over the backup notes; the column list includes status, which is read
        // below but not passed to createNoteValues.
        Cursor cursor = database.query(true, "expense_note", new String[]{"_id", "note_title", "note_content", "note_order", "note_transaction_id", "note_tag", "note_reminder", "property", "status", "modified"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("note_title");
        int contentIndex = cursor.getColumnIndex("note_content");
        int tagIndex = cursor.getColumnIndex("note_tag");
        int orderIndex = cursor.getColumnIndex("note_order");
        int reminderIndex = cursor.getColumnIndex("note_reminder");
        int transactionIdIndex = cursor.getColumnIndex("note_transaction_id");
        int propertyIndex = cursor.getColumnIndex("property");
        int statusIndex = cursor.getColumnIndex("status");
        int modifiedIndex = cursor.getColumnIndex("modified");
        do {
            cursor.getLong(idIndex);
            String title = StringUtils.nullToEmpty(cursor.getString(titleIndex));
            String content = StringUtils.nullToEmpty(cursor.getString(contentIndex));
            String tag = StringUtils.nullToEmpty(cursor.getString(tagIndex));
            String transactionId = StringUtils.nullToEmpty(cursor.getString(transactionIdIndex));
            String order = StringUtils.nullToEmpty(cursor.getString(orderIndex));
            String reminder = StringUtils.nullToEmpty(cursor.getString(reminderIndex));
            String property = StringUtils.nullToEmpty(cursor.getString(propertyIndex));
            StringUtils.nullToEmpty(cursor.getString(statusIndex));
            // The modified value is scaled by 1000 when building the row, so 3 becomes 3000.
            long modified = cursor.getLong(modifiedIndex);
            // The seventh argument is always the literal "0" rather than a value read from the
            // backup row.
            ContentValues values = db.createNoteValues(title, content, order, transactionId, tag, reminder, "0", property, modified * 1000);
            db.insert("expense_note", values);
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Copies saved payee and payer entries into expense_payee_payer using db.payeeValues.
     */
    public boolean importPayees(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // DISTINCT query; the payee_payer column is listed among the others but is passed first to
        // payeeValues below.
        Cursor cursor = database.query(true, "expense_payee_payer", new String[]{"_id", "account", "category", "subcategory", "payment_method", "amount", "description", "reference_number", "payee_payer", "address", "property", "status", "modified"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int accountIndex = cursor.getColumnIndex("account");
        int amountIndex = cursor.getColumnIndex("amount");
        int categoryIndex = cursor.getColumnIndex("category");
        int subcategoryIndex = cursor.getColumnIndex("subcategory");
        int paymentMethodIndex = cursor.getColumnIndex("payment_method");
        int descriptionIndex = cursor.getColumnIndex("description");
        int referenceNumberIndex = cursor.getColumnIndex("reference_number");
        int propertyIndex = cursor.getColumnIndex("property");
        int statusIndex = cursor.getColumnIndex("status");
        int addressIndex = cursor.getColumnIndex("address");
        int payeePayerIndex = cursor.getColumnIndex("payee_payer");
        int modifiedIndex = cursor.getColumnIndex("modified");
        do {
            cursor.getLong(idIndex);
            // Columns are passed as read, without StringUtils.nullToEmpty, so NULL values reach
            // payeeValues unchanged.
            String account = cursor.getString(accountIndex);
            String amount = cursor.getString(amountIndex);
            String category = cursor.getString(categoryIndex);
            String subcategory = cursor.getString(subcategoryIndex);
            String paymentMethod = cursor.getString(paymentMethodIndex);
            String description = cursor.getString(descriptionIndex);
            String referenceNumber = cursor.getString(referenceNumberIndex);
            String property = cursor.getString(propertyIndex);
            String status = cursor.getString(statusIndex);
            String address = cursor.getString(addressIndex);
            String payeePayer = cursor.getString(payeePayerIndex);
            // The modified value is scaled by 1000 when passed on.
            long modified = cursor.getLong(modifiedIndex);
            // The argument order differs from the query's column order: payeePayer leads, and
            // status precedes address and property. Keep this order in step with payeeValues'
            // parameters.
            ContentValues values = db.payeeValues(payeePayer, account, amount, category, subcategory, paymentMethod, description, referenceNumber, status, address, property, modified * 1000);
            db.insert("expense_payee_payer", values);
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Copies recurring-payment rows into expense_repeating using createRepeatingValues.
     */
    public boolean importRepeating(ExpenseDatabase db, String where, String orderBy) {
        if (!db.isOpen()) {
            db.open();
        }
        // DISTINCT query over the backup's recurring table with eighteen named columns.
        Cursor cursor = database.query(true, "expense_repeating", new String[]{"_id", "account", "description", "amount", "no_of_payment", "category", "subcategory", "payment_method", "frequency", "remind_time", "paid_cycle", "property", "next_payment_date", "first_expensed", "modified", "status", "property2", "property3"}, where, null, null, null, orderBy, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int accountIndex = cursor.getColumnIndex("account");
        int amountIndex = cursor.getColumnIndex("amount");
        int categoryIndex = cursor.getColumnIndex("category");
        int subcategoryIndex = cursor.getColumnIndex("subcategory");
        int paymentMethodIndex = cursor.getColumnIndex("payment_method");
        int descriptionIndex = cursor.getColumnIndex("description");
        int frequencyIndex = cursor.getColumnIndex("frequency");
        int noOfPaymentIndex = cursor.getColumnIndex("no_of_payment");
        int paidCycleIndex = cursor.getColumnIndex("paid_cycle");
        int property1Index = cursor.getColumnIndex("property");
        int nextPaymentDateIndex = cursor.getColumnIndex("next_payment_date");
        int firstExpensedIndex = cursor.getColumnIndex("first_expensed");
        int statusIndex = cursor.getColumnIndex("status");
        int property2Index = cursor.getColumnIndex("property2");
        int property3Index = cursor.getColumnIndex("property3");
        int remindTimeIndex = cursor.getColumnIndex("remind_time");
        int modifiedIndex = cursor.getColumnIndex("modified");
        // Text columns are passed as the cursor returns them, and three timestamps are read as
        // longs.
        do {
            cursor.getLong(idIndex);
            String account = cursor.getString(accountIndex);
            String amount = cursor.getString(amountIndex);
            String category = cursor.getString(categoryIndex);
            String subcategory = cursor.getString(subcategoryIndex);
            String paymentMethod = cursor.getString(paymentMethodIndex);
            String description = cursor.getString(descriptionIndex);
            String frequency = cursor.getString(frequencyIndex);
            String noOfPayment = cursor.getString(noOfPaymentIndex);
            String paidCycle = cursor.getString(paidCycleIndex);
            String property1 = cursor.getString(property1Index);
            long firstExpensed = cursor.getLong(firstExpensedIndex);
            long nextPaymentDate = cursor.getLong(nextPaymentDateIndex);
            String remindTime = cursor.getString(remindTimeIndex);
            String status = cursor.getString(statusIndex);
            String property2 = cursor.getString(property2Index);
            String property3 = cursor.getString(property3Index);
            long modified = cursor.getLong(modifiedIndex);
            // nextPaymentDate, firstExpensed and modified are each scaled by 1000; for example, a
            // next payment value of 2 becomes 2000. Argument order follows createRepeatingValues,
            // not the query's column order.
            ContentValues values = db.createRepeatingValues(account, description, amount, noOfPayment, category, subcategory, paymentMethod, frequency, remindTime, paidCycle, nextPaymentDate * 1000, firstExpensed * 1000, modified * 1000, property1, status, property2, property3);
            db.insert("expense_repeating", values);
        } while (cursor.moveToNext());
        return true;
    }

    /**
     * Opens the named backup file from the app cache directory and returns this, so calls can
     * chain as open(name).importAccounts(...). It must be called before any import method.
     */
    public BackupImporter open(String fileName) {
        // The file name is appended after a slash to the cache path, so "backup.db" resolves
        // inside getCacheDir().
        String databasePath = this.context.getCacheDir().getAbsolutePath() + "/" + fileName;
        this.helper = new DatabaseHelper(this.context);
        // Flag value 1 is SQLiteDatabase.OPEN_READONLY, so the backup is only read and the imports
        // cannot alter it. openDatabase throws if the file cannot be opened.
        this.database = SQLiteDatabase.openDatabase(databasePath, null, 1);
        return this;
    }

    /**
     * Helper bound to "personal_finance.db" at version 1. Its create and upgrade callbacks are
     * empty, so it defines no tables and performs no schema changes.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "personal_finance.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
