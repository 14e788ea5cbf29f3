/*
 * Static helpers used by the test classes. The database helpers open a new ExpenseDatabase on
 * every call and close it before returning, so no connection stays open between test steps. Other
 * helpers read and write settings, put ExpenseManager's static fields back to their start values,
 * clear FileProvider's cached roots, and wrap common Robolectric steps on activities and the main
 * looper. Media is a ContentProvider that records inserts and answers queries and file opens with
 * fixed data.
 */
package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ExpenseDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Test plumbing of every area: rows in and out of the app's database, settings, ExpenseManager's statics, screens. */
public final class SharedTestData {

    public static ExpenseDatabase db() {
        // Each call returns a newly opened connection, which the caller must close.
        return new ExpenseDatabase(RuntimeEnvironment.getApplication()).open();
    }

    /** Stores a transaction paid in Cash, status Cleared; returns its row id. */
    public static long expense(String account, String amount, String category, String subcategory, String payee,
            String description, long when) {
        ExpenseDatabase db = db();
        // The payment method "Cash" and the status "Cleared" are fixed here, and both time fields
        // of the transaction get when.
        long id = db.insert("expense_report", db.createExpenseValues(account, amount, category, subcategory, "Cash", description,
                "", payee, "Cleared", "", "", "", "", "", "", when, when));
        db.close();
        return id;
    }

    public static void setting(String key, String value) {
        ExpenseDatabase db = db();
        // The value goes into the "expense_preference" table through the app's own ExpenseUtils,
        // so screens read it just as they read a user's choice.
        ExpenseUtils.setPreference(RuntimeEnvironment.getApplication(), db, "expense_preference", key, value);
        db.close();
    }

    /** The stored setting, null when absent. */
    public static String setting(String key) {
        ExpenseDatabase db = db();
        String value = ExpenseUtils.getSetting(RuntimeEnvironment.getApplication(), db, key, null);
        db.close();
        return value;
    }

    public static void execSQL(String sql) {
        ExpenseDatabase db = db();
        db.execSQL(sql);
        db.close();
    }

    /** Number of rows the query gives. */
    public static int count(String sql, String... args) {
        ExpenseDatabase db = db();
        // args are bound to the ? placeholders in sql, in order.
        Cursor cursor = db.rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** How many transactions a where clause (a drill-down's "whereClause") selects. */
    public static int expenses(String where) {
        // where is placed after the where keyword, so it must be a whole condition, like the ones
        // a drill-down builds.
        return count("select * from expense_report where " + where);
    }

    /** The rows the query returns, each column by name. */
    public static List<Map<String, String>> rows(String sql) {
        ExpenseDatabase db = db();
        Cursor cursor = db.rawQuery(sql, null);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Every column is read with getString, so numbers come back as text, for example "600" for
        // an amount.
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.put(cursor.getColumnName(i), cursor.getString(i));
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The rows the query returns: columns joined by ",", rows by ";". */
    public static String query(String sql) {
        ExpenseDatabase db = db();
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // ";" only goes between rows, so a query with no rows gives "".
            rows.append(rows.length() > 0 ? ";" : "");
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(i > 0 ? "," : "").append(cursor.getString(i));
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    /** The screens reload ExpenseManager's statics; give other test classes their initial values. */
    public static void restoreManager() {
        // Screens started in one test load these statics; resetting them keeps values a screen
        // loaded from reaching tests that read the fields directly.
        ExpenseManager.accountNames = "Personal Expense";
        ExpenseManager.accountExchangeRates.clear();
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfWeek = Calendar.SUNDAY;
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
    }

    /** FileProvider keeps the folders of the first test that shared a file; each test has its own. */
    public static void forgetFileProviderRoots() throws Exception {
        // Empties FileProvider's private static sCache map by reflection, so the next lookup
        // builds its roots again from the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The row at position of a list laid out as on a screen. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Measuring and laying the list out at 480 by 800 makes the RecyclerView bind the rows
        // that fit; a position outside that area gives null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    public static void idle() {
        // Runs every task already queued on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent started(Activity activity) {
        // Takes the next started intent off Robolectric's queue, so each call uses one up.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** MediaStore's provider: keeps what is inserted (as id 7); holds one picture, Pictures/ExpenseManager/r1.jpg (id 5). */
    public static class Media extends ContentProvider {
        /**
         * Static so a test can read the inserts without a provider instance. onCreate clears it,
         * so it holds only what was inserted since the provider was created.
         */
        public static List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override public boolean onCreate() {
            inserted.clear();
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Every insert gets id 7 appended to its uri, no matter what was inserted before.
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection and sort order are ignored: the cursor always holds one row,
            // id 5 named "r1.jpg".
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { 5, "r1.jpg" });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Writes a new 2 by 2 JPEG to the cache folder on every open and returns it read-only;
            // the mode argument is never checked.
            File jpg = new File(getContext().getCacheDir(), "picture.jpg");
            try (OutputStream out = new FileOutputStream(jpg)) {
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // The IOException is rethrown as FileNotFoundException, the only checked exception
                // openFile declares.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(jpg, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }
}
