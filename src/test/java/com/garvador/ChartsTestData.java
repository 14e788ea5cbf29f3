/*
 * Creates rows for the chart tests, reads a chart's loaded data back as one comparable string, and
 * lifts a finger over a chosen x column. store writes the account names to both the setting and
 * ExpenseManager.accountNames, so both sources of the account list agree. describe relies on value
 * so that a missing entry reads as zero. The nested Spinner shadow sends setSelection to the real
 * AbsSpinner method rather than to Robolectric's shadow version.
 */
package com.garvador;

import android.view.MotionEvent;
import android.widget.AbsSpinner;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Transactions for the chart tests, and reading a stand-in chart back. */
final class ChartsTestData {

	/**
	 * Accounts Cash and Bank; in Cash, now: Food 30 (payee Shop), Rent 70 (subcategory Flat,
	 * payee Landlord) and income Salary 250 (payee Boss); a Bank expense that Cash charts leave out.
	 */
	static void store() {
		// The setting and the static field get the same list, so code reading either one sees Cash
		// and Bank.
		SharedTestData.setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		ExpenseManager.accountNames = "Cash,Bank";
		long now = System.currentTimeMillis();
		// The columns are account, amount, category, subcategory and payee. Every row gets an
		// empty description and the same timestamp, and the Bank row is the one a Cash chart must
		// not count.
		String[][] rows = { { "Cash", "30", "Food", "", "Shop" }, { "Cash", "70", "Rent", "Flat", "Landlord" },
				{ "Cash", "250", "Income", "Salary", "Boss" }, { "Bank", "5", "Food", "", "Shop" } };
		for (String[] r : rows)
			SharedTestData.expense(r[0], r[1], r[2], r[3], r[4], "", now);
	}

	/** The chart's x labels, "=", then per data set its values ("/"-joined), sets joined by ";". */
	static String describe(Chart<?> chart) {
		// Example: labels Food and Rent with one set holding 30 and 70 give "Food,Rent=30/70".
		StringBuilder text = new StringBuilder(String.join(",", chart.getData().getXVals())).append('=');
		for (DataSet<? extends Entry> set : chart.getData().getDataSets()) {
			// The first set follows '=' directly; every later set is separated from the one before
			// it by ';'.
			if (text.charAt(text.length() - 1) != '=')
				text.append(';');
			// The loop runs over every x index, not just the set's own entries, so every set
			// prints the same number of fields and gaps show as 0.
			for (int x = 0; x < chart.getData().getXValCount(); x++)
				text.append(x == 0 ? "" : "/").append(String.format(Locale.US, "%.0f", value(chart, set, x)));
		}
		return text.toString();
	}

	/**
	 * Returns 0 when the set has no entry at that index, so describe never meets a null.
	 */
	static float value(Chart<?> chart, DataSet<? extends Entry> set, int x) {
		Entry entry = set.getEntryForXIndex(x);
		return entry == null ? 0 : entry.getVal();
	}

	/** A finger lifted over the x index of the chart. */
	static void tap(Chart<?> chart, int index) {
		// The centre of column index. Example: width 300 and 3 labels put index 1 at (1 + 0.5) *
		// 300 / 3 = 150.
		float x = (index + 0.5f) * chart.getWidth() / chart.getData().getXValCount();
		// Only an ACTION_UP is sent, at half the chart's height, with no preceding ACTION_DOWN.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
	}

	/**
	 * Robolectric tells a spinner's listener of setSelection at once; a device tells it at the
	 * next layout, which ChartNewFilter's onCreate counts on.
	 */
	@Implements(Spinner.class)
	public static class SpinnerSelectedOnLayout extends ShadowAbsSpinner {
		/**
		 * The Spinner instance this shadow is attached to, which the reflector call needs.
		 */
		@RealObject
		AbsSpinner spinner;

		@Implementation
		protected void setSelection(int position) {
			// @Direct makes the reflector call the real AbsSpinner.setSelection, skipping this
			// shadow's own method.
			Reflector.reflector(SpinnerReflector.class, spinner).setSelection(position);
		}
	}

	/**
	 * A reflector view of AbsSpinner through which its real setSelection can be reached.
	 */
	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
