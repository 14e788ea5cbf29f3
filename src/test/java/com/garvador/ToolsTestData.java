/*
 * Test helpers shared by the tools-area tests. openFromTools builds a screen with fixed fromWhere,
 * account and title extras and runs it through setup. click presses a view and checks which screen
 * that press started. SmsProvider keeps an inbox table in SQLite; tests fill it through insert,
 * and readers get it through query.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** Shared helpers of the tools area's tests. */
class ToolsTestData {

    /** Starts a screen the way ExpenseTools does. */
    static <T extends Activity> T openFromTools(Class<T> screen) {
        Intent intent = new Intent().putExtra("fromWhere", "tools").putExtra("account", "Cash").putExtra("title", "Tool");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent click(Activity activity, int id, Class<?> expectedScreen) {
        activity.findViewById(id).performClick();
        // Takes the next intent from the shadow's queue of started activities. When the click
        // started nothing, this is null, and the next line throws a NullPointerException instead
        // of failing the assertion.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expectedScreen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The device's SMS inbox (content://sms/inbox): address, body, date; registered by the SMS tests. */
    public static class SmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so every provider instance starts with an
            // empty inbox.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table inbox (_id integer primary key autoincrement, address text, body text, date integer)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query reads the inbox table.
            return db.query("inbox", projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert("inbox", null, values));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
