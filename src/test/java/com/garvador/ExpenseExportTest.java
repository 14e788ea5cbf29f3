/*
 * Round-trips transactions through the CSV export and import. Two rows are written with a ";"
 * delimiter, and one description holds the delimiter, quotes and a newline. The table is emptied,
 * the file is imported and every field is compared. The new account names must also be recorded. A
 * missing file must import nothing and return false.
 */
package com.garvador;

import static com.garvador.SharedTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		restoreManager();
	}

	@Test
	public void exportsACsvAndImportsItBackIntoAnEmptyDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		// With ";" as the delimiter, the description's ";" must be quoted to survive the round
		// trip.
		setting("csv_delimiter", ";");
		ExpenseDatabase db = db();
		db.insert("expense_report", db.createExpenseValues("Travel", "12.5", "Car", "Fuel", "Card", "Gas; \"full\" tank\nnorth",
				"R1", "Shell", "Cleared", "", "trip", "1.2", "$Debt", "40 l", "", 1700000000000L, 1L));
		db.insert("expense_report", db.createExpenseValues("Cash", "100", "Income", "Salary", "", "Pay", "", "", "", "",
				"", "", "", "", "", 1700100000000L, 1L));
		// the backup screen's CSV export
		String csv = ExpenseAccountActivities.loadTransactions(db, "", new ArrayList<>(), true, "expensed ASC");
		String dir = context.getExternalCacheDir().getPath();
		assertTrue(ExpenseExport.writeFile(dir, "expensemanager.csv", csv));
		db.execSQL("DELETE from expense_report");
		// The database is closed before import, which uses its own connection through the context.
		db.close();

		assertTrue(ExpenseExport.importCsv(context, dir + "/expensemanager.csv", null));

		// Every exported field must come back unchanged, including the quotes and the line break.
		assertEquals("Travel,12.5,Car,Fuel,Card,Gas; \"full\" tank\nnorth,R1,Shell,Cleared,trip,1.2,$Debt,40 l", query("select account,"
				+ " amount, category, subcategory, payment_method, description, reference_number, property, status, expense_tag, tax,"
				+ " property3, property4 from expense_report where category='Car'"));
		// Imported dates carry only the day, so the time is the start of that day in the app's
		// date format.
		assertEquals("Cash," + ExpenseUtils.dayStart(app.ui.DateUtils.formatDate(1700100000000L, ExpenseManager.dateFormat)),
				query("select account, expensed from expense_report where category='Income'"));
		// Importing adds the file's accounts to the stored account list after the existing one.
		assertEquals("Personal Expense,Travel,Cash", setting("MY_ACCOUNT_NAMES"));
	}

	@Test
	public void aMissingFileImportsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		// A path that does not exist returns false and leaves the table empty.
		assertFalse(ExpenseExport.importCsv(context, context.getCacheDir() + "/none.csv", null));
		assertEquals("", query("select amount from expense_report"));
	}
}
