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

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.math.BigDecimal;
import java.util.HashMap;

/** Settings, theme, SQL fragments, date-to-millis and aggregation helpers shared by the screens. */
public class ExpenseUtils {

	// ---- settings, theme and change flags ----

	/** Colours of the themes the THEME_COLOR preference picks, by index; 1 and above 3 are dark. */
	private static final int[] THEME_COLORS = { 0xFF1565C0, 0xFF212121, 0xFF2E7D32, 0xFF00838F, 0xFF37474F,
			0xFF4E342E, 0xFF263238, 0xFF1A237E };

	/** The value of a setting (a row name/value of expense_preference), or the default when absent. */
	public static String getSetting(Context context, ExpenseDatabase db, String key, String defaultValue) {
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
		int color = getThemeColor(activity);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
	}

	/** As applyTheme(Activity), and colours the action bar, showing its Up arrow when showHome is set. */
	public static void applyTheme(Activity activity, boolean showHome) {
		applyTheme(activity);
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
		return THEME_COLORS[theme >= 0 && theme < THEME_COLORS.length ? theme : 0];
	}

	public static int getAccentColor(Context context) {
		return ContextCompat.getColor(context, R.color.colorAccent);
	}

	public static void tintButton(Context context, ImageButton button, int color) {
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
		SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit();
		editor.putBoolean("HOME_REFRESH_FLAG", true);
		editor.putBoolean("SYNC_FLAG", true);
		editor.commit();
	}

	/** Deletes every row of every table: transactions, schedules, budgets, categories, settings, notes, payees. */
	public static void clearAllData(Context context) {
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
		ExpenseDatabase db = new ExpenseDatabase(context);
		ExpenseManager.loadSettings(context, db);
		db.close();
	}

	/** The note search keeps its history only in its preference, so nothing else is left to clear. */
	public static void onSearchHistoryCleared(Context context) {
	}

	/** A map stored as text, "key=value" entries joined by "," as HashMap.toString writes it ("{a=1, b=2}"). */
	public static HashMap<String, String> stringToMap(String text) {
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
		if (rate == null || "".equals(rate.trim())) {
			return amount;
		}
		return BigDecimal.valueOf(StringUtils.parseAmount(amount) * StringUtils.parseAmount(rate)).toPlainString();
	}

	/** True when the account, one of the listed accounts, or for "All" any account, has an exchange rate. */
	public static boolean hasCurrency(String account) {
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

	// ---- end of SQL fragments, dates and aggregations ----
}
