/*
 * Opens individual chart screens directly and checks their interaction. It checks that slice and
 * point taps start filtered transaction lists and that the monthly compare income toggle switches
 * both the plotted data and the category picker. It also checks how a month starting on the 15th
 * bounds a shorter month's line, and what the e-mail action of the monthly balance chart sends.
 * chartOf is shared with the chart list test to reach the chart field of whichever screen was
 * built.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garvador.pro.R;

import com.github.mikephil.charting.charts.Chart;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {

	@After
	public void restore() {
		SharedTestData.restoreManager();
	}

	private static Intent chartIntent(Class<?> screen, String title) {
		// An explicit component makes the intent usable with buildActivity, and it carries the
		// title and account each chart screen reads.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("title", title).putExtra("account", "Cash");
	}

	/**
	 * Anything other than the two monthly screens is taken to be a ChartNewCustomChart, so another
	 * screen type fails the cast.
	 */
	static Chart<?> chartOf(android.app.Activity activity) {
		if (activity instanceof ChartNewMonthlyBalance)
			return ((ChartNewMonthlyBalance) activity).chart;
		if (activity instanceof ChartNewMonthlyCompare)
			return ((ChartNewMonthlyCompare) activity).chart;
		return ((ChartNewCustomChart) activity).chart;
	}

	@Test
	public void aTapOnASliceListsTheTransactionsOfItsCategory() {
		ChartsTestData.store();
		ChartNewSummary summary = Robolectric.buildActivity(ChartNewSummary.class, chartIntent(ChartNewSummary.class, "Category chart"))
				.setup().get();
		// Slice 0 is Rent, and its list matches its one transaction.
		ChartsTestData.tap(summary.chart, 0);
		Intent intent = SharedTestData.started(summary);
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), intent.getComponent().getClassName());
		assertEquals("Rent", intent.getStringExtra("title"));
		assertEquals(1, SharedTestData.expenses(intent.getStringExtra("whereClause")));
	}

	@Test
	public void monthlyCompareFollowsTheIncomeToggleAndATapListsThatMonth() {
		ChartsTestData.store();
		ChartNewMonthlyCompare compare = Robolectric.buildActivity(ChartNewMonthlyCompare.class,
				chartIntent(ChartNewMonthlyCompare.class, "Monthly compare chart")).setup().get();
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
		// Taps today's point on the current month's line; the list must match the two transactions
		// of that date.
		ChartsTestData.tap(compare.chart, day);
		Intent intent = SharedTestData.started(compare);
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, SharedTestData.expenses(intent.getStringExtra("whereClause")));

		// Menu item 0 switches to income, after which today's point shows the 250 of income.
		Shadows.shadowOf(compare).clickMenuItem(0);
		assertEquals(250, ChartsTestData.value(compare.chart, compare.chart.getData().getDataSets().get(0), day), 0);
		// in income mode the categories offered are the income categories of the account
		compare.findViewById(R.id.categoryLayout).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, picker.getListView().getCount());
		assertEquals("Salary", picker.getListView().getItemAtPosition(0));
	}

	@Test
	public void withMonthsStartingOnThe15thAShortMonthsLineEndsTheDayBeforeTheNextPeriod() {
		SharedTestData.setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		// The static field is set along with the stored setting, since the chart reads the account
		// list from it.
		ExpenseManager.accountNames = "Cash,Bank";
		ExpenseManager.firstDayOfMonth = 15;
		// the newest of the 13 offered months that has fewer than 31 days
		int offset = 0;
		Calendar month = Calendar.getInstance();
		while (month.getActualMaximum(Calendar.DAY_OF_MONTH) == 31) {
			month.add(Calendar.MONTH, -1);
			offset++;
		}
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Builds the month after `month`, the one holding the end of the period that starts on
		// `month`'s 15th.
		Calendar next = (Calendar) month.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		// Noon keeps a daylight-saving shift from moving the timestamp into another day.
		next.set(Calendar.HOUR_OF_DAY, 12);
		// The 14th is the period's last day: a 30-day month starting on the 15th ends at x index
		// 29.
		next.set(Calendar.DAY_OF_MONTH, 14);
		SharedTestData.expense("Cash", "7", "Food", "", "", "", next.getTimeInMillis());
		// The 15th begins the next period, so this 40 must not appear on the line.
		next.set(Calendar.DAY_OF_MONTH, 15);
		SharedTestData.expense("Cash", "40", "Food", "", "", "", next.getTimeInMillis());
		ChartNewMonthlyCompare compare = Robolectric.buildActivity(ChartNewMonthlyCompare.class,
				chartIntent(ChartNewMonthlyCompare.class, "Monthly compare chart")).setup().get();
		// Offsets 0 and 1 already match a starting line index.
		int set = offset;
		if (offset > 1) {
			// m1 and m2 start ticked; this month's line comes third
			compare.findViewById(new int[] { R.id.m3, R.id.m4, R.id.m5, R.id.m6, R.id.m7, R.id.m8, R.id.m9, R.id.m10, R.id.m11,
					R.id.m12, R.id.m13 }[offset - 2]).performClick();
			set = 2;
		}
		// The line is the month found by the loop.
		com.github.mikephil.charting.data.DataSet<?> line = compare.chart.getData().getDataSets().get(set);
		// the period's last day holds the 7; the 40 of the next period's first day is not drawn
		assertEquals(7, ChartsTestData.value(compare.chart, line, days - 1), 0);
		assertEquals(null, line.getEntryForXIndex(days));
	}

	/**
	 * Menu item 2 starts a chooser. Its wrapped EXTRA_INTENT sends the chart as a PNG through the
	 * app's file provider, with the account named in the text.
	 */
	@Test
	public void emailingTheMonthlyBalanceChartSendsItsImage() {
		ChartsTestData.store();
		ChartNewMonthlyBalance balance = Robolectric.buildActivity(ChartNewMonthlyBalance.class,
				chartIntent(ChartNewMonthlyBalance.class, "Monthly balance chart")).setup().get();
		Shadows.shadowOf(balance).clickMenuItem(2);
		Intent send = SharedTestData.started(balance).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.garvador.pro.fileprovider", image.getAuthority());
		assertEquals("Account: Cash\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
