/*
 * Static, non-final holders that the screens read directly: colour ints, two colour lists taken by
 * position, the currency table and the receipt folder path. Any assignment to a field changes what
 * every screen sees from then on. An account stores only a position in currencies, so reordering
 * or removing entries would change which currency existing accounts show. receiptDir is computed
 * once, when the class is first loaded, from the public Pictures directory.
 */
package app.ui;

import android.os.Environment;

/** Colours, the currency list and the receipt folder shared by the screens. */
public class Colors {

	/** Amounts of zero and more. */
	public static int positiveColor = 0xFF2E7D32;
	/** Amounts below zero. */
	public static int negativeColor = 0xFFC62828;
	/**
	 * Colours for income and expense amounts, kept apart from the sign colours above so each can
	 * be set separately.
	 */
	public static int incomeColor = 0xFF2E7D32;
	public static int expenseColor = 0xFFC62828;
	/** Plain text on a light background. */
	public static int textColor = 0xFF212121;
	/** The line of the monthly comparison chart. */
	public static int LINE = 0xFF1565C0;

	/** Row, icon and chart slice colours, taken in turn. */
	public static int[] palette = { 0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1,
			0xFF6D4C41, 0xFFD81B60, 0xFF3949AB, 0xFF7CB342, 0xFFF4511E, 0xFF546E7A };

	/** Tints of the buttons on the entry forms, by position on the form. */
	public static int[] iconColors = { 0xFF1565C0, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFFC62828,
			0xFF4E342E, 0xFFAD1457, 0xFF283593, 0xFF558B2F, 0xFFD84315, 0xFF37474F, 0xFF00695C };

	/**
	 * Currencies as "name:CODE". An account's _CURRENCY setting is an index into this list and the
	 * text after the colon is the code the rate sources take.
	 */
	public static String[] currencies = { "US Dollar:USD", "Euro:EUR", "British Pound:GBP", "Japanese Yen:JPY",
			"Indian Rupee:INR", "Canadian Dollar:CAD", "Australian Dollar:AUD", "Swiss Franc:CHF",
			"Chinese Yuan:CNY", "Hong Kong Dollar:HKD", "Singapore Dollar:SGD", "New Zealand Dollar:NZD",
			"Swedish Krona:SEK", "Norwegian Krone:NOK", "Danish Krone:DKK", "Polish Zloty:PLN", "Czech Koruna:CZK",
			"Hungarian Forint:HUF", "Russian Ruble:RUB", "Turkish Lira:TRY", "South African Rand:ZAR",
			"Brazilian Real:BRL", "Mexican Peso:MXN", "South Korean Won:KRW", "Indonesian Rupiah:IDR",
			"Malaysian Ringgit:MYR", "Thai Baht:THB", "Philippine Peso:PHP", "Pakistani Rupee:PKR",
			"Bangladeshi Taka:BDT", "UAE Dirham:AED", "Saudi Riyal:SAR", "Israeli Shekel:ILS",
			"Egyptian Pound:EGP", "Nigerian Naira:NGN" };

	/**
	 * The folder that receipt pictures are kept in on devices before Android 11 (from 11 on they go to
	 * MediaStore's Pictures/ExpenseManager). Ends with "/" as callers append file names.
	 */
	public static String receiptDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			.getPath() + "/ExpenseManager/";
}
