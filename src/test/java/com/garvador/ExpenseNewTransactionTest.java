/*
 * Drives the transaction form ExpenseNewTransaction and the mileage form under Robolectric. Each
 * test types into fields through the shared helpers, presses save or delete, and reads the stored
 * rows back with SQL on expense_report. Each form starts with the extras a calling screen would
 * pass: mainExtras for the add button, or a bundle holding rowId for an existing row. The
 * category, payee, payment method and status pickers open from the form with startNext and hand
 * their choice back with returnResult. Those two calls must run as a pair, in that order, for each
 * picker.
 */
package com.garvador;

import static com.garvador.SharedTestData.*;
import static com.garvador.TransactionsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvador.pro.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpenseNewTransactionTest {

	/** The extras of MainActivity's add button (its long press passes category "Income" instead of accountList). */
	private static Bundle mainExtras(String account) {
		// The account put here is the one the saved row and the result intent must carry, as the
		// first test checks with Bank. tabId 0 and a list with All first match a call from the
		// first tab.
		Bundle extras = new Bundle();
		extras.putInt("tabId", 0);
		extras.putString("account", account);
		extras.putStringArrayList("accountList", new ArrayList<String>(Arrays.asList("All", "Cash", "Bank")));
		return extras;
	}

	@Test
	public void addsAnExpenseAndAnIncomeWithMainActivitysExtras() {
		// Amount and category are the fields a save needs. The category text is typed as
		// category:subcategory and ends up split into two columns, which is why the query below
		// expects Food and Lunch separately.
		ExpenseNewTransaction form = start(ExpenseNewTransaction.class, mainExtras("Bank"));
		type(form, R.id.expenseAmount, "12.50");
		type(form, R.id.categoryRepeat, "Food:Lunch");
		type(form, R.id.expenseDescriptionRepeat, "Sandwich");
		form.findViewById(R.id.expenseSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Bank", shadowOf(form).getResultIntent().getStringExtra("account"));

		// An income form opened as the long press opens it: with category Income the payee field
		// is labelled Payer. Typing only an amount still saves, because the category comes from
		// the extras.
		Bundle income = new Bundle();
		income.putInt("tabId", 1);
		income.putString("account", "Cash");
		income.putString("category", "Income");
		ExpenseNewTransaction incomeForm = start(ExpenseNewTransaction.class, income);
		assertEquals("Payer", text(incomeForm, R.id.payeeLabel));
		type(incomeForm, R.id.expenseAmount, "100");
		incomeForm.findViewById(R.id.expenseSave).performClick();

		assertEquals("Bank,12.50,Food,Lunch", query("select account, amount, category, subcategory from expense_report"
				+ " where description='Sandwich'"));
		// The trailing comma is an empty subcategory: the row saved with category Income from the
		// extras has no subcategory, so the last joined field is empty.
		assertEquals("Cash,100,", query("select account, amount, subcategory from expense_report where category='Income'"));
	}

	@Test
	public void savingWantsAnAmountAndACategory() {
		ExpenseNewTransaction form = start(ExpenseNewTransaction.class, mainExtras("Cash"));
		type(form, R.id.categoryRepeat, "Food");
		// The first save has no amount and the second has no category. Neither may finish the form
		// or write a row, so the single empty query result covers both clicks.
		form.findViewById(R.id.expenseSave).performClick();
		type(form, R.id.expenseAmount, "5");
		type(form, R.id.categoryRepeat, "");
		form.findViewById(R.id.expenseSave).performClick();
		assertFalse(form.isFinishing());
		assertEquals("", query("select amount from expense_report"));
	}

	@Test
	public void editsByRowIdKeepingWhatTheFormDoesNotShowAndDeletes() {
		// The row is stored with subcategory Fuel, which the edit extras never pass. The form must
		// load the row by rowId to show Car:Fuel and to keep Fuel on save.
		long rowId = expense("Cash", "20", "Car", "Fuel", "", "Gas", 1700000000000L);
		// HomeFragment's edit extras
		Bundle extras = new Bundle();
		extras.putLong("rowId", rowId);
		extras.putString("date", app.ui.DateUtils.formatDate(1700000000000L, ExpenseManager.dateFormat));
		extras.putString("category", "Car");
		extras.putString("account", "Cash");
		extras.putString("amount", "20");
		extras.putString("description", "Gas");
		extras.putString("fromWhere", "EditActivity");
		// position must come back unchanged in the result intent, checked below as 3.
		extras.putInt("position", 3);
		ExpenseNewTransaction form = start(ExpenseNewTransaction.class, extras);
		assertEquals("Car:Fuel", text(form, R.id.categoryRepeat));
		type(form, R.id.expenseAmount, "25");
		form.findViewById(R.id.expenseSave).performClick();
		assertEquals(3, shadowOf(form).getResultIntent().getIntExtra("position", 0));
		// Only the amount changes: the subcategory and the exact expensed millis, 1700000000000,
		// survive the edit.
		assertEquals("25,Fuel,1700000000000", query("select amount, subcategory, expensed from expense_report where _id=" + rowId));

		// A bundle holding only rowId is enough to open the row again for deletion.
		Bundle edit = new Bundle();
		edit.putLong("rowId", rowId);
		ExpenseNewTransaction again = start(ExpenseNewTransaction.class, edit);
		again.findViewById(R.id.expenseDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delete asks for confirmation first. After the positive button, the looper is idled so
		// any work posted by the click runs before the result and the row are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("", query("select amount from expense_report where _id=" + rowId));
	}

	@Test
	public void picksCategoryPayeePaymentMethodAndStatus() throws Exception {
		app.ui.ExpenseDatabase db = db();
		// With a single stored category, Food is group 0 of the expandable picker and Lunch is its
		// first child.
		db.insert("expense_category", db.createCategoryValues("Food", "Lunch"));
		db.close();
		ExpenseNewTransaction form = start(ExpenseNewTransaction.class, mainExtras("Cash"));

		form.findViewById(R.id.categoryRepeat).performClick();
		Activity picker = startNext(form);
		ExpandableListView categories = (ExpandableListView) picker.findViewById(R.id.listview);
		categories.expandGroup(0);
		// With group 0 expanded, flat position 1 is that group's first child, Lunch, which the
		// form then shows as Food:Lunch.
		categories.performItemClick(null, 1, 0);
		returnResult(form, picker);

		form.findViewById(R.id.payeeRepeat).performClick();
		picker = startNext(form);
		// Row 1 of the payee list is expected to be ExpensePayList.defaultPayeeList[1], as
		// asserted below.
		row((RecyclerView) picker.findViewById(R.id.listview), 1).itemView.performClick();
		returnResult(form, picker);

		form.findViewById(R.id.paymentMethodRepeat).performClick();
		picker = startNext(form);
		((EditText) picker.findViewById(R.id.input)).setText("Gift Card");
		// A typed method goes in through the add button and is chosen at once. It is also appended
		// to the PAYMENT_METHOD_KEY setting checked at the end.
		picker.findViewById(R.id.add).performClick();
		returnResult(form, picker);

		// (the loan and fixed-deposit forms' status button opens it with the same extras) Uncleared is
		// dragged by its handle above Cleared and let go, as a finger does it, then picked
		form.findViewById(R.id.statusRepeat).performClick();
		picker = startNext(form);
		RecyclerView rows = (RecyclerView) picker.findViewById(R.id.listview);
		View uncleared = row(rows, 1).itemView, handle = uncleared.findViewById(R.id.handle);
		// The touch lands one pixel inside the handle, in the list's coordinates: the row's top
		// plus the handle's top within the row.
		float x = handle.getLeft() + 1, y = uncleared.getTop() + handle.getTop() + 1;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Two moves and a release, all 1.5 row heights higher, carry Uncleared past the row above
		// it. The one-second idle lets the drop settle before row 0, now Uncleared, is clicked.
		for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y - 1.5f * uncleared.getHeight(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row(rows, 0).itemView.performClick();
		returnResult(form, picker);
		// opened again, the list keeps the new order
		form.findViewById(R.id.statusRepeat).performClick();
		// Reading row 0 of the reopened list shows the order was stored, not just drawn.
		rows = (RecyclerView) startNext(form).findViewById(R.id.listview);
		assertEquals("Uncleared", ((TextView) row(rows, 0).itemView.findViewById(R.id.text)).getText().toString());

		assertEquals("Food:Lunch", text(form, R.id.categoryRepeat));
		assertEquals(ExpensePayList.defaultPayeeList[1], text(form, R.id.payeeRepeat));
		assertEquals("Gift Card", text(form, R.id.paymentMethodRepeat));
		assertEquals("Uncleared", text(form, R.id.statusRepeat));
		// a typed payment method is kept in the list
		assertTrue(setting("PAYMENT_METHOD_KEY").endsWith(",Gift Card"));
	}

	@Test
	public void mileageAmountIsDistanceTimesRateInTheAccountsUnit() {
		// Car_AUTO_ACCOUNT gives the account Car the unit km. The unit shows up in the stored rate
		// text 0.5/km and in the distance 120 km.
		setting("Car_AUTO_ACCOUNT", "km");
		Bundle extras = new Bundle();
		extras.putInt("tabId", 0);
		extras.putString("account", "Car");
		extras.putStringArrayList("accountList", new ArrayList<String>(Arrays.asList("Car")));
		ExpenseMileageNewEdit form = start(ExpenseMileageNewEdit.class, extras);
		type(form, R.id.distance, "120");
		type(form, R.id.rate, "0.5");
		type(form, R.id.categoryRepeat, "Travel");
		form.findViewById(R.id.expenseSave).performClick();
		// The amount is distance times rate: 120 × 0.5 = 60.00. The rate with its unit is kept in
		// payment_method and the distance in property4.
		assertEquals("60.00,0.5/km,120 km", query("select amount, payment_method, property4 from expense_report where account='Car'"));
	}
}
