package com.garvador;

import static com.garvador.MoneyTestData.*;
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

import com.garvador.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SavingsTest {

	private static ExpenseSavingsFragmentList.BudgetSavingsFragment page(ExpenseSavingsFragmentList screen) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof ExpenseSavingsFragmentList.BudgetSavingsFragment
					&& ((ExpenseSavingsFragmentList.BudgetSavingsFragment) f).position == ExpenseSavingsFragmentList.getPager().getCurrentItem())
				return (ExpenseSavingsFragmentList.BudgetSavingsFragment) f;
		throw new AssertionError("no page");
	}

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
		transaction("Personal Expense", "300", "Income", "salary part", System.currentTimeMillis());
		transaction("Personal Expense", "80", "Food", "lunch", System.currentTimeMillis());
		Intent open = new Intent().putExtra("account", "Personal Expense");
		ExpenseSavingsFragmentList screen = start(ExpenseSavingsFragmentList.class,
				open.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ExpenseSavingsFragmentList.class));
		assertEquals("Monthly", ExpenseSavingsFragmentList.getPagerAdapter().getPageTitle(ExpenseSavingsFragmentList.getPager().getCurrentItem()));

		shadowOf(screen).clickMenuItem(R.id.add);
		Intent form = started(screen);
		assertEquals(ExpenseBudgetAdd.class.getName(), form.getComponent().getClassName());
		Intent result = save(form, "500");
		assertEquals("Monthly", result.getStringExtra("selected_period"));
		assertEquals("1002", rows("select * from expense_budget").get(0).get("frequency"));
		assertEquals("Income", rows("select * from expense_budget").get(0).get("category"));

		shadowOf(screen).receiveResult(form, Activity.RESULT_OK, result);
		idle();
		ListView list = (ListView) page(screen).rootView.findViewById(R.id.budgetList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("All accounts: 300.00 / 500.00", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertEquals(60, ((TextProgressBar) row.findViewById(R.id.progressBar)).getProgress());

		list.performItemClick(row, 1, 0);
		Intent edit = started(screen);
		assertEquals("500", edit.getStringExtra("amount"));
		assertEquals(2, edit.getIntExtra("period", -1));
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, save(edit, "600"));
		idle();
		assertEquals(1, rows("select * from expense_budget").size());
		assertEquals("600", rows("select * from expense_budget").get(0).get("amount"));

		final ListView shown = (ListView) page(screen).rootView.findViewById(R.id.budgetList);
		page(screen).onContextItemSelected(new RoboMenuItem(12) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(shown, 1, 0);
			}
		});
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows("select * from expense_budget").isEmpty());
	}
}
