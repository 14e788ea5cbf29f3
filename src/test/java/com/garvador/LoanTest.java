/*
 * Drives the repeating-loan screens under Robolectric and checks what they write to the expense
 * database. addLoan fills the loan form through the host's Add menu and hands the form's result
 * back to the host. pick fires an item of the list fragment's context menu, and the tests read
 * expense_report and expense_repeating through SharedTestData.rows. The first test must keep its
 * order, since stopping and deleting act on whichever schedule sits at list position 0.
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

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.ExpenseConstants;

import com.garvador.pro.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LoanTest {

	/** Adds a loan through the host's Add and the loan form; the host shows the list again. */
	private static void addLoan(ExpenseRepeatingLoan host, String description, int monthsBack) {
		// Menu item 0 is the host's Add. The started intent builds the form and, at the end, is
		// the request that receiveResult answers.
		shadowOf(host).clickMenuItem(0);
		Intent form = started(host);
		ExpenseRepeatingLoanTransaction loan = start(ExpenseRepeatingLoanTransaction.class, form);
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, -monthsBack);
		// Months count back from today, so with monthsBack 3 the dates three, two, one and zero
		// months back are all due.
		type(loan, R.id.datePickerRepeat, DateUtils.formatDate(first.getTimeInMillis(), ExpenseManager.dateFormat));
		type(loan, R.id.categoryRepeat, "Loan");
		type(loan, R.id.expenseDescriptionRepeat, description);
		type(loan, R.id.loanAmount, "5000");
		type(loan, R.id.interestRate, "6");
		type(loan, R.id.numberOfPayment, "24");
		// The rate is taken per year: 0.5% a month over 24 payments gives 5000 × 0.005 / (1 −
		// 1.005^−24) ≈ 221.60, which the form fills in before saving.
		assertEquals("221.60", text(loan, R.id.expenseAmountRepeat));
		click(loan.findViewById(R.id.expenseSave));
		assertEquals(Activity.RESULT_OK, shadowOf(loan).getResultCode());
		// The form's result reaches the host only by this call; without it the host would not
		// reload its list.
		shadowOf(host).receiveResult(form, Activity.RESULT_OK, shadowOf(loan).getResultIntent());
		idle();
	}

	/**
	 * item selects the context-menu entry. The anonymous RoboMenuItem supplies menu info with
	 * position as both position and id, as a long press on that row would.
	 */
	private static void pick(ExpenseRepeatingLoan host, int item, final int position) {
		final RepeatingLoanListFragment page = (RepeatingLoanListFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
		page.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(page.rootView, position, position);
			}
		});
		idle();
	}

	@Test
	public void loanPaysItsDuePaymentsHasAnAmortizationAndIsStoppedAndDeleted() {
		setting("MY_ACCOUNT_NAMES", "Personal Expense,Bank");
		ExpenseRepeatingLoan host = start(ExpenseRepeatingLoan.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExpenseRepeatingLoan.class).putExtra("account", "Bank"));
		// Three months back yields four due payments: four postings under Repeating:Car in account
		// Bank, paid_cycle 4, and a row counter of 4/24.
		addLoan(host, "Car", 3);
		assertEquals(4, rows("select * from expense_report where description='Repeating:Car' and account='Bank'").size());
		Map<String, String> schedule = rows("select * from expense_repeating").get(0);
		assertEquals("4", schedule.get("paid_cycle"));
		assertEquals("loan,5000,6", schedule.get("property3"));
		ListView list = (ListView) host.findViewById(android.R.id.list);
		assertEquals("4/24", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text6)).getText().toString());

		// Context item 0 opens the amortization screen and passes the schedule's loan string as
		// the "loan" extra.
		pick(host, 0, 0);
		Intent amortization = started(host);
		assertEquals("loan,5000,6", amortization.getStringExtra("loan"));
		ExpenseRepeatingLoanAmortization table = start(ExpenseRepeatingLoanAmortization.class, amortization);
		ListView payments = (ListView) table.findViewById(R.id.listview);
		assertEquals(24, payments.getAdapter().getCount());
		// The first interest is 5000 × 6% / 12 = 25.00.
		assertEquals("25.00", ((Map<?, ?>) payments.getAdapter().getItem(0)).get("interest"));
		// the rounded payment leaves a few cents: the last payment clears them
		assertEquals("0.00", ((Map<?, ?>) payments.getAdapter().getItem(23)).get("balance"));

		// Context item 2 opens a dialog. Its neutral button stops the schedule, removing it but
		// keeping its four postings renamed with " - Stopped".
		pick(host, 2, 0);
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(rows("select * from expense_repeating").isEmpty());
		assertEquals(4, rows("select * from expense_report where description='Repeating:Car - Stopped'").size());

		// monthsBack 0 gives a single payment dated today.
		addLoan(host, "Boat", 0);
		assertEquals(1, rows("select * from expense_report where description='Repeating:Boat'").size());
		pick(host, 2, 0);
		// The positive button deletes the schedule together with its postings, so only the four
		// stopped Car rows remain.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows("select * from expense_repeating").isEmpty());
		assertTrue(rows("select * from expense_report where description='Repeating:Boat'").isEmpty());
		assertEquals(4, rows("select * from expense_report").size());
	}

	@Test
	public void twiceAMonthLoanStartingOnTheThirdIsRefused() {
		// The form is started on its own, with no host waiting for its result.
		ExpenseRepeatingLoanTransaction loan = start(ExpenseRepeatingLoanTransaction.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExpenseRepeatingLoanTransaction.class));
		type(loan, R.id.datePickerRepeat, DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, "2025-03-03"));
		((android.widget.Spinner) loan.findViewById(R.id.frequencySpinnerRepeat)).setSelection(3);
		type(loan, R.id.expenseDescriptionRepeat, "Van");
		type(loan, R.id.loanAmount, "1200");
		type(loan, R.id.numberOfPayment, "24");
		// With the spinner at position 3 and this start date, the save is refused: the dialog
		// shows alert_first_pay_on_msg and expense_repeating stays empty.
		click(loan.findViewById(R.id.expenseSave));
		assertEquals(loan.getString(R.string.alert_first_pay_on_msg), dialogMessage());
		assertTrue(rows("select * from expense_repeating").isEmpty());
	}

	@Test
	public void editingAQuarterlyLoanShowsItsFrequency() {
		// next, ten days from now, is passed for all three date arguments of the schedule.
		long next = System.currentTimeMillis() + 10 * DAY;
		ExpenseDatabase db = db();
		// The schedule is written straight to the database with frequency code "3m" and loan
		// string "loan,5000,6".
		db.insert("expense_repeating", db.createRepeatingValues("Personal Expense", "Car", "221.60", "24", "Loan", "", "Cash", "3m",
				"0,0", "0", next, next, next, "", "", "NO", "loan,5000,6"));
		db.close();
		ExpenseRepeatingLoan host = start(ExpenseRepeatingLoan.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExpenseRepeatingLoan.class).putExtra("account", "Personal Expense"));
		// Clicking the row starts the loan form for editing, and its frequency spinner must sit at
		// the index of "3m" in FREQUENCY_VALUES.
		shadowOf((ListView) host.findViewById(android.R.id.list)).performItemClick(0);
		ExpenseRepeatingLoanTransaction loan = start(ExpenseRepeatingLoanTransaction.class, started(host));
		assertEquals(Arrays.asList(ExpenseConstants.FREQUENCY_VALUES).indexOf("3m"),
				((android.widget.Spinner) loan.findViewById(R.id.frequencySpinnerRepeat)).getSelectedItemPosition());
	}
}
