/*
 * Drives the savings-goal screens end to end under Robolectric. Transactions and goals are written
 * straight into the app database through SharedTestData, and then ExpenseSavingsFragmentList is
 * started. Each test checks the current pager page, its list rows, its menus and the intents it
 * starts. Results from the add and edit form go back through receiveResult followed by idle, so
 * the page reloads before its rows are read. The helpers find the page on screen, fill and save
 * the goal form, fake a context-menu selection, store a goal and read a row's summary text.
 */
package com.garvador;

import static com.garvador.MoneyTestData.*;
import static com.garvador.SharedTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import com.garvador.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SavingsTest {

	/**
	 * Among all the fragments the activity holds, returns the BudgetSavingsFragment whose position
	 * equals the pager's current item, so callers act on the page on screen and not on a neighbour
	 * the adapter keeps alive. The pager is read through a static getter, so this assumes only one
	 * savings screen is live.
	 */
	private static ExpenseSavingsFragmentList.BudgetSavingsFragment page(ExpenseSavingsFragmentList screen) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof ExpenseSavingsFragmentList.BudgetSavingsFragment
					&& ((ExpenseSavingsFragmentList.BudgetSavingsFragment) f).position == ExpenseSavingsFragmentList.getPager().getCurrentItem())
				return (ExpenseSavingsFragmentList.BudgetSavingsFragment) f;
		// Reached when no fragment matches the current item, for example before the pager has
		// attached its pages; the test fails here instead of getting null.
		throw new AssertionError("no page");
	}

	/**
	 * Starts the goal form with the given intent, fills in the amount and the description "Car",
	 * presses save and requires RESULT_OK. The returned result intent is what the caller hands
	 * back to the list screen.
	 */
	private static Intent save(Intent form, String amount) {
		ExpenseBudgetAdd add = start(ExpenseBudgetAdd.class, form);
		type(add, R.id.budgetAmount, amount);
		type(add, R.id.descriptionBudget, "Car");
		click(add.findViewById(R.id.expenseSave));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		return shadowOf(add).getResultIntent();
	}

	@Test
	public void monthlyGoalShowsProgressFromTransactionsAndIsEditedAndDeleted() {
		// Only the Income transaction counts toward the Income goal created below; the Food
		// transaction checks that other categories stay out of the sum.
		expense("Personal Expense", "300", "Income", "", "", "salary part", System.currentTimeMillis());
		expense("Personal Expense", "80", "Food", "", "", "lunch", System.currentTimeMillis());
		Intent open = new Intent().putExtra("account", "Personal Expense");
		ExpenseSavingsFragmentList screen = start(ExpenseSavingsFragmentList.class,
				open.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ExpenseSavingsFragmentList.class));
		// The screen opens on the Monthly tab, and the goal saved below takes this period.
		assertEquals("Monthly", ExpenseSavingsFragmentList.getPagerAdapter().getPageTitle(ExpenseSavingsFragmentList.getPager().getCurrentItem()));

		shadowOf(screen).clickMenuItem(R.id.add);
		Intent form = started(screen);
		assertEquals(ExpenseBudgetAdd.class.getName(), form.getComponent().getClassName());
		Intent result = save(form, "500");
		assertEquals("Monthly", result.getStringExtra("selected_period"));
		// The test expects "1002" as the frequency stored for a goal saved from the Monthly tab,
		// and Income as the category when the form was given none.
		assertEquals("1002", rows("select * from expense_budget").get(0).get("frequency"));
		assertEquals("Income", rows("select * from expense_budget").get(0).get("category"));

		shadowOf(screen).receiveResult(form, Activity.RESULT_OK, result);
		idle();
		ListView list = (ListView) page(screen).rootView.findViewById(R.id.budgetList);
		// Position 0 is not a goal; the first goal is at position 1, which menuItem also assumes.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("All accounts: 300.00 / 500.00", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		// Progress is the saved sum over the goal amount: 300 of 500 gives 60.
		assertEquals(60, ((TextProgressBar) row.findViewById(R.id.progressBar)).getProgress());

		list.performItemClick(row, 1, 0);
		Intent edit = started(screen);
		assertEquals("500", edit.getStringExtra("amount"));
		// Editing passes the goal's stored amount and its period index 2; saving "600" must update
		// the same row instead of adding a second one.
		assertEquals(2, edit.getIntExtra("period", -1));
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, save(edit, "600"));
		idle();
		assertEquals(1, rows("select * from expense_budget").size());
		assertEquals("600", rows("select * from expense_budget").get(0).get("amount"));

		shadowOf(screen).clickMenuItem(R.id.allSavings);
		// The all-savings list is its own activity, built from the intent that the menu item
		// started.
		ListView all = (ListView) start(ExpenseBudgetItems.class, started(screen)).findViewById(R.id.listview);
		java.util.Map<?, ?> goal = (java.util.Map<?, ?>) all.getItemAtPosition(0);
		assertEquals("1 Car Monthly", all.getCount() + " " + goal.get("name") + " " + goal.get("periodName"));
		ListView shown = (ListView) page(screen).rootView.findViewById(R.id.budgetList);
		// Item 13 opens the chart for the first goal, whose total shows the 300 saved against the
		// edited amount of 600.
		page(screen).onContextItemSelected(menuItem(13, shown));
		ChartNewBudgetChart chart = start(ChartNewBudgetChart.class, started(screen));
		assertEquals("300.00 / 600.00", ((TextView) chart.findViewById(R.id.chartTotal)).getText().toString());
		// Item 12 asks to delete the goal, and the positive dialog button confirms it.
		page(screen).onContextItemSelected(menuItem(12, shown));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows("select * from expense_budget").isEmpty());
	}

	/** The context menu's item on the list's second row (the first goal). */
	private static RoboMenuItem menuItem(int id, final ListView list) {
		// Overrides getMenuInfo so that onContextItemSelected receives an AdapterContextMenuInfo
		// for position 1 with id 0, the same info a long-press on that row would give.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, 1, 0);
			}
		};
	}

	/**
	 * Writes a goal straight into expense_budget with the account and the other filters set to
	 * "All", frequency "1004" and amount "1000". The date range is stored as "from;to;YES", the
	 * same shape the next-month test uses with an empty end.
	 */
	private static void goal(String category, String from, String to) {
		app.ui.ExpenseDatabase db = db();
		db.insert("expense_budget", db.budgetValues("All", category, "All", "1004", "1000", "", "", from + ";" + to + ";YES", "", "",
				System.currentTimeMillis()));
		db.close();
	}

	/**
	 * Reads text2 from a row the adapter builds fresh, with no layout pass on the list.
	 */
	private static String shown(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void customRangeTabListsGoalsWithTheirOwnSumsAfterAGoalIsAdded() {
		// The range runs from 5 days before today to 5 days after, so the 99 of income dated 30
		// days ago falls outside it.
		long now = System.currentTimeMillis();
		String from = app.ui.DateUtils.formatDate(now - 5 * DAY, "yyyy-MM-dd");
		String to = app.ui.DateUtils.formatDate(now + 5 * DAY, "yyyy-MM-dd");
		expense("Personal Expense", "250", "Income", "", "", "pay", now);
		expense("Personal Expense", "40", "Bonus", "", "", "gift", now);
		expense("Personal Expense", "99", "Income", "", "", "old pay", now - 30 * DAY);
		goal("Income", from, to);
		// tabId 4 opens the screen on its custom-range tab.
		ExpenseSavingsFragmentList screen = start(ExpenseSavingsFragmentList.class, new Intent(org.robolectric.RuntimeEnvironment
				.getApplication(), ExpenseSavingsFragmentList.class).putExtra("tabId", 4));
		// The last BudgetSavingsFragment that the manager lists is taken as the custom-range page.
		BudgetSavingsFragment custom = null;
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof BudgetSavingsFragment)
				custom = (BudgetSavingsFragment) f;
		ListView list = (ListView) custom.rootView.findViewById(R.id.listview);
		// Only the 250 is both Income and inside the range: the 40 is in Bonus, and the 99 is
		// dated before "from".
		assertEquals("All accounts: 250.00 / 1,000.00", shown(list, 1));

		// On this tab, row 0 is the add entry, and clicking it starts the goal form.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent add = started(screen);
		assertEquals(ExpenseBudgetAdd.class.getName(), add.getComponent().getClassName());
		// Stores the second goal the way the form would and then returns an empty OK result. The
		// page must reload from the database to show the new goal at position 2 with its own sum
		// of 40.
		goal("Bonus", from, to);
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("All accounts: 250.00 / 1,000.00", shown(list, 1));
		assertEquals("All accounts: 40.00 / 1,000.00", shown(list, 2));
	}

	@Test
	public void afterMovingToTheNextMonthTheContextMenuActsOnTheRowShown() {
		// The first day of next month becomes the Bonus goal's start, so that goal only takes
		// effect in the month the next button reaches.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		app.ui.ExpenseDatabase db = db();
		db.insert("expense_budget", db.budgetValues("All", "Bonus", "All", "1002", "50", "", "",
				app.ui.DateUtils.formatDate(next.getTimeInMillis(), "yyyy-MM-dd") + ";;YES", "", "", 0));
		// The Income goal has no range, so it applies in every month.
		db.insert("expense_budget", db.budgetValues("All", "Income", "All", "1002", "80", "", "", "", "", "", 0));
		db.close();
		ExpenseSavingsFragmentList screen = start(ExpenseSavingsFragmentList.class, new Intent(org.robolectric.RuntimeEnvironment
				.getApplication(), ExpenseSavingsFragmentList.class));
		// Moves the page on by one month. page() is looked up again afterwards because it follows
		// the pager's current item.
		click(page(screen).rootView.findViewById(R.id.next));
		page(screen).onContextItemSelected(menuItem(12, (ListView) page(screen).rootView.findViewById(R.id.budgetList)));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Income is left, so the delete removed the Bonus goal shown at position 1 of next month's
		// page.
		assertEquals("Income", rows("select * from expense_budget").get(0).get("category"));
	}
}
