/*
 * Covers the older summary screen. Each test seeds the same records, opens the screen for "All"
 * and resets the manager afterwards, because tests change static ExpenseManager settings. The
 * tests check monthly totals, the breakdown rows and their pie chart, switching to the payee view
 * and narrowing by a picked date range. They also check opening a row's transactions, the emailed
 * HTML report and how yearly ranges are laid out when the year starts in April.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import app.ui.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountSummaryTest {

	@Before
	public void setUp() {
		// Runs before every test so each one opens on the same stored records.
		SummariesTestData.store();
	}

	@After
	public void restore() {
		// Undoes changes made to static manager fields, such as dateFormat and firstMonthOfYear,
		// so they do not leak into later tests.
		SharedTestData.restoreManager();
	}

	private ExpenseAccountSummary open(String account) {
		Intent intent = new Intent().putExtra("account", account);
		ExpenseAccountSummary activity = Robolectric.buildActivity(ExpenseAccountSummary.class, intent).setup().get();
		// Selects navigation item 0 and lets queued work finish before the caller reads the page.
		// The first test expects category rows under this item.
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		SummariesTestData.idle();
		return activity;
	}

	/** The view of the page the pager shows. */
	private static View page(ExpenseAccountSummary activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Returns the fragment at the pager's current position. Other pages may also be
			// attached.
			if (((ExpenseAccountSummary.SummaryFragment) f).position == ExpenseAccountSummary.viewPager.getCurrentItem())
				return f.getView();
		}
		throw new AssertionError("no page");
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String row(View page, int i) {
		Map<?, ?> m = (Map<?, ?>) ((ListView) page.findViewById(R.id.listview)).getItemAtPosition(i);
		// Joins name, expense and income with spaces. The expected strings end in a space, so
		// expense rows hold an empty income value.
		return m.get("name") + " " + m.get("expense") + " " + m.get("income");
	}

	@Test
	public void monthByCategoryGivesTotalsAndPieThenByPayee() {
		ExpenseAccountSummary activity = open("All");
		activity.findViewById(R.id.rdMonthly).performClick();
		SummariesTestData.idle();
		View page = page(activity);
		assertEquals("150.00", text(page, R.id.expenseTotal));
		assertEquals("500.00", text(page, R.id.incomeTotal));
		// The 30.00% is the 150.00 expense over the 500.00 income.
		assertEquals("350.00 (30.00%)", text(page, R.id.balanceTotal));
		assertEquals("Rent 100.00 ", row(page, 0));
		assertEquals("Food 50.00 ", row(page, 1));
		ListView list = (ListView) page.findViewById(R.id.listview);
		// The adapter's item after the two category rows is the pie chart view, so position 2
		// yields the chart.
		PieData pie = ((PieChart) list.getAdapter().getView(2, null, list)).getData();
		assertEquals("[Rent, Food]", pie.getXVals().toString());
		// Each slice's value is the category's expense, in the same order as the rows: Rent 100,
		// then Food 50.
		assertEquals(100f, pie.getDataSets().get(0).getEntryForXIndex(0).getVal(), 0.001);
		assertEquals(50f, pie.getDataSets().get(0).getEntryForXIndex(1).getVal(), 0.001);

		// Navigation item 2 switches the same range to payee rows.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		SummariesTestData.idle();
		page = page(activity);
		assertEquals("NAPA Realty 100.00 ", row(page, 0));
		assertEquals("Shop 50.00 ", row(page, 1));
	}

	/**
	 * Opens a date field's picker, sets the given day, confirms it and waits for the summary to
	 * reload.
	 */
	private static void pick(Activity activity, int button, Calendar day) {
		activity.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SummariesTestData.idle();
	}

	@Test
	public void customDateRangeNarrowsTheSummary() {
		// A display format other than yyyy-MM-dd checks that the stored dates are converted, not
		// copied. The @After step resets it.
		ExpenseManager.dateFormat = "dd/MM/yyyy";
		ExpenseAccountSummary activity = open("All");
		// Before narrowing, the total covers all stored expenses (210.00), which is more than this
		// month's 150.00.
		assertEquals("210.00", text(page(activity), R.id.expenseTotal));
		activity.findViewById(R.id.dateRange).performClick();
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(SummariesTestData.thisMonth);
		pick(activity, R.id.fromDate, from);
		// The range runs from the start of this month in the seeded records to today.
		pick(activity, R.id.toDate, Calendar.getInstance());
		SummariesTestData.idle();
		View page = page(activity);
		assertEquals("150.00", text(page, R.id.expenseTotal));
		assertEquals("500.00", text(page, R.id.incomeTotal));
		// kept as yyyy-MM-dd, the form the range link and the all-breakdowns screen read back
		assertEquals(DateUtils.formatDate(SummariesTestData.thisMonth, "yyyy-MM-dd"),
				activity.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getString("fromDate", null));
	}

	@Test
	public void rowOpensItsTransactions() {
		ExpenseAccountSummary activity = open("All");
		activity.findViewById(R.id.rdMonthly).performClick();
		SummariesTestData.idle();
		ListView list = (ListView) page(activity).findViewById(R.id.listview);
		// Position 1 is the Food row.
		list.performItemClick(list, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), started.getComponent().getClassName());
		// For "All", the started screen gets the account names joined by commas.
		assertEquals("Cash,Bank", started.getStringExtra("account"));
		// The where clause must select both of the month's Food expenses.
		assertEquals(2, SharedTestData.expenses(started.getStringExtra("whereClause")));
	}

	@Test
	public void emailItemSendsTheHtmlReport() throws Exception {
		SharedTestData.forgetFileProviderRoots();
		ExpenseAccountSummary activity = open("All");
		// Menu item 0 sends the report. The started intent is a chooser that wraps the real send
		// intent in EXTRA_INTENT.
		shadowOf(activity).clickMenuItem(0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// A delimiter of "\A" makes Scanner return the whole stream as one token.
		String html = new Scanner(activity.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next();
		// The report covers all dates, so Food is 110.00 and the total expense is 210.00, unlike
		// the monthly 50.00 and 150.00.
		assertTrue(html, html.matches("(?s).*Expense: 210.00.*Food.*110.00.*"));
	}

	@Test
	public void yearStartingInAprilBeginsTheFirstYearBeforeAFebruaryStart() {
		// Years start on April 1.
		ExpenseManager.firstMonthOfYear = Calendar.APRIL;
		ExpenseManager.firstDayOfMonth = 1;
		HashMap<String, String> stored = new HashMap<String, String>();
		// Stored dates are held in the app's date format, so the yyyy-MM-dd literals are converted
		// first.
		stored.put("fromDate", DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, "2025-02-10"));
		stored.put("toDate", DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, "2025-06-30"));
		ArrayList<HashMap<String, String>> years = new ArrayList<HashMap<String, String>>();
		ExpenseAccountSummary.addYearlyRanges(stored, years);
		// 2025-02-10 falls in the year from April 2024 to March 2025, and 2025-06-30 falls in the
		// one starting April 2025. That makes two ranges, and the first begins 2024-04-01, before
		// the February start date.
		assertEquals(2, years.size());
		assertEquals(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, "2024-04-01"), years.get(0).get("fromDate"));
	}
}
