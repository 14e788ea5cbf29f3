package app.report;

import static app.report.WebTestServer.date;
import static app.report.WebTestServer.day;
import static app.report.WebTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFormsTest {
	private WebTestServer server;

	@After public void stop() {
		if (server != null) server.stop();
	}

	@Test public void activityListFiltersSearchesUpdatesDeletesAndDownloads() throws Exception {
		WebTestServer.setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		long now = System.currentTimeMillis();
		long lunch = WebTestServer.expense("Cash", "30", "Food", "Lunch", "Cafe", "Lunch with Ann", now - 1000);
		long pay = WebTestServer.expense("Cash", "100", "Income", "Salary", "Boss", "pay", now - 1000);
		long booksDay = now - 2L * 365 * 24 * 3600 * 1000;
		long books = WebTestServer.expense("Bank", "12", "Books", "", "Shop", "Books", booksDay);
		server = WebTestServer.start();
		String page = text(server.get("page", "activity", "account_select", "Cash", "date_range_select", "2"));
		assertTrue(page, page.contains("Receipt Cash " + day(now) + " 100.00 Boss Cash Income Cleared pay Cash " + day(now)
				+ " -30.00 Cafe Cash Food Cleared Lunch with Ann Total income 100.00 Total expense -30.00 Balance 70.00"));
		page = text(server.get("page", "activity", "account_select", "All", "date_range_select", "4", "type_select", "1"));
		assertTrue(page, page.contains("Receipt Bank " + day(booksDay) + " -12.00 Shop Cash Books Cleared Books Cash " + day(now) + " -30.00"));
		assertTrue(page, page.contains("Total income 0.00 Total expense -42.00 "));

		assertEquals("Lunch with Ann - Description", server.get("page", "searchKeyword", "keyword", "ann"));
		server.get("page", "activity", "account_select", "Cash", "date_range_select", "2");
		page = text(server.get("page", "search", "keyword", "Lunch with Ann - Description"));
		assertTrue(page, page.contains("Receipt Cash " + day(now) + " -30.00 Cafe Cash Food Cleared Lunch with Ann Total income 0.00"));
		server.get("page", "activity", "account_select", "Cash", "date_range_select", "2");
		String csv = server.get("page", "download_activities");
		assertTrue(csv, csv.contains(date(now) + ",Cash,30,Food,Lunch,Cash,Lunch with Ann,,Cafe,Cleared,"));
		assertTrue(csv, csv.contains(date(now) + ",Cash,100,Income,Salary,Cash,pay,,Boss,Cleared,"));

		page = text(server.get("page", "update_activities", "rowId", lunch + "," + books, "update_name_select", "3",
				"update_value_select", "Void", "account_select", "All", "date_range_select", "4"));
		assertTrue(page, page.contains("Shop Cash Books Void Books Cash " + day(now) + " 100.00 Boss Cash Income Cleared pay Cash"));
		assertTrue(page, page.contains("Cafe Cash Food Void Lunch with Ann Total income 100.00 "));
		page = text(server.get("page", "delete_activities", "rowId", "" + pay, "account_select", "All", "date_range_select", "4"));
		assertTrue(page, page.contains("Void Lunch with Ann Total income 0.00 Total expense -42.00 "));
		assertEquals(2, WebTestServer.count("expense_report"));
	}

	@Test public void transactionAddEditCopySaveNewAndMultipleEntry() throws Exception {
		WebTestServer.setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		server = WebTestServer.start();
		assertTrue(server.get("page", "add").contains("fill('account_select', 'Cash,Bank', 0, false);"));
		Calendar now = Calendar.getInstance();
		String[] entry = { "account_select", "Bank", "amount", "1,234.50", "category_select", "Food", "subcategory_select", "Lunch",
				"payment_method_select", "Cash", "description", "team lunch", "ref_num", "R1", "payee_payer_select", "Cafe",
				"status_select", "Cleared", "year_select", "" + now.get(Calendar.YEAR), "month_select", "" + (now.get(Calendar.MONTH) + 1),
				"day_select", "" + now.get(Calendar.DATE), "hour_select", "0", "minute_select", "5", "tags", "Business", "tax", "1.5",
				"quantity", "2", "unit_select", "Hour", "page", "save" };
		String page = new String(server.post(entry), "UTF-8");
		assertTrue(page, page.contains("<tr bgcolor=#DCDCDC"));
		assertTrue(page, text(page).contains(" -1,234.50 1.5 Cafe Cash Food R1 Cleared Business 2 Hour team lunch Total income 0.00"));
		assertEquals("Bank,1234.50,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(1));

		page = server.get("page", "add", "rowId", "1");
		assertTrue(page, page.contains("value=\"team lunch\"") && page.contains("fill('account_select', 'Cash,Bank', 1, false);"));
		entry[3] = "99";
		entry[entry.length - 1] = "save";
		server.post(with(entry, "rowId", "1"));
		assertEquals("Bank,99,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(1));
		entry[3] = "7";
		entry[entry.length - 1] = "copy";
		server.post(with(entry, "rowId", "1"));
		assertEquals("Bank,7,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(2));
		entry[3] = "8";
		entry[entry.length - 1] = "save_new";
		page = new String(server.post(with(entry, "rowId", "1")), "UTF-8");
		assertTrue(page, page.contains("<input name=\"amount\" value=\"\">") && page.contains("name=\"rowId\" value=\"\""));
		assertEquals("Bank,8,Food,Lunch,team lunch,Cafe,Business,1.5,2 Hour", row(3));
		assertEquals("Bank,99", WebTestServer.query("select account, amount from expense_report where _id=1"));

		assertTrue(text(server.get("page", "add_multiple")).contains("Amount Account Category"));
		page = text(new String(server.post("page", "save_input_multiple", "amount1", "5", "account_select1", "Cash", "category_select1",
				"Income", "subcategory_select1", "Bonus", "date1", WebTestServer.date(now.getTimeInMillis()), "time1", "00:01",
				"description1", "tip", "quantity1", "", "amount3", "6", "account_select3", "Cash", "category_select3", "Food",
				"date3", WebTestServer.date(now.getTimeInMillis()), "time3", "00:02", "description3", "snack", "quantity3", ""), "UTF-8"));
		assertEquals("Cash,5,Income,Bonus,tip,null,null,null,;Cash,6,Food,null,snack,null,null,null,", row(4) + ";" + row(5));
		String day = WebTestServer.day(now.getTimeInMillis());
		assertTrue(page, page.contains("Receipt Cash " + day + " 5.00 Income tip Cash " + day + " -6.00 Food snack Bank"));
	}

	private static String[] with(String[] pairs, String name, String value) {
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + 2);
		all[pairs.length] = name;
		all[pairs.length + 1] = value;
		return all;
	}

	private static String row(long id) {
		return WebTestServer.query("select account, amount, category, subcategory, description, property, expense_tag, tax, property4"
				+ " from expense_report where _id=" + id);
	}
}
