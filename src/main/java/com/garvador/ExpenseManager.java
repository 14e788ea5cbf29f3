/*
 * Holds the app-wide settings in static fields and starts the home page. loadSettings fills the
 * fields from expense_preference, and the display helpers read per-account currency settings to
 * build titles.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The launcher. It holds the settings that every screen and web page reads, loaded from
 * expense_preference, and opens the home page.
 */
public class ExpenseManager extends androidx.appcompat.app.AppCompatActivity {

	/** Comma-separated account names (setting MY_ACCOUNT_NAMES). */
	public static String accountNames = "Personal Expense";
	/** Account name to its exchange rate against the base currency. */
	public static HashMap<String, String> accountExchangeRates = new HashMap<String, String>();
	/** Balances cached between home-page loads of the "All" tab. */
	public static HashMap<String, String> extraParams = new HashMap<String, String>();
	/** Comma-separated accounts chosen on the web activity report. */
	public static String selectedAccounts = "";
	/** Date pattern for showing and entering dates (setting DATE_FORMAT). */
	public static String dateFormat = "yyyy-MM-dd";
	/** Calendar.DAY_OF_WEEK that starts a week (setting firstDayOfWeek). */
	public static int firstDayOfWeek = java.util.Calendar.SUNDAY;
	/** Day of the month, 1..28, that starts a month (setting firstDayOfMonth). */
	public static int firstDayOfMonth = 1;
	/** Month, 0..11, that starts a year (setting firstMonthOfYear). */
	public static int firstMonthOfYear = 0;

	/**
	 * Loads the settings and opens the home page (MainActivity) on the account it was given, if any.
	 * The code holds only this home page, so HOMEPAGE (the old home page's switch) leads here too.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Settings are initialised before MainActivity starts, so the home page sees loaded
		// values.
		super.onCreate(savedInstanceState);
		ExpenseSettings.initSettings(this);
		Intent intent = new Intent(this, MainActivity.class);
		// Passes the account through; it is null when the app is launched plainly.
		intent.putExtra("account", getIntent().getStringExtra("account"));
		startActivity(intent);
		// Finishing removes the launcher from the back stack.
		finish();
	}

	/**
	 * Loads the fields above from the settings. An account's exchange rate is the setting named after
	 * the account (the key that is removed with the account's other settings); accounts without one
	 * are left out of accountExchangeRates. The map object stays the same, as screens hold it.
	 */
	public static void loadSettings(Context context, ExpenseDatabase db) {
		// The defaults match the field initialisers above.
		accountNames = ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
		dateFormat = ExpenseUtils.getSetting(context, db, "DATE_FORMAT", "yyyy-MM-dd");
		// When unset, the default is the device locale's first day of the week.
		firstDayOfWeek = ExpenseUtils.getIntSetting(context, db, "firstDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
		firstDayOfMonth = ExpenseUtils.getIntSetting(context, db, "firstDayOfMonth", 1);
		firstMonthOfYear = ExpenseUtils.getIntSetting(context, db, "firstMonthOfYear", 0);
		// Cleared rather than replaced, so screens that hold a reference see the new rates.
		accountExchangeRates.clear();
		for (String account : accountNames.split(",")) {
			// The account name itself is the setting key; an empty value means no rate.
			String rate = ExpenseUtils.getSetting(context, db, account, "");
			if (!"".equals(rate)) {
				accountExchangeRates.put(account, rate);
			}
		}
	}

	/** The account with its currency code, "Cash (EUR)"; "All" stays "All". */
	public static String getAccountDisplayName(Context context, ExpenseDatabase db, String account) {
		// "All" skips buildTitle, which would append the base currency.
		return "All".equals(account) ? account : buildTitle(context, db, account);
	}

	/** The home page title for an account tab: its display name; "All" with the base currency. */
	public static String buildTitle(Context context, ExpenseDatabase db, String account) {
		// "All" reads BASE_CURRENCY_INDEX; any other account reads its own key, such as
		// "Cash_CURRENCY".
		String key = "All".equals(account) ? "BASE_CURRENCY_INDEX" : account + "_CURRENCY";
		String code = StringUtils.currencyForIndex(ExpenseUtils.getIntSetting(context, db, key, -1));
		// With code EUR, "Cash" gives "Cash (EUR)"; an empty code leaves the bare name.
		return "".equals(code) ? account : account + " (" + code + ")";
	}
}
