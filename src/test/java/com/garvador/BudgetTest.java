/*
 * Drives the budget screens end to end. The helper opens the add form from the list's first menu
 * item, fills in category, amount, period and optional dates, saves, and hands the form's result
 * back to the list as the list's own activity result. The tests then read the stored
 * expense_budget row and the spent-over-budget text of the list's first row. Only Food spending
 * inside the budget's period is expected in that text.
 */
package com.garvador;

import static com.garvador.MoneyTestData.*;
import static com.garvador.SharedTestData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.DateUtils;

import com.garvador.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

	/**
	 * Period is the spinner position; from and to may be empty when the period needs no dates.
	 */
	private static Intent addBudget(ExpenseBudgetFragmentList list, int period, String from, String to) {
		shadowOf(list).clickMenuItem(0);
		Intent add = started(list);
		ExpenseBudgetAdd form = start(ExpenseBudgetAdd.class, add);
		((android.widget.Spinner) form.findViewById(R.id.periodSpinner)).setSelection(period);
		type(form, R.id.categoryBudget, "Food");
		type(form, R.id.budgetAmount, "200");
		type(form, R.id.startDate, from);
		type(form, R.id.endDate, to);
		click(form.findViewById(R.id.expenseSave));
		// The form must finish with RESULT_OK, or the list would not take its result.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Replays the form's result into the list, as the framework would on return.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// Lets the list reload on the main looper before its rows are read.
		idle();
		// Returned so a test can inspect what the form reported, such as selected_period.
		return shadowOf(form).getResultIntent();
	}

	/**
	 * Builds the row view at the given position and returns its second text line, which holds the
	 * spent-over-budget figures.
	 */
	private static String spent(ExpenseBudgetFragmentList list, int position) {
		ListView view = (ListView) list.findViewById(R.id.listview);
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void monthlyBudgetShowsTheMonthsSpending() {
		long now = System.currentTimeMillis();
		expense("Personal Expense", "80", "Food", "", "", "market", now);
		// Forty days old, so it falls outside the current month.
		expense("Personal Expense", "30", "Food", "", "", "old", now - 40 * DAY);
		// Same day and account, but the Income category is not counted against a Food budget.
		expense("Personal Expense", "300", "Income", "", "", "pay", now);
		ExpenseBudgetFragmentList list = start(ExpenseBudgetFragmentList.class,
				new Intent(RuntimeEnvironment.getApplication(), ExpenseBudgetFragmentList.class).putExtra("account", "Personal Expense"));
		// Spinner position 2 is reported as "Monthly" and stored as frequency "2".
		assertEquals("Monthly", addBudget(list, 2, "", "").getStringExtra("selected_period"));
		assertEquals("2", rows("select * from expense_budget").get(0).get("frequency"));
		// Only the 80 counts: the 30 is too old and the 300 is income.
		assertEquals("All accounts: 80.00 / 200.00", spent(list, 0));
	}

	@Test
	public void customPeriodBudgetSumsItsCategoryBetweenItsDates() {
		long now = System.currentTimeMillis();
		expense("Personal Expense", "80", "Food", "", "", "market", now);
		expense("Personal Expense", "30", "Food", "", "", "before", now - 40 * DAY);
		ExpenseBudgetFragmentList list = start(ExpenseBudgetFragmentList.class,
				new Intent(RuntimeEnvironment.getApplication(), ExpenseBudgetFragmentList.class));
		// The custom range runs from ten days ago to ten days ahead, which leaves out the
		// 40-day-old expense.
		addBudget(list, 4, DateUtils.formatDate(now - 10 * DAY, ExpenseManager.dateFormat),
				DateUtils.formatDate(now + 10 * DAY, ExpenseManager.dateFormat));
		// Spinner position 4 is stored as frequency "4".
		assertEquals("4", rows("select * from expense_budget").get(0).get("frequency"));
		assertEquals("All accounts: 80.00 / 200.00", spent(list, 0));
	}
}
