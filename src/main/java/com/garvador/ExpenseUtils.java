package com.garvador;

/** Settings, theme, SQL fragments, date-to-millis and aggregation helpers shared by the screens. */
public class ExpenseUtils {

	// ---- settings, theme and change flags ----

	// ---- end of settings, theme and change flags ----


	// ---- SQL fragments, dates and aggregations ----

	// ---- end of SQL fragments, dates and aggregations ----
}
