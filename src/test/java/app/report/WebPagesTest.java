/*
 * Exercises the app's built-in web server end to end: each test seeds settings and transactions
 * through SharedTestData, starts a server on a free port with WebTestServer, then fetches or posts
 * pages over real HTTP. It checks either the visible text that WebTestServer.text leaves or the
 * chart script calls in the raw HTML. Starting the server loads settings from the database, so
 * every test seeds its settings before start(). The @After hook stops the server and resets static
 * state so the next test can start again. The last tests drive the server screen itself to check
 * the port check, the address refresh on a Wi-Fi change and the requested permissions.
 */
package app.report;

import static com.garvador.SharedTestData.count;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.query;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import app.ui.Colors;

import com.garvador.pro.R;
import com.garvador.webserver.WebserverActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Set by tests that start a server and left null by those that only build the screen, which is
	 * why stop() checks it before use.
	 */
	private WebTestServer server;

	@After public void stop() {
		// Frees the port and resets the statics WebTestServer.stop clears, so the next test's
		// start() begins from the same state.
		if (server != null) server.stop();
	}

	@Test public void homepageShowsEachAccountsBalanceIncomeAndExpense() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		long now = System.currentTimeMillis();
		expense("Cash", "100", "Income", "Salary", "Boss", "pay", now - 1000);
		expense("Cash", "30", "Food", "Lunch", "Cafe", "lunch", now - 1000);
		// This fee is three years old, so only the first two columns of the Bank row count it and
		// every later Bank column shows 0.00.
		expense("Bank", "5", "Fees", "", "Bank", "fee", now - 3L * 365 * 24 * 3600 * 1000);
		server = WebTestServer.start();
		String page = WebTestServer.text(server.get("page", "homepage", "accounts", "All"));
		// Cash's 100 income less its 30 expense gives 70.00 in the first six columns, then 100.00
		// in the next four and 30.00 in the last four.
		assertTrue(page, page.contains("Cash 70.00 70.00 70.00 70.00 70.00 70.00 100.00 100.00 100.00 100.00 30.00 30.00 30.00 30.00 "));
		assertTrue(page, page.contains("Bank -5.00 -5.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 0.00 "));
		// Total adds the rows column by column: 70 + (−5) = 65 in the first two columns, and 70 +
		// 0 = 70 after them.
		assertTrue(page, page.contains("Total 65.00 65.00 70.00 70.00 70.00 70.00 100.00 100.00 100.00 100.00 30.00"));
		// Naming both configured accounts must render exactly the same page as "All".
		assertEquals(page, WebTestServer.text(server.get("page", "homepage", "accounts", "Cash", "accounts", "Bank")));

		// The rent is added after the server started, and the summary below still counts it, so
		// the page reads the database on each request.
		expense("Bank", "2000", "Rent", "", "Landlord", "rent", now - 1000);
		String html = server.get("page", "summary", "accounts", "Cash", "accounts", "Bank");
		page = WebTestServer.text(html);
		// Expense 2,035 = 2,000 rent + 30 food + 5 fee, and balance 100 − 2,035 = −1,935; the
		// three-year-old fee still counts here.
		assertTrue(page, page.contains("TOTAL AMOUNT Income 100.00 Expense 2,035.00 Balance -1,935.00 "));
		// Expense categories run from largest to smallest, and income is listed on its own by
		// subcategory, here Salary.
		assertTrue(page, page.contains("CATEGORY AMOUNT Rent 2,000.00 Food 30.00 Fees 5.00 INCOME CATEGORY AMOUNT Salary 100.00 "));
		assertTrue(page, page.contains("PAYEE AMOUNT Landlord 2,000.00 Cafe 30.00 Bank 5.00 PAYER AMOUNT Boss 100.00 "));
		// The chart data sits inside a script, which text() strips, so this check runs on the raw
		// HTML with its comma lists.
		assertTrue(html, html.contains("'Rent,Food,Fees'.replace(/,/g, ';'), '2000.00,30.00,5.00'.replace(/,/g, ';'), 'red'"));

		// The monthly chart labels its bar with yyyy-MM of the current month, formatted with
		// Locale.US to match the page.
		String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date(now));
		page = server.get("page", "chart_monthly_balance", "accounts", "Cash");
		// For Cash the pipe-separated values are 100 income, 30 expense and their difference of
		// 70.
		assertTrue(page, page.contains("bars('chart', '" + month + "', '100.00|30.00|70.00', 'blue', null);"));
	}

	@Test public void backupPageExportsAndImportsTheDatabaseCsvAndReceipts() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash");
		expense("Cash", "30", "Food", "Lunch", "Cafe", "lunch", System.currentTimeMillis());
		server = WebTestServer.start();
		assertTrue(server.get("page", "backup").contains("<input type=\"submit\" value=\"Export to PC\">"));

		byte[] database = server.post("page", "backup_db_export");
		// An exported database must start with the standard SQLite file header.
		assertEquals("SQLite format 3", new String(database, 0, 15, "US-ASCII"));
		String csv = new String(server.post("page", "backup_csv_export", "account_select", "Cash"), "UTF-8");
		assertTrue(csv, csv.contains(",Cash,30,Food,Lunch,Cash,lunch,,Cafe,Cleared,"));

		// Added after the export, so a database import that replaces the table should leave only
		// the exported row.
		expense("Cash", "99", "Food", "", "", "after the export", System.currentTimeMillis());
		assertTrue(server.upload("backup_db_import", "dbfilename", "old.db", database).contains("Dropbox upload successful"));
		// One row left shows the import replaced expense_report instead of appending to it.
		assertEquals(1, count("select * from expense_report"));
		// The same bytes under a name without the .db extension are refused on the name alone.
		assertTrue(server.upload("backup_db_import", "dbfilename", "old.txt", database).contains("with .db extension"));

		String file = "Date,Account,Amount,Category,Subcategory,Payment Method,Description\n2025-01-02,Cash,7,Food,,Cash,imported\n";
		assertTrue(server.upload("backup_csv_import", "csvfilename", "in.csv", file.getBytes("UTF-8")).contains("successful"));
		// The CSV row gets _id 2 because the database import left a single row before it.
		assertEquals("Cash,7,imported", query("select account, amount, description from expense_report where _id=2"));

		assertTrue(server.upload("backup_receipt_import", "filename", "r1.jpg", new byte[] { 1, 2, 3 }).contains("successful"));
		// The upload is stored under its own file name in Colors.receiptDir with all three bytes.
		assertEquals(3, new File(Colors.receiptDir, "r1.jpg").length());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.post("page", "backup_receipt_export")));
		// Skips entries until r1.jpg; getNextEntry returns null at the end of the zip, so a
		// missing entry fails the test with an exception.
		for (ZipEntry entry = zip.getNextEntry(); !"r1.jpg".equals(entry.getName()); entry = zip.getNextEntry()) {
		}
		// The three-byte entry should come back whole in one read into the ten-byte buffer.
		assertEquals(3, zip.read(new byte[10]));
	}

	@Test public void settingsPagesSaveListsAndSaveAndDeleteCategories() throws Exception {
		server = WebTestServer.start();
		assertTrue(WebTestServer.text(server.get("page", "settings_payment_method")).contains("Cash Check Credit Card"));
		// Blank lines and surrounding spaces are dropped, so "Cash\n\n Voucher \n" is saved as
		// "Cash,Voucher".
		String page = WebTestServer.text(new String(server.post("page", "save_settings_payment_method", "value", "Cash\n\n Voucher \n"), "UTF-8"));
		assertTrue(page, page.contains("Payment method One item per line."));
		assertEquals("Cash,Voucher", setting("PAYMENT_METHOD_KEY"));
		server.post("page", "save_settings_exclude_transfer", "type", "string", "value", "YES");
		assertEquals("YES", setting("excludeTransfer"));

		server.post("page", "save_settings_category", "category", "Food", "subcategory", "Lunch, Dinner");
		server.post("page", "save_settings_category", "category", "Car", "subcategory", "");
		// Posting Food with Lunch a second time must not list Lunch twice; the table ends with
		// three rows.
		page = WebTestServer.text(new String(server.post("page", "save_settings_category", "category", "Food", "subcategory", "Lunch"), "UTF-8"));
		// Categories and their subcategories are listed alphabetically, each with its own delete
		// link.
		assertTrue(page, page.contains("Car Delete Food Delete Dinner x Lunch x Category"));
		assertEquals(3, count("select * from expense_category"));
		// Row 1 held Lunch, so deleting it by rowId leaves only Dinner under Food.
		page = WebTestServer.text(server.get("page", "delete_settings_category", "rowId", "1"));
		assertTrue(page, page.contains("Car Delete Food Delete Dinner x Category"));
		// Deleting by category name removes Food with all its subcategories, leaving only Car's
		// row.
		server.get("page", "delete_settings_category", "category", "Food");
		assertEquals(1, count("select * from expense_category"));
	}

	@Test public void descriptionAndPayeeAutocomplete() throws Exception {
		expense("Cash", "30", "Food", "", "Corner Cafe", "Lunch with Ann", System.currentTimeMillis());
		expense("Cash", "9", "Food", "", "Bakery", "Bread", System.currentTimeMillis());
		server = WebTestServer.start();
		// Description search matches a substring and answers with the bare matching description.
		assertEquals("Lunch with Ann", server.get("page", "searchDescription", "description", "with"));
		// Payee search ignores case: "cafe" finds "Corner Cafe".
		assertEquals("Corner Cafe", server.get("page", "searchPayeePayer", "payeePayer", "cafe"));
	}


	@Test public void predefinedAndCustomizedCharts() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		long now = System.currentTimeMillis();
		expense("Cash", "30", "Food", "Lunch", "Cafe", "lunch", now - 1000);
		expense("Cash", "12", "Food", "Dinner", "Inn", "dinner", now - 1000);
		expense("Bank", "20", "Car", "", "Garage", "oil", now - 1000);
		expense("Bank", "100", "Income", "Salary", "Boss", "pay", now - 1000);
		server = WebTestServer.start();
		String html = server.get("page", "chart", "accounts", "All");
		// Across all accounts Food sums to 30 + 12 = 42 and Car to 20, and Income is left out of
		// this expense chart.
		assertTrue(html, html.contains("<h3>Category</h3>") && html.contains("bars('chart', 'Food;Car', '42.00;20.00', 'red', null);"));
		html = server.get("page", "chart_payee", "accounts", "Cash", "accounts", "Bank");
		// The payee chart lists Inn 12, Garage 20 and Cafe 30, an order other than the category
		// chart's largest first.
		assertTrue(html, html.contains("<h3>Payee</h3>") && html.contains("bars('chart', 'Inn;Garage;Cafe', '12.00;20.00;30.00', 'red', null);"));
		html = server.get("page", "chart_income_category", "accounts", "Bank");
		// Income subcategories are charted in green, here the single Salary entry from Bank.
		assertTrue(html, html.contains("bars('chart', 'Salary', '100.00', 'green', null);"));

		html = server.get("page", "customized_chart", "chart_type_select", "8", "category_select", "Food", "accounts", "Cash", "date_type_select", "0");
		// With Food chosen, the customized chart splits Food into category:subcategory bars: Lunch
		// 30 and Dinner 12 for Cash.
		assertTrue(html, html.contains("<h3>Subcategory</h3>") && html.contains("bars('chart', 'Food:Lunch;Food:Dinner', '30.00;12.00', 'red',"));
		// The page value packs the drill-down target as bar-activity, heading and label joined by
		// pipes, and account_select picks the account.
		html = WebTestServer.text(server.get("page", "bar-activity|Subcategory|Food:Lunch", "account_select", "Cash"));
		// The listed row shows the expense negated as −30.00, dated in the form WebTestServer.day
		// produces.
		assertTrue(html, html.contains("Receipt Cash " + WebTestServer.day(now) + " -30.00 Cafe Cash Food Cleared lunch Total income 0.00"));
	}

	@Test public void drillDownForAllAccountsListsEveryAccountsTransactions() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		expense("Cash", "30", "Food", "", "Cafe", "lunch", System.currentTimeMillis() - 1000);
		expense("Bank", "12", "Food", "", "Shop", "bread", System.currentTimeMillis() - 1000);
		server = WebTestServer.start();
		String page = WebTestServer.text(server.get("page", "bar-activity|Category|Food", "account_select", "All"));
		// With "All" the drill-down takes both accounts' Food entries: −30 − 12 = −42.00.
		assertTrue(page, page.contains("Total income 0.00 Total expense -42.00 "));
	}

	@Test public void homepageShowsAnAccountWhoseNameHasADollarSign() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Travel $5");
		expense("Travel $5", "5", "Food", "", "Cafe", "tea", System.currentTimeMillis() - 1000);
		server = WebTestServer.start();
		String page = WebTestServer.text(server.get("page", "homepage", "accounts", "All"));
		// The account name keeps its dollar sign and space unchanged in the homepage row.
		assertTrue(page, page.contains("Travel $5 -5.00 -5.00 "));
	}

	@Test public void homepageConvertsAnAccountsPeriodTotalsByItsExchangeRate() throws Exception {
		setting("MY_ACCOUNT_NAMES", "Cash,Bank");
		// A setting keyed by the account name holds its rate, so Bank's 5.00 expense is shown as
		// 10.00 at a rate of 2.
		setting("Bank", "2");
		expense("Bank", "5", "Food", "", "Cafe", "tea", System.currentTimeMillis() - 1000);
		server = WebTestServer.start();
		String page = WebTestServer.text(server.get("page", "homepage", "accounts", "All"));
		// Every period column converts the same way: −10.00 net, 0.00 income and 10.00 expense.
		assertTrue(page, page.contains("-10.00 -10.00 -10.00 -10.00 0.00 0.00 0.00 0.00 10.00 10.00 10.00 10.00 Total"));
	}

	@Test public void portZeroIsRefusedWithItsMessage() throws Exception {
		// Passing 0 directly bypasses the free-port lookup, which only a negative port triggers.
		server = new WebTestServer(0);
		// Running the main looper lets the refusal snackbar appear before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView snackbar = server.activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("The PORT 0 doesn't work, please change it between 1000 and 9999.", snackbar.getText().toString());
		assertEquals(false, WebserverActivity.serverRunning);
	}

	@Test public void theAddressFollowsAWifiChange() throws Exception {
		// Built without WebTestServer, so no server is started; only the address line of the
		// screen is under test.
		WebserverActivity activity = Robolectric.buildActivity(WebserverActivity.class).setup().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.23"));
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// Idling delivers the broadcast to the screen's receiver, which rereads the Wi-Fi address
		// into the address line.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://192.168.7.23:", ((TextView) activity.findViewById(R.id.textViewIpAccess)).getText().toString());
	}

	@Test public void theScreenAsksForTheWifiAndNetworkStateItReads() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Reads the permissions the app's manifest requests, as the package manager reports them.
		List<String> asked = Arrays.asList(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		assertTrue(asked.toString(), asked.contains(Manifest.permission.ACCESS_WIFI_STATE)
				&& asked.contains(Manifest.permission.ACCESS_NETWORK_STATE));
	}
}
