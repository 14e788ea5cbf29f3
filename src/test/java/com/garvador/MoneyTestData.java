package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ui.ExpenseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the money area's tests: rows in, screens started as their callers do, rows out. */
final class MoneyTestData {

	static final long DAY = 24L * 60 * 60 * 1000;

	static ExpenseDatabase db() {
		return new ExpenseDatabase(RuntimeEnvironment.getApplication()).open();
	}

	static void setting(String key, String value) {
		ExpenseDatabase db = db();
		ExpenseUtils.setPreference(RuntimeEnvironment.getApplication(), db, "expense_preference", key, value);
		db.close();
	}

	static long transaction(String account, String amount, String category, String description, long expensed) {
		ExpenseDatabase db = db();
		long id = db.insert("expense_report", db.createExpenseValues(account, amount, category, "", "Cash", description, "", "",
				"", "", "", "", "", "", "", expensed, expensed));
		db.close();
		return id;
	}

	/** The rows the query returns, each column by name. */
	static List<Map<String, String>> rows(String sql) {
		ExpenseDatabase db = db();
		Cursor cursor = db.rawQuery(sql, null);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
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

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the last dialog shown. */
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
