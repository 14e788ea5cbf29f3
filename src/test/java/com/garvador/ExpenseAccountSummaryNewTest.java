/*
 * Checks the summary screen for the month. It seeds shared records, picks a range in the toolbar
 * spinner and reads each list on the page the pager shows: totals, daily averages and breakdowns
 * by category, payee, payer, payment method and status. It then clicks a payee row to open its
 * transactions. Last, it picks the custom range twice and expects a fresh dialog each time.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.ui.DateUtils;

import com.garvador.pro.R;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountSummaryNewTest {

	/**
	 * Renders a list as "name amount;" per row. Each item is read as a map, so one string can
	 * check a whole list's order and values at once.
	 */
	private static String rows(View page, int list) {
		ListView view = (ListView) page.findViewById(list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < view.getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) view.getItemAtPosition(i);
			// Expense rows carry "expense" and income rows carry "income", so the amount falls
			// back to "income" when "expense" is absent. A row is never printed with a null amount
			// unless both keys are missing.
			out.append(m.get("name")).append(' ').append(m.get("expense") != null ? m.get("expense") : m.get("income")).append(';');
		}
		return out.toString();
	}

	@Test
	public void monthShowsTotalsAveragesAndEachBreakdown() {
		SummariesTestData.store();
		Intent intent = new Intent().putExtra("account", "All").putExtra("tabId", 0);
		ExpenseAccountSummaryNew activity = Robolectric.buildActivity(ExpenseAccountSummaryNew.class, intent).setup().get();
		NDSpinner spinner = (NDSpinner) activity.findViewById(R.id.toolbarSpinner);
		// After selecting item 1 of the spinner, the assertions below expect this month's figures.
		spinner.setSelection(1);
		SummariesTestData.idle();
		View page = null;
		// The fragment manager can hold several pages, so the page is the fragment whose position
		// matches the pager's current item.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (((ExpenseAccountSummaryNew.AccountSummaryFragment) f).position == ExpenseAccountSummaryNew.getPager().getCurrentItem())
				page = f.getView();
		}
		assertEquals("Income 500.00;Expense 150.00;Balance 350.00;", rows(page, R.id.totalList));
		// The averages divide the month's totals by today's day of the month. On the 10th, daily
		// income is 500.0 / 10 = 50 and daily expense is 150.0 / 10 = 15.
		int days = Calendar.getInstance().get(Calendar.DATE);
		assertEquals("Daily Income " + DateUtils.formatAmount(500.0 / days) + ";Daily Expense "
				+ DateUtils.formatAmount(150.0 / days) + ";", rows(page, R.id.averageList));
		assertEquals("Rent 100.00;Food 50.00;", rows(page, R.id.categoryList));
		assertEquals("Salary 500.00;", rows(page, R.id.incomeCategoryList));
		assertEquals("NAPA Realty 100.00;Shop 50.00;", rows(page, R.id.payeeList));
		assertEquals("Boss 500.00;", rows(page, R.id.payerList));
		assertEquals("Card 150.00;", rows(page, R.id.paymentMethodList));
		assertEquals("Cleared 150.00;", rows(page, R.id.statusList));

		// a payee whose name holds "NA" opens its own transaction
		ListView payees = (ListView) page.findViewById(R.id.payeeList);
		// Position 0 is "NAPA Realty", the first payee row asserted above.
		payees.performItemClick(payees, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExpenseCategoryExpandableActivities.class.getName(), started.getComponent().getClassName());
		// The started screen's where clause must match exactly that payee's single expense.
		assertEquals(1, SharedTestData.expenses(started.getStringExtra("whereClause")));

		// picking the custom range again opens its dialog again
		spinner.setSelection(4);
		// Keeps the dialog from the first selection so the reopened one can be told apart by
		// identity.
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.dismiss();
		spinner.setSelection(4);
		// Selecting the same item again must show a new dialog, not leave the dismissed one.
		assertEquals(true, ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
	}
}
