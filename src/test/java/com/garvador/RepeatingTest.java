/*
 * Tests repeating expenses, reminders and transfers. schedule and the inline inserts write rows to
 * expense_repeating directly. The list screens then post due payments and show schedules, and the
 * assertions read expense_report and expense_repeating through SharedTestData.rows. Dates come
 * from daysFromToday, so whether a schedule is due stays the same whatever day the tests run.
 */
package com.garvador;

import static com.garvador.MoneyTestData.*;
import static com.garvador.SharedTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTest {

	/**
	 * Moves today by days, then formats and reparses as yyyy-MM-dd to drop the time of day, giving
	 * the start of that day.
	 */
	private static long daysFromToday(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		return DateUtils.parseDate(DateUtils.formatDate(day.getTimeInMillis(), "yyyy-MM-dd"), "yyyy-MM-dd", java.util.Locale.US);
	}

	/**
	 * Every schedule is 40 in Personal Expense, category Bills, paid in Cash. code is the
	 * frequency, remind the reminder value and flag a marker such as "Reminder:1".
	 */
	private static void schedule(String description, String code, long first, String remind, String flag) {
		ExpenseDatabase db = db();
		db.insert("expense_repeating", db.createRepeatingValues("Personal Expense", description, "40", "", "Bills", "", "Cash", code,
				remind, "0", first, first, first, "", "", flag, ""));
		db.close();
	}

	/**
	 * Builds each row's view through the adapter and gathers its text1 label, the description the
	 * assertions compare.
	 */
	private static List<String> shown(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.listview);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.text1)).getText().toString());
		return texts;
	}

	@Test
	public void monthlyExpenseDatedTwoMonthsBackPostsItsPaymentsUpToToday() {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), ExpenseRepeatingList.class).putExtra("account", "Personal Expense")
				.putExtra("tabId", 0);
		ExpenseRepeatingList list = start(ExpenseRepeatingList.class, home);
		// Menu item 0 is Add. Its intent is started here and later answered with the form's
		// result.
		shadowOf(list).clickMenuItem(0);
		Intent add = started(list);
		ExpenseRepeatingTransaction form = start(ExpenseRepeatingTransaction.class, add);
		Calendar first = Calendar.getInstance();
		// Two months back makes three monthly dates due: two, one and zero months ago.
		first.add(Calendar.MONTH, -2);
		type(form, R.id.datePickerRepeat, DateUtils.formatDate(first.getTimeInMillis(), ExpenseManager.dateFormat));
		type(form, R.id.expenseAmountRepeat, "650");
		// The category is given as Housing:Rent, and the posting keeps Rent as its subcategory.
		type(form, R.id.categoryRepeat, "Housing:Rent");
		type(form, R.id.expenseDescriptionRepeat, "Flat");
		click(form.findViewById(R.id.expenseSave));
		// The host receives the form's own result code and data, as Android would deliver them.
		shadowOf(list).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();

		List<Map<String, String>> posted = rows("select * from expense_report where description='Repeating:Flat' order by expensed");
		assertEquals(3, posted.size());
		assertEquals("Rent", posted.get(0).get("subcategory"));
		assertTrue(Long.parseLong(posted.get(2).get("expensed")) <= System.currentTimeMillis());
		assertEquals("3", rows("select * from expense_repeating").get(0).get("paid_cycle"));
		ListView view = (ListView) list.findViewById(R.id.listview);
		// With no payment count entered, the counter shows only the paid cycles, "3/".
		assertEquals("3/", ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.text6)).getText().toString());
	}

	@Test
	public void reminderListShowsSchedulesWithAReminderAndTheAlarmNotifiesTheDueOnes() {
		// Insurance and Water share remind "2,0" but are due in one and five days. Gym has "0,0".
		// Call the bank is weekly, starts two weeks back and is flagged Reminder:1.
		schedule("Insurance", "1m", daysFromToday(1), "2,0", "NO");
		schedule("Gym", "1m", daysFromToday(-3), "0,0", "NO");
		schedule("Call the bank", "7d", daysFromToday(-14), "1,0", "Reminder:1");
		schedule("Water", "1m", daysFromToday(5), "2,0", "NO");
		ExpenseDatabase db = db();
		db.insert("expense_repeating", db.createRepeatingValues("Personal Expense", "Car loan", "300", "12", "Loan", "", "Cash",
				"1m", "2,0", "0", daysFromToday(9), daysFromToday(9), daysFromToday(9), "", "", "NO", "loan,5,10000"));
		db.close();
		ExpenseReminderList list = start(ExpenseReminderList.class, new Intent(RuntimeEnvironment.getApplication(),
				ExpenseReminderList.class).putExtra("tabId", 0).putExtra("account", "Personal Expense"));
		// Gym, with remind "0,0", is the only schedule left off the reminder list.
		assertEquals(4, shown(list).size());
		assertTrue(shown(list).containsAll(java.util.Arrays.asList("Insurance", "Call the bank", "Water", "Car loan")));
		ListView view = (ListView) list.findViewById(R.id.listview);
		int loan = shown(list).indexOf("Car loan");
		// A loan row opens the loan form, while an ordinary row opens ExpenseRepeatingTransaction.
		shadowOf(view).performItemClick(loan);
		assertEquals(ExpenseRepeatingLoanTransaction.class.getName(), started(list).getComponent().getClassName());
		shadowOf(view).performItemClick(shown(list).indexOf("Water"));
		assertEquals(ExpenseRepeatingTransaction.class.getName(), started(list).getComponent().getClassName());
		// Opening the list moved the Reminder:1 schedule on to paid_cycle 2 without posting any
		// expense.
		assertEquals("2", rows("select * from expense_repeating where description='Call the bank'").get(0).get("paid_cycle"));
		assertTrue(rows("select * from expense_report where description like '%Call the bank'").isEmpty());

		Context app = RuntimeEnvironment.getApplication();
		// The alarm receiver is called directly rather than through a scheduled alarm.
		new ExpenseAlertsReceiver().onReceive(app, new Intent(app, ExpenseAlertsReceiver.class));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> titles = new ArrayList<String>();
		for (android.app.Notification n : shadowOf(manager).getAllNotifications())
			titles.add(shadowOf(n).getContentTitle().toString());
		// Only Insurance and Call the bank are notified. Water, which has the same remind value as
		// Insurance, and the loan due in nine days are not.
		assertEquals(2, titles.size());
		assertTrue(titles.contains("Reminder: Insurance"));
		assertTrue(titles.contains("Reminder: Call the bank"));
	}

	@Test
	public void transferNeedsItsAccountAndPostsBothSidesOfAllFuturePaymentsWhenAsked() {
		ExpenseRepeatingTransferList list = start(ExpenseRepeatingTransferList.class,
				new Intent(RuntimeEnvironment.getApplication(), ExpenseRepeatingTransferList.class).putExtra("account", "Personal Expense"));
		// Menu item 0 opens the shared repeating form for a new transfer.
		shadowOf(list).clickMenuItem(0);
		Intent add = started(list);
		ExpenseRepeatingTransaction form = start(ExpenseRepeatingTransaction.class, add);
		type(form, R.id.expenseAmountRepeat, "25");
		type(form, R.id.expenseDescriptionRepeat, "To savings");
		type(form, R.id.numberOfPayment, "3");
		((android.widget.CheckBox) form.findViewById(R.id.processFutureTransaction)).setChecked(true);
		click(form.findViewById(R.id.expenseSave));
		// With no to-account in the payee field, the save is refused and no schedule is written.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_to_acct_msg), dialogMessage());
		assertTrue(rows("select * from expense_repeating").isEmpty());

		type(form, R.id.payeeRepeat, "Savings");
		click(form.findViewById(R.id.expenseSave));
		// Each payment is posted twice: out of Personal Expense with category Account Transfer,
		// and into Savings with subcategory Account Transfer.
		assertEquals(3, rows("select * from expense_report where account='Personal Expense' and category='Account Transfer'").size());
		assertEquals(3, rows("select * from expense_report where account='Savings' and subcategory='Account Transfer'").size());
		shadowOf(list).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		assertEquals(java.util.Arrays.asList("To savings"), shown(list));
	}
}
