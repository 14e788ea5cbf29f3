/*
 * Maps each frequency code saved with a repeating entry to its display label by shared array
 * position, so both arrays must keep the same length and order.
 */
package app.ui;

/**
 * Frequencies of repeating entries. FREQUENCY_VALUES holds the codes stored in
 * expense_repeating.frequency, FREQUENCIES the English labels at the same positions, in the order
 * of R.string.frequency_list. Index 3 is twice a month and index 5 monthly; the loan and deposit
 * forms leave out the last two.
 */
public class ExpenseConstants {

	/**
	 * StringUtils.indexOf gives 0 for a code not found here, which reads as "1d".
	 */
	public static final String[] FREQUENCY_VALUES = { "1d", "7d", "14d", "1/2m", "28d", "1m", "2m", "3m", "6m", "12m",
			"15d", "0d" };

	public static final String[] FREQUENCIES = { "Daily", "Weekly", "Every 2 weeks", "Twice a month", "Every 4 weeks",
			"Monthly", "Every 2 month", "Quarterly", "Every 6 month", "Yearly", "Every 15 days", "One time" };
}
