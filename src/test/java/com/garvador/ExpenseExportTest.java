package com.garvador;

import static com.garvador.TransactionsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.ui.ExpenseDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpenseExportTest {

	@After
	public void restoreAccounts() {
		ExpenseManager.accountNames = "Personal Expense";
	}

	@Test
	public void exportsACsvAndImportsItBackIntoAnEmptyDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		ExpenseDatabase db = db();
		ExpenseUtils.setPreference(context, db, "expense_preference", "csv_delimiter", ";");
		db.insert("expense_report", db.createExpenseValues("Travel", "12.5", "Car", "Fuel", "Card", "Gas; \"full\" tank\nnorth",
				"R1", "Shell", "Cleared", "", "trip", "1.2", "$Debt", "40 l", "", 1700000000000L, 1L));
		db.insert("expense_report", db.createExpenseValues("Cash", "100", "Income", "Salary", "", "Pay", "", "", "", "",
				"", "", "", "", "", 1700100000000L, 1L));
		// the backup screen's CSV export
		String csv = ExpenseAccountActivities.loadTransactions(db, "", new ArrayList<>(), true, "expensed ASC");
		String dir = context.getExternalCacheDir().getPath();
		assertTrue(ExpenseExport.writeFile(dir, "expensemanager.csv", csv));
		db.execSQL("DELETE from expense_report");
		db.close();

		assertTrue(ExpenseExport.importCsv(context, dir + "/expensemanager.csv", null));

		String[] columns = { "account", "amount", "category", "subcategory", "payment_method", "description", "reference_number",
				"property", "status", "expense_tag", "tax", "property3", "property4" };
		assertEquals("account=Travel amount=12.5 category=Car subcategory=Fuel payment_method=Card description=Gas; \"full\" tank\nnorth "
				+ "reference_number=R1 property=Shell status=Cleared expense_tag=trip tax=1.2 property3=$Debt property4=40 l",
				row("category='Car'", columns));
		assertEquals("account=Cash expensed=" + ExpenseUtils.dayStart(app.ui.DateUtils.formatDate(1700100000000L, ExpenseManager.dateFormat)),
				row("category='Income'", "account", "expensed"));
		db = db();
		assertEquals("Personal Expense,Travel,Cash", ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", ""));
		db.close();
	}

	@Test
	public void aMissingFileImportsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(ExpenseExport.importCsv(context, context.getCacheDir() + "/none.csv", null));
		assertNull(row("1=1", "amount"));
	}
}
