/*
 * Drives the web pages through WebTestServer with form fields given as name-value pairs, then
 * checks the rendered page and the rows written to the database. Each test seeds accounts and
 * transactions through SharedTestData, starts a server, and sends a page name plus fields by get
 * or post. As the expected values show, text() yields the page's words separated by spaces, and
 * query joins columns with commas and rows with semicolons. The helpers at the bottom read one row
 * as a comma-joined string, so a whole row fits one assertEquals.
 */
package app.report;

import static app.report.WebTestServer.date;
import static app.report.WebTestServer.day;
import static app.report.WebTestServer.text;
import static com.garvador.SharedTestData.count;
import static com.garvador.SharedTestData.db;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.query;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.DateUtils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFormsTest {
	private WebTestServer server;

	@After public void stop() {
		// Runs even after a failed assertion; the null check covers a test that failed before the
		// server started.
		if (server != null) server.stop();
	}

	@Test public void activityListFiltersSearchesUpdatesDeletesAndDownloads() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		long now = System.currentTimeMillis();
		long lunch = expense("Cash", "30", "Food", "Lunch", "Cafe", "Lunch with Ann", now - 1000);
		long pay = expense("Cash", "100", "Income", "Salary", "Boss", "pay", now - 1000);
		// The 2L keeps the product a long: 2*365 days in milliseconds is 63,072,000,000, beyond
		// int's range.
		long booksDay = now - 2L * 365 * 24 * 3600 * 1000;
		long books = expense("Bank", "12", "Books", "", "Shop", "Books", booksDay);
		server = WebTestServer.start();
		String page = text(server.get("page", "activity", "account_select", "Cash", "date_range_select", "2"));
		// Income shows as 100.00 and the expense as -30.00, so the balance is 100 - 30 = 70.00.
		// The Bank row is absent because only Cash was asked for.
		assertTrue(page, page.contains("Receipt Cash " + day(now) + " 100.00 Boss Cash Income Cleared pay Cash " + day(now)
				+ " -30.00 Cafe Cash Food Cleared Lunch with Ann Total income 100.00 Total expense -30.00 Balance 70.00"));
		// Range 4 reaches the entry from two years back, and type 1 keeps only expenses: total
		// income is 0.00 and total expense -30 + -12 = -42.00.
		page = text(server.get("page", "activity", "account_select", "All", "date_range_select", "4", "type_select", "1"));
		assertTrue(page, page.contains("Receipt Bank " + day(booksDay) + " -12.00 Shop Cash Books Cleared Books Cash " + day(now) + " -30.00"));
		assertTrue(page, page.contains("Total income 0.00 Total expense -42.00 "));

		// The lower-case keyword still finds the description, and the answer names the field it
		// matched.
		assertEquals("Lunch with Ann - Description", server.get("page", "searchKeyword", "keyword", "ann"));
		server.get("page", "activity", "account_select", "Cash", "date_range_select", "2");
		page = text(server.get("page", "search", "keyword", "Lunch with Ann - Description"));
		// The search returns only the lunch, so total income is 0.00.
		assertTrue(page, page.contains("Receipt Cash " + day(now) + " -30.00 Cafe Cash Food Cleared Lunch with Ann Total income 0.00"));
		server.get("page", "activity", "account_select", "Cash", "date_range_select", "2");
		String csv = server.get("page", "download_activities");
		// The CSV writes the amount unsigned and unformatted (30), unlike the page's -30.00.
		assertTrue(csv, csv.contains(date(now) + ",Cash,30,Food,Lunch,Cash,Lunch with Ann,,Cafe,Cleared,"));
		assertTrue(csv, csv.contains(date(now) + ",Cash,100,Income,Salary,Cash,pay,,Boss,Cleared,"));

		// Both listed ids get the chosen field set to Void, as the next page shows, while the
		// income row stays Cleared.
		page = text(server.get("page", "update_activities", "rowId", lunch + "," + books, "update_name_select", "3",
				"update_value_select", "Void", "account_select", "All", "date_range_select", "4"));
		assertTrue(page, page.contains("Shop Cash Books Void Books Cash " + day(now) + " 100.00 Boss Cash Income Cleared pay Cash"));
		assertTrue(page, page.contains("Cafe Cash Food Void Lunch with Ann Total income 100.00 "));
		page = text(server.get("page", "delete_activities", "rowId", "" + pay, "account_select", "All", "date_range_select", "4"));
		// Deleting the income row brings income back to 0.00. The two Void rows still count in the
		// -42.00, and they are the two rows left.
		assertTrue(page, page.contains("Void Lunch with Ann Total income 0.00 Total expense -42.00 "));
		assertEquals(2, count("select * from expense_report"));
	}

	@Test public void transactionAddEditCopySaveNewAndMultipleEntry() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		server = WebTestServer.start();
		// The script fills the account list from the setting with index 0, the first account,
		// selected.
		assertTrue(server.get("page", "add").contains("fill('account_select', 'Cash,Bank', 0, false);"));
		Calendar now = Calendar.getInstance();
		// Name-value pairs reused for every action below: entry[3] is the amount value and the
		// last element is the page name.
		String[] entry = { "account_select", "Bank", "amount", "1,234.50", "category_select", "Food", "subcategory_select", "Lunch",
				"payment_method_select", "Cash", "description", "team lunch", "ref_num", "R1", "payee_payer_select", "Cafe",
				"status_select", "Cleared", "year_select", "" + now.get(Calendar.YEAR), "month_select", "" + (now.get(Calendar.MONTH) + 1),
				"day_select", "" + now.get(Calendar.DATE), "hour_select", "0", "minute_select", "5", "tags", "Business", "tax", "1.5",
				"quantity", "2", "unit_select", "Hour", "page", "save" };
		String page = new String(server.post(entry), "UTF-8");
		// Checked on the raw HTML, since the tag is not part of the text.
		assertTrue(page, page.contains("<tr bgcolor=#DCDCDC"));
		assertTrue(page, text(page).contains(" -1,234.50 1.5 Cafe Cash Food R1 Cleared Business 2 Hour team lunch Total income 0.00"));
		// The grouping comma typed in the amount is dropped when stored. property holds the payee,
		// and property4 joins quantity and unit with a space.
		assertEquals("Bank,1234.50,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(1));

		page = server.get("page", "add", "rowId", "1");
		// Editing row 1 selects index 1, which is Bank in "Cash,Bank".
		assertTrue(page, page.contains("value=\"team lunch\"") && page.contains("fill('account_select', 'Cash,Bank', 1, false);"));
		entry[3] = "99";
		entry[entry.length - 1] = "save";
		// save with rowId 1 overwrites row 1 in place.
		server.post(with(entry, "rowId", "1"));
		assertEquals("Bank,99,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(1));
		entry[3] = "7";
		entry[entry.length - 1] = "copy";
		// copy with rowId 1 writes a new row 2 and leaves row 1 unchanged.
		server.post(with(entry, "rowId", "1"));
		assertEquals("Bank,7,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(2));
		entry[3] = "8";
		entry[entry.length - 1] = "save_new";
		page = new String(server.post(with(entry, "rowId", "1")), "UTF-8");
		// save_new also adds a row (3) and answers with a blank form, amount and rowId empty,
		// ready for the next entry.
		assertTrue(page, page.contains("<input name=\"amount\" value=\"\">") && page.contains("name=\"rowId\" value=\"\""));
		assertEquals("Bank,8,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(3));
		// Row 1 still holds the 99 from the earlier save, so neither copy nor save_new changed it.
		assertEquals("Bank,99", query("select account, amount from expense_report where _id=1"));

		assertTrue(text(server.get("page", "add_multiple")).contains("Amount Account Category"));
		page = text(new String(server.post("page", "save_input_multiple", "amount1", "5", "account_select1", "Cash", "category_select1",
				"Income", "subcategory_select1", "Bonus", "date1", WebTestServer.date(now.getTimeInMillis()), "time1", "00:01",
				"description1", "tip", "quantity1", "", "amount3", "6", "account_select3", "Cash", "category_select3", "Food",
				"date3", WebTestServer.date(now.getTimeInMillis()), "time3", "00:02", "description3", "snack", "quantity3", ""), "UTF-8"));
		// Fields not sent are stored as null, and an empty quantity leaves property4 empty.
		assertEquals("Cash,5,Income,Bonus,tip,null,null,null,;Cash,6,Food,null,snack,null,null,null,", row(4) + ";" + row(5));
		String day = WebTestServer.day(now.getTimeInMillis());
		assertTrue(page, page.contains("Receipt Cash " + day + " 5.00 Income tip Cash " + day + " -6.00 Food snack Bank"));
	}

	@Test public void budgetAddEditDeleteAndItsTransactions() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		expense("Cash", "30", "Food", "Lunch", "Cafe", "lunch", System.currentTimeMillis() - 1000);
		expense("Cash", "20", "Car", "", "Garage", "oil", System.currentTimeMillis() - 1000);
		server = WebTestServer.start();
		// budget[9] is the amount, budget.length - 3 is the rowId value, and the last element is
		// the page name.
		String[] budget = { "accounts", "Cash", "categories", "Food", "subcategories", "", "frequency_select", "2", "amount", "100",
				"fromDate", "", "toDate", "", "paymentMethods", "", "tags", "", "description", "eating", "alert_amount", "80",
				"rowId", "", "page", "save_budget" };
		String page = new String(server.post(budget), "UTF-8");
		assertTrue(page, text(page).contains(DateUtils.getMonthRange(0) + " >> View transactions Delete Edit Account: Cash; Category: Food:All subcategories eating"));
		// Of the Monthly 100 on Food, 30 is spent, leaving 70. The 20 Car expense falls outside
		// the category.
		assertTrue(page, page.contains("var amounts = 'Monthly,30.00,70.0'.split(';');"));
		// Empty subcategories are stored as All.
		assertEquals("Cash,Food,All,2,100,eating,80", budgetRow(1));
		page = text(server.get("page", "budget_view_transaction", "rowId", "1"));
		assertTrue(page, page.contains("Receipt Cash " + WebTestServer.day(System.currentTimeMillis()) + " -30.00 Cafe Cash Food Cleared lunch Total income"));

		assertTrue(server.get("page", "budget", "rowId", "1").contains("<input name=\"amount\" value=\"100\">"));
		budget[9] = "120";
		budget[budget.length - 3] = "1";
		// Setting rowId 1 turns save into an update, so row 1 now holds 120.
		server.post(budget);
		assertEquals("Cash,Food,All,2,120,eating,80", budgetRow(1));
		budget[budget.length - 1] = "copy_budget";
		budget[9] = "50";
		// copy_budget with the same rowId adds row 2 at 50 instead of changing row 1.
		server.post(budget);
		assertEquals("Cash,Food,All,2,50,eating,80", budgetRow(2));
		server.get("page", "budget_delete", "rowId", "1");
		// After row 1 is deleted, only id 2 is left.
		assertEquals("2", query("select _id from expense_budget"));
	}

	@Test public void budgetPageLeavesOutSavingsGoalsAndIncome() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash");
		long now = System.currentTimeMillis() - 1000;
		expense("Cash", "30", "Food", "", "Cafe", "lunch", now);
		expense("Cash", "100", "Income", "Salary", "Boss", "pay", now);
		app.ui.ExpenseDatabase db = db();
		db.insert("expense_budget", db.budgetValues("Cash", "Travel", "All", "1002", "500", "goal", "", "", "", "", now));
		// Stored straight through the database with frequency values 1002 and 1004; the page must
		// show neither description.
		db.insert("expense_budget", db.budgetValues("Cash", "Travel", "All", "1004", "900", "trip", "", "2000-01-01;2099-01-01;NO", "", "", now));
		db.close();
		server = WebTestServer.start();
		server.post("accounts", "Cash", "categories", "", "frequency_select", "2", "amount", "100", "page", "save_budget");
		String page = new String(server.post("accounts", "Cash", "categories", "Food", "frequency_select", "4", "amount", "40",
				"fromDate", "2000-01-01", "toDate", "2099-01-01", "page", "save_budget"), "UTF-8");
		// The Monthly budget with no category counts the 30 lunch but not the 100 income, giving
		// 100 - 30 = 70.0; Custom Food gives 40 - 30 = 10.0.
		assertTrue(page, page.contains("var amounts = 'Monthly,30.00,70.0;Custom,30.00,10.0'.split(';');"));
		// A custom budget shows its range as from - to.
		assertTrue(page, text(page).contains("Category: Food:All subcategories 2000-01-01 - 2099-01-01 "));
		assertTrue(page, !page.contains("goal") && !page.contains("trip"));
	}

	@Test public void dailyBudgetCountsAnExpenseAtMidnight() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash");
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// The expense falls at exactly 00:00:00.000 today, the first instant of the day.
		midnight.set(Calendar.MILLISECOND, 0);
		expense("Cash", "30", "Food", "", "Cafe", "breakfast", midnight.getTimeInMillis());
		server = WebTestServer.start();
		String page = new String(server.post("accounts", "Cash", "categories", "Food", "frequency_select", "0", "amount", "100",
				"page", "save_budget"), "UTF-8");
		// 100 - 30 = 70.0 shows the midnight expense was counted in the Daily budget.
		assertTrue(page, page.contains("var amounts = 'Daily,30.00,70.0'.split(';');"));
	}

	@Test public void recurringEntryAndTransferAddEditStopDeleteAndTheirTransactions() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		server = WebTestServer.start();
		Calendar start = Calendar.getInstance();
		// Starting two months back puts three monthly due dates up to today, so three payments are
		// already posted.
		start.add(Calendar.MONTH, -2);
		String[] entry = { "account_select", "Cash", "amount", "50", "category_select", "Rent", "subcategory_select", "",
				"payment_method_select", "Cash", "description", "rent", "ref_num", "", "fee", "", "payee_payer_select", "Landlord",
				"status_select", "Cleared", "year_select", "" + start.get(Calendar.YEAR), "month_select", "" + (start.get(Calendar.MONTH) + 1),
				"day_select", "" + start.get(Calendar.DATE), "hour_select", "0", "minute_select", "1", "tax", "", "frequency_select", "5",
				"numberOfPayment", "12", "reminder_select", "0", "reminder_time_select", "0", "rowId", "", "page", "save_transfer" };
		String page = text(new String(server.post(entry), "UTF-8"));
		// "3 12" means three of the twelve payments have been made, each stored as a
		// Repeating:rent row.
		assertTrue(page, page.contains("Next payment on rent Cash Landlord -50.00 Monthly 3 12 "));
		assertEquals("50;50;50", query("select amount from expense_report where description='Repeating:rent'"));
		page = text(server.get("page", "transfer_view_transaction", "rowId", "1"));
		// Three rows of -50 give a total expense of -150.00.
		assertTrue(page, page.contains("Landlord Cash Rent Cleared Repeating:rent Total income 0.00 Total expense -150.00"));

		assertTrue(server.get("page", "recurring_edit", "rowId", "1").contains("<input name=\"amount\" value=\"50\">"));
		entry[3] = "60";
		// entry.length - 3 is the rowId value, so this post edits rule 1.
		entry[entry.length - 3] = "1";
		server.post(entry);
		// The edited rule comes back under id 2, and the three posted rows are rewritten to 60.
		assertEquals("2,60", query("select _id, amount from expense_repeating"));
		assertEquals("60;60;60", query("select amount from expense_report where description='Repeating:rent'"));

		// The transfer reuses entry's year, month and day values (indexes 21, 23, 25), so it
		// starts on the same date.
		String[] transfer = { "account_select", "Cash", "account_select_to", "Bank", "amount", "10", "category_select", "Account Transfer",
				"subcategory_select", "", "payment_method_select", "Cash", "description", "savings", "ref_num", "", "fee", "",
				"status_select", "Cleared", "year_select", entry[21], "month_select", entry[23], "day_select", entry[25], "hour_select", "0",
				"minute_select", "1", "tax", "", "frequency_select", "5", "numberOfPayment", "12", "reminder_select", "0",
				"reminder_time_select", "0", "rowId", "", "page", "save_transfer" };
		page = text(new String(server.post(transfer), "UTF-8"));
		assertTrue(page, page.contains("Next payment on savings Cash Bank 10 Monthly 3 12 "));
		// Each transfer payment writes two rows: Account Transfer out of Cash naming Bank, and
		// Income into Bank naming Cash.
		assertEquals("Cash,Account Transfer,Bank;Bank,Income,Cash", query("select distinct account, category, property"
				+ " from expense_report where description='Transfer:savings'"));
		// Stop removes transfer rule 3 but keeps its 6 posted rows (3 payments × 2). Delete
		// removes rule 2 and all of rent's rows, so 6 rows remain in total.
		server.get("page", "transfer_stop", "rowId", "3", "category_select", "Account Transfer");
		server.get("page", "transfer_delete", "rowId", "2", "category_select", "Rent");
		assertEquals(0, count("select * from expense_repeating"));
		assertEquals("6", query("select count(*) from expense_report where description='Transfer:savings'"));
		assertEquals(6, count("select * from expense_report"));
	}

	@Test public void notesAddEditDelete() throws Exception {
		server = WebTestServer.start();
		String page = text(new String(server.post("page", "save_note", "note_title", "Shopping", "note_content", "milk & eggs", "rowId", ""), "UTF-8"));
		// The & is escaped as &amp; in the page.
		assertTrue(page, page.contains("Shopping Delete milk &amp; eggs"));
		assertTrue(server.get("page", "note", "rowId", "1").contains("<input name=\"note_title\" size=60 value=\"Shopping\">"));
		server.post("page", "save_note", "note_title", "Shop", "note_content", "bread", "rowId", "1");
		server.post("page", "copy_note", "note_title", "Shop 2", "note_content", "bread", "rowId", "1");
		// Note 1 was edited in place, and copy_note added id 2 with note_order 2.
		assertEquals("1,Shop,bread,1;2,Shop 2,bread,2", query("select _id, note_title, note_content, note_order from expense_note"));
		page = text(server.get("page", "note_delete", "rowId", "1"));
		assertTrue(page, page.contains("Shop 2 Delete bread") && !page.contains("Shop Delete"));
		assertEquals(1, count("select * from expense_note"));
	}

	@Test public void noteSavedWithRowIdMinusOneIsAdded() throws Exception {
		server = WebTestServer.start();
		// A rowId of -1 adds a note, just as an empty one does; the table then holds only this
		// row.
		server.post("page", "save_note", "note_title", "Shopping", "note_content", "milk", "rowId", "-1");
		assertEquals("Shopping,milk", query("select note_title, note_content from expense_note"));
	}

	@Test public void debtsWithAPayment() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		server = WebTestServer.start();
		// Indexes 5, 7 and 13 are amount, category and description, and debt.length - 7 is the tag
		// value.
		String[] debt = { "payee_payer_select", "Tom", "account_select", "Cash", "amount", "100", "category_select", "Uncategorized",
				"subcategory_select", "", "payment_method_select", "Cash", "description", "loan to Tom", "ref_num", "", "status_select", "Cleared",
				"year_select", "2026", "month_select", "1", "day_select", "2", "hour_select", "10", "minute_select", "0",
				"due_year_select", "2027", "due_month_select", "1", "due_day_select", "2", "tag", "", "tax", "", "rowId", "", "page", "save_debt" };
		String page = text(new String(server.post(debt), "UTF-8"));
		// The columns show -100.00 lent, 0.00 received and 100.00 outstanding, then the start and
		// due dates.
		assertTrue(page, page.contains("Lend: Tom Cash -100.00 0.00 100.00 2026-01-02 2027-01-02 loan to Tom + Receive"));
		// On the debt, expense_tag holds the due date, and property3 carries the $Debt marker.
		assertEquals("Cash,100,Uncategorized,Tom,2027-01-02,$Debt", debtRow(1));

		// The payment form gets the debt's id in tag, pre-fills the outstanding balance as the
		// amount, and switches to income for a loan given.
		page = server.get("page", "debt_payment", "rowId", "", "tag", "1", "balance", "100.0");
		assertTrue(page, page.contains("name=\"tag\" value=\"1\"") && page.contains("<input name=\"amount\" value=\"100.0\">"));
		assertTrue(page, page.contains("setType('income');"));
		String[] payment = debt.clone();
		payment[5] = "40";
		payment[7] = "Income";
		payment[13] = "part";
		// Tag 1 links this payment to debt row 1.
		payment[debt.length - 7] = "1";
		page = text(new String(server.post(payment), "UTF-8"));
		// After the 40 payment, 100 - 40 = 60.00 remains outstanding.
		assertTrue(page, page.contains("Lend: Tom Cash -100.00 40.00 60.00 2026-01-02 2027-01-02 loan to Tom Receive: Tom Cash 40 40.0 60.00 2026-01-02 part + Receive"));
		// On a payment, expense_tag holds the debt's id instead of a date.
		assertEquals("Cash,40,Income,Tom,1,$Debt", debtRow(2));
		server.get("page", "debt_delete", "rowId", "2");
		// Deleting payment row 2 leaves only the debt row.
		assertEquals(1, count("select * from expense_report"));
	}

	private static String debtRow(long id) {
		return query("select account, amount, category, property, expense_tag, property3 from expense_report where _id=" + id);
	}

	private static String budgetRow(long id) {
		return query("select account, category, subcategory, frequency, amount, description, alert from expense_budget where _id=" + id);
	}

	private static String[] with(String[] pairs, String name, String value) {
		// Returns a longer copy, so the extra rowId pair never gets into entry itself.
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + 2);
		all[pairs.length] = name;
		all[pairs.length + 1] = value;
		return all;
	}

	private static String row(long id) {
		// Reads back the columns the transaction form writes, including tax and property4
		// (quantity and unit).
		return query("select account, amount, category, subcategory, description, property, expense_tag, tax, property4"
				+ " from expense_report where _id=" + id);
	}
}
