/*
 * Builds an old-format backup database by hand with one row in each table, then imports each table
 * into the live database with BackupImporter and checks the converted values. The checks cover
 * second timestamps scaled to milliseconds, per-account columns moved into settings, renamed
 * preference keys, a one-based month turned zero-based and a note status reset. Each import method
 * takes the database and two null arguments and returns true on success; they run one per table
 * after open.
 */
package app.ui;

import static com.garvador.SharedTestData.query;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupImporterTest {

    @Test
    public void importsAnOldBackupIntoTheLiveTables() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is created in the cache directory, where open("old.db") finds it below.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(context.getCacheDir(), "old.db"), null);
        old.execSQL("create table expense_account (_id integer primary key, name, currency, initial_balance, type,"
                + " description, modified, property, property2, spare1, spare2)");
        // Cash's currency '3' should become the Cash_CURRENCY setting; Car's type 'km' becomes
        // Car_AUTO_ACCOUNT.
        old.execSQL("insert into expense_account values (1, 'Cash', '3', '0', '', 'wallet', 1, '', '', '', '')");
        old.execSQL("insert into expense_account values (2, 'Car', '0', '0', 'km', '', 1, '', '', '', '')");
        old.execSQL("create table expense_report (_id integer primary key, account, amount, category, subcategory,"
                + " payment_method, description, reference_number, property, status, property2, expensed, modified,"
                + " expense_tag, tax, property3, property4, property5)");
        // expensed and modified are stored in seconds here, 1700000000, so the import must scale
        // them.
        old.execSQL("insert into expense_report values (1, 'Cash', '12.50', 'Food', 'Lunch', 'Cash', 'soup', '', '',"
                + " '', '', 1700000000, 1700000000, 'a', '', '', '', '')");
        old.execSQL("create table expense_repeating (_id integer primary key, account, description, amount,"
                + " no_of_payment, category, subcategory, payment_method, frequency, remind_time, paid_cycle, property,"
                + " next_payment_date, first_expensed, modified, status, property2, property3)");
        // The three time columns of this row are in seconds too, and each is checked after the
        // import.
        old.execSQL("insert into expense_repeating values (1, 'Cash', 'Rent', '500', '12', 'Home', 'Rent', 'Cash',"
                + " '1m', '', '2', '', 1700000000, 1690000000, 1690000000, '', 'YES', '')");
        old.execSQL("create table expense_budget (_id integer primary key, account, category, subcategory, frequency,"
                + " amount, description, alert, property, property2, property3, modified)");
        old.execSQL("insert into expense_budget values (1, 'Cash', 'Food', 'All', '3', '300', '', '250', '', '', '',"
                + " 1600000000)");
        old.execSQL("create table expense_note (_id integer primary key, note_title, note_content, note_order,"
                + " note_transaction_id, note_tag, note_reminder, property, status, modified)");
        // The note's status '5' should be imported as 0.
        old.execSQL("insert into expense_note values (1, 'Trip', 'tickets', '1', '', '', '', '', '5', 1500000000)");
        old.execSQL("create table expense_preference (_id integer primary key, name, value, modified)");
        // TAG_LIST should arrive under the key EXPENSE_TAG.
        old.execSQL("insert into expense_preference values (1, 'TAG_LIST', 'a,b', 1)");
        // The month 4 here should be stored as firstMonthOfYear 3, one less.
        old.execSQL("insert into expense_preference values (2, 'FIRST_MONTH_OF_YEAR', '4', 1)");
        // Closed so the importer opens a complete file.
        old.close();

        ExpenseDatabase db = new ExpenseDatabase(context);
        BackupImporter importer = new BackupImporter(context).open("old.db");
        assertTrue(importer.importAccounts(db, null, null));
        assertTrue(importer.importReports(db, null, null));
        assertTrue(importer.importRepeating(db, null, null));
        assertTrue(importer.importBudgets(db, null, null));
        assertTrue(importer.importNotes(db, null, null));
        assertTrue(importer.importPreferences(db, null, null));

        // 1700000000 seconds × 1000 = 1700000000000 milliseconds; the amount stays the same text.
        assertEquals("12.50|1700000000000", query("select amount || '|' || expensed from expense_report"));
        assertEquals("1700000000000|1690000000000|1690000000000", query(
                "select next_payment_date || '|' || first_expensed || '|' || modified from expense_repeating"));
        assertEquals("300|1600000000000", query("select amount || '|' || modified from expense_budget"));
        assertEquals("Trip|0|1500000000000", query("select note_title || '|' || status || '|' || modified from expense_note"));
        // Account names are joined with commas in the order of their rows.
        assertEquals("Cash,Car", setting("MY_ACCOUNT_NAMES"));
        assertEquals("3", setting("Cash_CURRENCY"));
        assertEquals("km", setting("Car_AUTO_ACCOUNT"));
        assertEquals("a,b", setting("EXPENSE_TAG"));
        assertEquals("3", setting("firstMonthOfYear"));
        db.close();
    }
}
