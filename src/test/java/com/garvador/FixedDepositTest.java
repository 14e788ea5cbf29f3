/*
 * Walks a fixed deposit through its screens. The empty FixedDeposit screen opens
 * FixedDepositAddEdit, whose save writes a repeating record plus generated transfer and interest
 * rows. The list screen is then reopened to read the interest schedule table and the total. Next,
 * FixedDepositFragment's context menu is driven through pick to copy the deposit and to delete the
 * original, with row counts in expense_repeating and expense_report checked after each step. Each
 * screen starts from the intent the previous one launched, so the steps must run in this order.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FixedDepositTest {

	/**
	 * Sends a context-menu choice for position 0 of the page's list, as a long press on its first
	 * row would. It then idles so the screen or dialog the choice opens is in place before the
	 * caller reads it.
	 */
	private static void pick(final FixedDepositFragment page, int item) {
		page.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(page.rootView, 0, 0);
			}
		});
		idle();
	}

	@Test
	public void depositShowsItsInterestScheduleIsCopiedAndDeleted() {
		FixedDeposit empty = start(FixedDeposit.class, new Intent(RuntimeEnvironment.getApplication(), FixedDeposit.class));
		// Menu item 2 of the empty screen opens the add form, and the intent marks it as an
		// Account Transfer.
		shadowOf(empty).clickMenuItem(2);
		Intent add = started(empty);
		assertEquals("Account Transfer", add.getStringExtra("category"));
		FixedDepositAddEdit form = start(FixedDepositAddEdit.class, add);
		type(form, R.id.initialAmount, "1000");
		type(form, R.id.expenseAmountRepeat, "100");
		type(form, R.id.interestRate, "12");
		type(form, R.id.numberOfPayment, "12");
		type(form, R.id.payeeRepeat, "Savings");
		type(form, R.id.expenseDescriptionRepeat, "Bond");
		click(form.findViewById(R.id.expenseSave));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// property3 holds the deposit's settings as one comma-separated string.
		assertEquals("fixedDeposit,12,Monthly,1000", rows("select * from expense_repeating").get(0).get("property3"));
		// Twelve payments give 12 interest rows into the payee account Savings and twice as many
		// transfer rows.
		assertEquals(12, rows("select * from expense_report where description='Interest:Bond' and account='Savings'").size());
		assertEquals(24, rows("select * from expense_report where description='Transfer:Bond'").size());

		shadowOf(empty).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		FixedDeposit screen = start(FixedDeposit.class, started(empty));
		ListView table = null;
		FixedDepositFragment all = null;
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof FixedDeposit.InterestTableFragment)
				table = (ListView) ((FixedDeposit.InterestTableFragment) f).rootView.findViewById(R.id.listview);
			if (f instanceof FixedDepositFragment)
				all = (FixedDepositFragment) f;
		}
		// 13 rows: the 12 schedule rows plus a closing row whose text2 shows the total deposit,
		// 1000 + 12 × 100 = 2,200.00.
		assertEquals(13, table.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) table.getAdapter().getItem(0);
		// The first period's amount is 1000 + 100 = 1100.00. Interest at 12 a year is 1% a month,
		// so 1100 × 0.01 = 11.00, and the balance is 1100 + 11 = 1,111.00.
		assertEquals("1100.00", first.get("amount"));
		assertEquals("11.00", first.get("monthly interest"));
		assertEquals("1,111.00", first.get("balance"));
		TextView totalDeposit = (TextView) table.getAdapter().getView(12, null, table).findViewById(R.id.text2);
		assertEquals("2,200.00", totalDeposit.getText().toString());
		assertEquals("2,200.00", ((TextView) all.rootView.findViewById(R.id.depositTotal)).getText().toString());

		((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
		// With the pager on page 0, menu item 1 opens a screen for All and item 0 one for Personal
		// Expense.
		shadowOf(screen).clickMenuItem(1);
		assertEquals("All", started(screen).getStringExtra("account"));
		shadowOf(screen).clickMenuItem(0);
		assertEquals("Personal Expense", started(screen).getStringExtra("account"));

		// Context item 3 opens a prefilled copy. Saving it adds a second record whose description
		// starts with Bond and a space, with its own 12 interest rows.
		pick(all, 3);
		FixedDepositAddEdit copy = start(FixedDepositAddEdit.class, started(screen));
		click(copy.findViewById(R.id.expenseSave));
		assertEquals(2, rows("select * from expense_repeating").size());
		String copied = rows("select * from expense_repeating where _id=2").get(0).get("description");
		assertTrue(copied.startsWith("Bond "));
		assertEquals(12, rows("select * from expense_report where description='Interest:" + copied + "'").size());

		// Context item 2 deletes after confirmation. The record and every row ending in :Bond go,
		// while the copy's 12 interest and 24 transfer rows, 36 in all, stay.
		pick(all, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows("select * from expense_repeating").size());
		assertTrue(rows("select * from expense_report where description like '%:Bond'").isEmpty());
		assertEquals(36, rows("select * from expense_report").size());
	}
}
