package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import app.ui.ExpenseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Rows and screens for the transactions tests. */
class TransactionsTestData {

	static ExpenseDatabase db() {
		return new ExpenseDatabase(RuntimeEnvironment.getApplication()).open();
	}

	static long insert(String account, String amount, String category, String subcategory, String description, long expensed) {
		ExpenseDatabase db = db();
		long id = db.insert("expense_report", db.createExpenseValues(account, amount, category, subcategory, "Cash",
				description, "", "", "", "", "", "", "", "", "", expensed, expensed));
		db.close();
		return id;
	}

	/** The first row of the query, as "column=value" pairs of the given columns, or null. */
	static String row(String where, String... columns) {
		ExpenseDatabase db = db();
		Cursor cursor = db.rawQuery("SELECT * FROM expense_report WHERE " + where, null);
		StringBuilder text = null;
		if (cursor.moveToFirst()) {
			text = new StringBuilder();
			for (String column : columns)
				text.append(text.length() == 0 ? "" : " ").append(column).append('=').append(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		db.close();
		return text == null ? null : text.toString();
	}

	static <T extends Activity> T start(Class<T> screen, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (extras != null)
			intent.putExtras(extras);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the activity started for a result, as that intent says. */
	@SuppressWarnings("unchecked")
	static Activity startNext(Activity activity) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the picker's result back to the activity that started it. */
	static void returnResult(Activity activity, Activity picker) {
		shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
