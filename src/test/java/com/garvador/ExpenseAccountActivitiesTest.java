/*
 * Opens the transaction list, search, period detail and category tree screens with the same extras
 * the home page passes. It checks their totals, their ordering, and the screen each tap starts.
 * expense from SharedTestData writes the rows and returns the new row id. start and clickRow from
 * TransactionsTestData build the screens and tap rows. List items are maps keyed by field name,
 * which listed reads.
 */
package com.garvador;

import static com.garvador.SharedTestData.expense;
import static com.garvador.TransactionsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountActivitiesTest {

	/**
	 * One day in milliseconds, used to place rows a whole number of days back.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static String balance(android.app.Activity screen) {
		return ((TextView) screen.findViewById(R.id.balance)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static String listed(ListView list, int position, String key) {
		// Each adapter item is a map of field name to value.
		return (String) ((Map<String, Object>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void listsAWhereClausesTransactionsInDateOrderWithTheBalance() {
		long now = System.currentTimeMillis();
		expense("Cash", "30", "Food", "", "", "Dinner", now - DAY);
		// Pay is three days back and Dinner one, so date order lists Pay first. The Bank row is
		// left out by the where clause.
		long first = expense("Cash", "100", "Income", "Salary", "", "Pay", now - 3 * DAY);
		expense("Bank", "999", "Food", "", "", "Elsewhere", now - 2 * DAY);
		// HomeFragment's "up to date" extras
		Bundle extras = new Bundle();
		extras.putString("account", "Cash");
		extras.putInt("tabId", 0);
		extras.putString("whereClause", "account in ('Cash')  and expensed<=" + now);
		extras.putString("title", "Up to date");
		ExpenseAccountActivities screen = start(ExpenseAccountActivities.class, extras);

		assertEquals("Up to date", screen.getTitle().toString());
		// 100 income − 30 expense = 70.
		assertEquals("Balance: 70.00", balance(screen));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Pay", listed(list, 0, "description"));
		assertEquals("Dinner", listed(list, 1, "description"));
		clickRow(list, 0);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ExpenseNewTransaction.class.getName(), edit.getComponent().getClassName());
		// The edit form gets the tapped row's id, here the Pay row's.
		assertEquals(first, edit.getLongExtra("rowId", 0));
	}

	@Test
	public void searchesByKeyword() {
		// The upper-case keyword "COFFEE" matches only the row whose subcategory is "Coffee", so
		// the search ignores case and looks beyond the description.
		expense("Cash", "4.50", "Food", "Coffee", "", "Morning latte", 1700000000000L);
		expense("Cash", "20", "Car", "Fuel", "", "Gas", 1700000000000L);
		ExpenseSearch screen = start(ExpenseSearch.class, null);
		((EditText) screen.findViewById(R.id.input)).setText("COFFEE");
		screen.findViewById(R.id.search).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Morning latte", listed(list, 0, "description"));
	}

	@Test
	public void showsAPeriodsDetailsByCategory() {
		long now = System.currentTimeMillis();
		expense("Cash", "10", "Food", "", "", "Lunch", now);
		expense("Cash", "5", "Food", "", "", "Snack", now);
		expense("Cash", "7", "Car", "", "", "Parking", now);
		expense("Cash", "50", "Income", "Salary", "", "Pay", now);
		// Outside the current month. The income row is also left out, because typeId 2 selects
		// expenses.
		expense("Cash", "80", "Food", "", "", "Last year", now - 400 * DAY);
		// HomeFragment's "this month expense" extras
		Bundle extras = new Bundle();
		extras.putString("account", "Cash");
		extras.putInt("typeId", 2);
		extras.putInt("tabId", 2);
		ExpenseDetails screen = start(ExpenseDetails.class, extras);
		assertEquals("This month - Expense", screen.getTitle().toString());
		// 10 + 5 + 7 = 22. Food's two rows merge into one line of 15.00.
		assertEquals("Total: 22.00", balance(screen));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		// Car comes before Food in the list.
		assertEquals("Car", listed(list, 0, "name"));
		assertEquals("15.00", listed(list, 1, "amount"));
	}

	@Test
	public void groupsAWhereClauseByCategoryAndOpensASubcategorysTransactions() {
		expense("Cash", "10", "Food", "Lunch", "", "", 1700000000000L);
		expense("Cash", "5", "Food", "Lunch", "", "", 1700000000000L);
		expense("Cash", "7", "Car", "Fuel", "", "", 1700000000000L);
		// HomeFragment's category chart extras
		Bundle extras = new Bundle();
		extras.putString("account", "Cash");
		extras.putString("whereClause", "account='Cash'");
		extras.putString("title", "Food");
		extras.putInt("tabId", 0);
		ExpenseCategoryExpandableActivities screen = start(ExpenseCategoryExpandableActivities.class, extras);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.listview);
		// Two groups: Car at 0 and Food at 1.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(1);
		// Food's single child, Lunch, sums 10 + 5 and is shown as a negative expense.
		assertEquals("-15.00", ((Map<?, ?>) list.getExpandableListAdapter().getChild(1, 0)).get("amount"));
		// Flat position 2 is Lunch: Car (0) is collapsed, Food (1) is expanded, and its child
		// comes next.
		list.performItemClick(null, 2, 0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(ExpenseAccountActivities.class.getName(), intent.getComponent().getClassName());
		// The tapped subcategory is added to the incoming where clause.
		assertEquals("account='Cash' and category='Food' and subcategory='Lunch'", intent.getStringExtra("whereClause"));
	}
}
