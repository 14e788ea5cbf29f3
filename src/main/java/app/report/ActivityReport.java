/*
 * Builds the HTML of the activity page by reading the activity.html asset, replacing placeholder
 * tokens in it and filling it with a table of matching transactions and their totals.
 * renderActivity, renderSearch and renderFromPage each turn request parameters into an SQL where
 * clause, pass it to buildReportTable, and finish with localizeLabels, which fills the label
 * tokens and wraps the page. updateExpenseField and deleteExpenses change rows and then redraw
 * through renderActivity. Two pieces of static state link the calls: columnByKeyword is handed to
 * ExpenseSearch.findKeywords by searchKeywords and read by renderSearch, and
 * ExpenseManager.selectedAccounts is set by renderActivity and read by renderSearch.
 */
package app.report;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseSearch;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods plus one static map, so every caller shares that map.
 */
public class ActivityReport {
	/**
	 * renderSearch looks up a keyword here in its "@@@" form to find the column it belongs to, so
	 * a matching entry must already be present when a search is rendered.
	 */
	public static Map<String, String> columnByKeyword = new HashMap<>();

	// Renders the activity page. It includes a condition selection for date range,
	// account and transaction type (expense or income)
	public static String renderActivity(Context context, ExpenseDatabase database, Map<String, String> parameters,
			List<Long> alreadySelected) {
		// Starts empty so that if reading the asset or building the query throws, localizeLabels
		// below still runs and the caller gets a wrapped page with no content.
		String activityDetailsPage = "";
		try {
			activityDetailsPage = WebPageHandler.readAsset(context, "activity.html");
			// account parameter
			String accountNames = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountNames);
			// An "All" choice is offered only when there are two or more accounts; with a single
			// account, index 0 is that account itself.
			if (accountList.size() > 1) {
				accountNames = "All," + accountNames;
				accountList.add(0, "All");
			}
			// Example: accounts "Home,Work" give the choice list "All,Home,Work", and
			// account_select "Work" yields index 2; a name that is not in the list makes indexOf
			// return -1.
			activityDetailsPage = activityDetailsPage.replace("accountListStr", accountNames);

			int accountIndex = 0;
			String selectedAccount = parameters.get("account_select");
			if (selectedAccount != null) {
				accountIndex = accountList.indexOf(selectedAccount);
			}
			// the accounts a keyword search from this page looks in
			ExpenseManager.selectedAccounts = selectedAccount == null || "All".equals(selectedAccount) ? accountNames : selectedAccount;
			activityDetailsPage = activityDetailsPage.replaceAll("account_default_index", accountIndex + "");
			// Each flag controls one optional column in buildReportTable: 0 tax, 1 payee/payer, 2
			// payment method, 3 category, 4 reference, 5 status, 6 tag, 7 quantity, 8 description,
			// 9 receipt.
			boolean [] columnVisibilities = new boolean[] {true, true, true, true, true, true, true, true, true, true};
			// type parameter: 1 is expense, 2 is income
			String whereClause = "";
			// Only 1 and 2 add a filter; any other number leaves both expenses and income in the
			// result.
			int selectedTypeIndex = StringUtils.parseInt(parameters.get("type_select"));
			if (selectedTypeIndex == 1) {
				// This filter compares the category to 'Income' exactly, while buildReportTable
				// sorts rows into income and expense by an upper-cased "INCOME" prefix.
				whereClause = "category!='Income'";
			}
			if (selectedTypeIndex == 2) {
				whereClause = "category='Income'";
			}
			
			// The account condition is added only for a named account, not for "All". It is joined
			// with AND when a type condition is already present; the first condition never gets a
			// leading AND.
			if (selectedAccount != null) {
				if (!"All".equals(selectedAccount)) {
					if ("".equals(whereClause)) {
						whereClause = "account" + "='" + escapeSql(selectedAccount) + "'";
					} else {
						whereClause += " AND " + "account" + "='" + escapeSql(selectedAccount) + "'";
					}
				}
			}
			// date range parameter
			int selectedDateRangeIndex = StringUtils.parseInt(parameters.get("date_range_select"));
			String dateRangeStr = ExpenseUtils.getDateRange(selectedDateRangeIndex);
			if (!"".equals(dateRangeStr)) {
				String[] dateRangeArr = dateRangeStr.split(",");
				if ("".equals(whereClause)) {
					whereClause = "expensed" + ">=" + dateRangeArr[0] + " and " + "expensed"
							+ "<" + dateRangeArr[1];
				} else {
					whereClause += " AND " + "expensed" + ">=" + dateRangeArr[0] + " and " + "expensed"
							+ "<" + dateRangeArr[1];
				}
			}
			// Rows whose ids are in alreadySelected are shaded in the table so that an earlier
			// selection stays visible.
			String activityTable = buildReportTable(context, whereClause, columnVisibilities, alreadySelected);
			activityDetailsPage = activityDetailsPage.replace("activity_table", activityTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try, so label tokens are replaced and the page is wrapped even when
		// building the table failed.
		activityDetailsPage = localizeLabels(context, activityDetailsPage, database);
		return activityDetailsPage;
	}

	// render list of transactions with check boxes
	public static String buildReportTable(Context context, String whereClause, boolean[] columnVisibilities, List<Long> alreadySelected) {
		// create the content
		ExpenseDatabase database = new ExpenseDatabase(context);
		// loadTransactions fills this list with one map per row and returns the query text; the
		// order requested is expensed descending.
		List<Map<String, Object>> transactionList = new ArrayList<Map<String, Object>>();
		String sqlQuery = ExpenseAccountActivities.loadTransactions(database, whereClause, transactionList, true, "expensed" + " DESC");
		// Passes the query text, not the rows, to ExpenseExport.writeFile as tmp.csv in the
		// external cache directory. This happens before the try, so a failure here is not caught
		// by this method.
		ExpenseExport.writeFile(context.getExternalCacheDir().getPath(), "tmp.csv", sqlQuery);
		Resources resources = context.getResources();
		// HtmlPageBuilder.appendCell returns the buffer, and each call reassigns it so the chain
		// keeps one buffer.
		StringBuffer reportString = new StringBuffer();
		try {
			// start draw the table
			reportString.append("<hr><table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%><tr>");
			// headers
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "1%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.account), 0, "8%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.date), 0, "6%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.amount), 0, "6%", "BLACK", "left");
			// The optional headers follow the index order of columnVisibilities; the body and
			// summary rows test the same indexes in the same order.
			if (columnVisibilities[0]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.tax_vax), 0, "5%", "BLACK", "left");
			}
			if (columnVisibilities[1]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.payee_payer), 0, "10%", "BLACK", "left");
			}
			if (columnVisibilities[2]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.payment_method), 0, "10%", "BLACK", "left");
			}
			if (columnVisibilities[3]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.category), 0, "12%", "BLACK", "left");
			}
			if (columnVisibilities[4]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.ref), 0, "7%", "BLACK", "left");
			}
			if (columnVisibilities[5]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.status), 0, "7%", "BLACK", "left");
			}
			if (columnVisibilities[6]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.tag), 0, "8%", "BLACK", "left");
			}
			if (columnVisibilities[7]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.quantity), 0, "5%", "BLACK", "left");
			}
			if (columnVisibilities[8]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.description), 0, "10%", "BLACK", "left");
			}
			if (columnVisibilities[9]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, resources.getString(R.string.receipt), 0, "7%", "BLACK", "left");
			}
			// Closes the header table and opens the body table, which holds the transaction rows
			// and the three summary rows.
			reportString.append("</tr></table><hr>");
			reportString.append("<table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");
			// balance is income plus the negated expenses; totalTax sums tax over every row,
			// income or expense.
			double balance = 0;
			double totalExpense = 0;
			double totalIncome = 0;
			double totalTax = 0;
			// Walks the list from its last entry to its first, so rows appear in the reverse of
			// the order loadTransactions filled it.
			for (int index = transactionList.size() - 1; index >= 0; index--) {
				Map<String, Object> oneTransaction = transactionList.get(index);
				String transactionId = (String) oneTransaction.get("rowId");
				String backGroundColor = "#FFFFFF"; // white
				// Integer division tests for an even index: 4/2*2 is 4, giving grey, while 5/2*2
				// is 4, not 5, so white stays. The stripe follows the list index, not the position
				// on screen.
				if (index / 2 * 2 == index) {
					backGroundColor = "#F0F0F0"; // grey
				}

				// if it is already selected
				if (alreadySelected != null && alreadySelected.contains((long) StringUtils.parseAmount(transactionId))) {
					backGroundColor = "#DCDCDC";
				}

				reportString.append("<tr bgcolor=" + backGroundColor + " align=center>");

				// Any category starting with "INCOME", in any case, counts as income and is shown
				// green; everything else is an expense shown red.
				String category = ((String) oneTransaction.get("category")).toUpperCase();
				String amountColor = "GREEN";
				if (!category.startsWith("INCOME")) {
					amountColor = "RED";
				}

				String amount = (String) oneTransaction.get("amount");
				String displayAmount = DateUtils.formatAmount(amount);
				// Expenses are shown with their sign flipped. "12.50" becomes "-12.50", while
				// "-12.50" has every minus removed and shows as positive; income amounts are
				// formatted unchanged.
				if ("RED".equalsIgnoreCase(amountColor)) {
					if (amount.startsWith("-")) {
						displayAmount = DateUtils.formatAmount(amount.replace("-", ""));
					} else {
						displayAmount = "-" + DateUtils.formatAmount(amount);
					}
				}
				// The date links to submitAddForm with the row id, and every "rowId" token in the
				// link text is replaced by that id.
				String date = "<a href='javascript:submitAddForm(rowId);'>" + (String) oneTransaction.get("dateWithDay") + "</a>";
				date = date.replace("rowId", (String) oneTransaction.get("rowId"));

				// check box for selecting the transaction
				reportString = HtmlPageBuilder.appendCell(reportString, false,
						"<input type=checkbox name=checkId onclick='selectRow(this, rowId);'>".replace("checkId",
								"check" + (String) oneTransaction.get("rowId")).replace("rowId",
								(String) oneTransaction.get("rowId")), 0, "1%", "BLACK", "left");

				// Stored text fields are HTML-encoded before display. The checkbox, the date link
				// and the amount are built here and are inserted as markup.
				reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("account")), 0, "8%", "BLACK", "left");
				reportString = HtmlPageBuilder.appendCell(reportString, false, date, 0, "6%", "BLACK", "left");
				// The amount cell uses the red or green colour chosen above, is right-aligned, and
				// is padded with non-breaking spaces.
				reportString = HtmlPageBuilder.appendCell(reportString, false, displayAmount + "&nbsp;&nbsp;&nbsp;", 0, "6%", amountColor, "right");
				if (columnVisibilities[0]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("tax")) + "&nbsp;&nbsp;&nbsp;", 0, "5%",
							"BLACK", "right");
				}
				if (columnVisibilities[1]) {
					// The payee/payer column reads the "property" key.
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("property")), 0, "10%", "BLACK", "left");
				}
				if (columnVisibilities[2]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("paymentMethod")), 0, "10%", "BLACK", "left");
				}
				if (columnVisibilities[3]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("category")), 0, "12%", "BLACK", "left");
				}
				if (columnVisibilities[4]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("referenceNumber")), 0, "7%", "BLACK", "left");
				}
				if (columnVisibilities[5]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("status")), 0, "7%", "BLACK", "left");
				}
				if (columnVisibilities[6]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("tag")), 0, "8%", "BLACK", "left");
				}
				if (columnVisibilities[7]) {
					// The quantity column reads "property4" and the receipt column reads
					// "property2"; these keys must stay paired with the header order above.
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("property4")), 0, "5%", "BLACK", "left");
				}
				if (columnVisibilities[8]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("description")), 0, "10%", "BLACK", "left");
				}
				if (columnVisibilities[9]) {
					reportString = HtmlPageBuilder.appendCell(reportString, false, escapeHtml((String) oneTransaction.get("property2")), 0, "7%", "BLACK", "left");
				}
				reportString.append("</tr>");

				// Expenses are added as negative values. Example: income 100 and expense 30 give
				// totalIncome 100, totalExpense -30 and balance 70.
				String value = (String) oneTransaction.get("amount");
				if (!((String) oneTransaction.get("category")).toUpperCase().startsWith("INCOME")) {
					value = "-" + value;
					totalExpense = DateUtils.addAmount(totalExpense, value);
				} else {
					totalIncome = DateUtils.addAmount(totalIncome, value);
				}
				balance = DateUtils.addAmount(balance, value);
				// Tax is summed for every row, whatever its type.
				totalTax = DateUtils.addAmount(totalTax, (String) oneTransaction.get("tax"));
			}
			// end list
			String displayBalance = DateUtils.formatAmount(balance);
			String balanceColor = "GREEN";
			if (displayBalance.trim().startsWith("-")) {
				balanceColor = "RED";
			}

			// Each summary row puts a label under the date column and a total under the amount
			// column. It pads every visible optional column with an empty cell so the row keeps
			// the same column count as the rows above.
			reportString.append("<tr>");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "1%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			reportString = HtmlPageBuilder.appendCell(reportString, true, context.getString(R.string.total_income), 0, "6%", "BLACK", "center");
			reportString = HtmlPageBuilder.appendCell(reportString, true, DateUtils.formatAmount(totalIncome) + "&nbsp;&nbsp;&nbsp;", 0,
					"6%", "GREEN", "right");
			if (columnVisibilities[0]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "5%", "BLACK", "center");
			}
			if (columnVisibilities[1]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[2]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[3]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "12%", "BLACK", "center");
			}
			if (columnVisibilities[4]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[5]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[6]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			}
			if (columnVisibilities[7]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "5%", "BLACK", "center");
			}
			if (columnVisibilities[8]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[9]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			reportString.append("</tr>");

			reportString.append("<tr>");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "1%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			reportString = HtmlPageBuilder.appendCell(reportString, true, context.getString(R.string.total_expense), 0, "6%", "BLACK", "center");
			// totalExpense is negative from the loop, so it prints with its minus sign.
			reportString = HtmlPageBuilder.appendCell(reportString,
					true,
					DateUtils.formatAmount(totalExpense) + "&nbsp;&nbsp;&nbsp;",
					0, "6%", "RED", "right");
			if (columnVisibilities[0]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "5%", "BLACK", "center");
			}
			if (columnVisibilities[1]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[2]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[3]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "12%", "BLACK", "center");
			}
			if (columnVisibilities[4]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[5]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[6]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			}
			if (columnVisibilities[7]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "5%", "BLACK", "center");
			}
			if (columnVisibilities[8]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[9]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			reportString.append("</tr>");

			reportString.append("<tr>");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "1%", "BLACK", "left");
			reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			reportString = HtmlPageBuilder.appendCell(reportString, true, context.getString(R.string.balance), 0, "6%", "BLACK", "center");
			// The balance row also carries the tax total, placed under the tax column when that
			// column is shown.
			reportString = HtmlPageBuilder.appendCell(reportString, true, displayBalance + "&nbsp;&nbsp;&nbsp;", 0, "6%", balanceColor, "right");
			if (columnVisibilities[0]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, DateUtils.formatAmount(totalTax) + "&nbsp;&nbsp;&nbsp;", 0, "5%",
						"RED", "right");
			}
			if (columnVisibilities[1]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[2]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[3]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "12%", "BLACK", "center");
			}
			if (columnVisibilities[4]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[5]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}
			if (columnVisibilities[6]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "8%", "BLACK", "center");
			}
			if (columnVisibilities[7]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "5%", "BLACK", "center");
			}
			if (columnVisibilities[8]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "10%", "BLACK", "center");
			}
			if (columnVisibilities[9]) {
				reportString = HtmlPageBuilder.appendCell(reportString, true, "", 0, "7%", "BLACK", "center");
			}

			// Closes the body table that was opened after the header table.
			reportString.append("</tr></table>"); // End list
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportString.toString();
	}

	public static String localizeLabels(Context context, String html, ExpenseDatabase database) {
		// The date range choices become a comma list holding the localized label followed by
		// "All", in the same comma style as the account list.
		html = html.replaceAll("dateRangeStr", context.getString(R.string.date_range) + "," + "All");
		html = html.replaceAll("label_expense", context.getString(R.string.expense));
		html = html.replaceAll("label_income", context.getString(R.string.income));
		html = html.replaceAll("label_account", context.getString(R.string.account));
		html = html.replaceAll("label_date_range", context.getString(R.string.select_date_range));
		html = html.replaceAll("label_add", context.getString(R.string.add));
		html = html.replaceAll("label_search", context.getString(R.string.search));
		html = html.replaceAll("label_delete", context.getString(R.string.delete));
		html = html.replaceAll("label_update", context.getString(R.string.update));
		html = html.replaceAll("label_download", context.getString(R.string.dropbox_download_csv));
		html = html.replaceAll("label_confirm_delete", context.getString(R.string.delete_confirmation));
		html = html.replaceAll("label_payment_method", context.getString(R.string.payment_method));
		html = html.replaceAll("label_status", context.getString(R.string.status));
		// The payment method and status choice lists come from settings, with resource strings as
		// defaults. They use literal replace, so the stored values are inserted as they are.
		html = html.replace(
				"paymentMethodListStr",
				ExpenseUtils.getSetting(context, database, "PAYMENT_METHOD_KEY",
						context.getResources().getString(R.string.payment_method_list)));
		html = html.replace(
				"statusListStr",
				ExpenseUtils.getSetting(context, database, "TRANSACTION_STATUS_KEY",
						context.getResources().getString(R.string.status_list)));
		// Returns the page after HtmlPageBuilder.wrapPage has processed it.
		return HtmlPageBuilder.wrapPage(context, html);
	}

	// render search web page for a keyword
	// return HTML to be sent back to web
	public static String renderSearch(Context context, ExpenseDatabase database, Map<String, String> parameters) {
		String html = "";
		try {
			// Uses the same template as renderActivity but always selects account index 0. It sets
			// date_range_select to -1 before localizeLabels runs.
			html = WebPageHandler.readAsset(context, "activity.html");
			String accountNames = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountNames);
			if (accountList.size() > 1) {
				accountNames = "All," + accountNames;
				accountList.add(0, "All");
			}
			html = html.replace("accountListStr", accountNames);
			html = html.replaceAll("account_default_index", 0 + "");
			html = html.replaceAll("QueryString.date_range_select", "-1");
			boolean [] columnVisibilities = new boolean[] {true, true, true, true, true, true, true, true, true, true};
			
			// " - " separates a value from its field label, as produced by searchKeywords.
			// Example: "Food - Category" becomes "Food@@@Category", which is looked up in
			// columnByKeyword and gives "<column>='Food'".
			String keyword = parameters.get("keyword");
			keyword = keyword.replace(" - ", "@@@");
			String[] keywordLabel = keyword.split("@@@");
			String value = columnByKeyword.get(keyword) + "='" + escapeSql(keywordLabel[0]) + "'";
			// A keyword without the separator is matched through ExpenseSearch.keywordWhereClause
			// on its lowercase form, and that clause replaces the one built above.
			if (keyword.indexOf("@@@") == -1) {
				value = ExpenseSearch.keywordWhereClause(keyword.toLowerCase());
			}
			String whereClause = value;
			// The account restriction comes from ExpenseManager.selectedAccounts, left by the last
			// renderActivity, and is added only when a keyword clause exists.
			if (!"".equals(whereClause)) {
				whereClause = whereClause + " AND " + "account" + " in (" + ExpenseUtils.toQuotedList(ExpenseManager.selectedAccounts) + ")";
			}

			// Passing null means no rows are shaded as selected.
			String activityTable = buildReportTable(context, whereClause, columnVisibilities, null);
			html = html.replace("activity_table", activityTable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		html = localizeLabels(context, html, database);
		return html;
	}

	public static String searchKeywords(Context context, ExpenseDatabase database, String keyword) {
		// The clause is built from the keyword as given; findKeywords receives the lowercase
		// keyword, and columnByKeyword is passed to it.
		String expenseTable = ExpenseSearch.keywordWhereClause(keyword);
		keyword = keyword.toLowerCase();
		ArrayList<String> valueList = new ArrayList<String>();
		ExpenseSearch.findKeywords(context, database, expenseTable, keyword, valueList, columnByKeyword, null);
		// Matches are joined with ";" and each "@@@" is shown as " - ", the reverse of the
		// conversion renderSearch applies when one is chosen.
		return StringUtils.join(valueList, ";").replaceAll("@@@", " - ");
	}

	public static String updateExpenseField(Context context, ExpenseDatabase database, Map<String, String> parameters) {
		// rowId may hold several ids; toQuotedList turns them into the quoted list used in the IN
		// clause.
		String rowId = parameters.get("rowId");
		String expenseColumn = "";
		// 1 selects account, 2 payment_method and 3 status. Any other value leaves the column
		// empty, so no update runs but the page is still redrawn.
		if ("1".equals(parameters.get("update_name_select"))) { // Account
			expenseColumn = "account";
		}
		if ("2".equals(parameters.get("update_name_select"))) {
			expenseColumn = "payment_method";
		}
		if ("3".equals(parameters.get("update_name_select"))) {
			expenseColumn = "status";
		}
		String rowIdList = ExpenseUtils.toQuotedList(rowId);
		String whereClause = "_id" + " in (" + rowIdList + ")";
		// The connection is opened only if it is closed, before the update.
		if (!database.isOpen()) {
			database.open();
		}
		String newValue = parameters.get("update_value_select");
		// A missing new value or an unknown field skips the update; otherwise the result of
		// updateColumn is passed to ExpenseUtils.setDataChanged.
		if (newValue != null && !"".equals(expenseColumn)) {
			boolean queryResult = database.updateColumn("expense_report", whereClause, expenseColumn, newValue);
			ExpenseUtils.setDataChanged(context, queryResult);
		}
		// Redraws with the same parameters, so the current account, type and date range filters
		// stay; passing null clears the row shading.
		return renderActivity(context, database, parameters, null);
	}

	public static String deleteExpenses(Context context, ExpenseDatabase database, Map<String, String> parameters) {
		String rowId = parameters.get("rowId");
		// Every id in rowId is deleted in one statement through an IN list.
		String rowIdList = ExpenseUtils.toQuotedList(rowId);
		String whereClause = "_id" + " in (" + rowIdList + ")";
		String deleteSql = "DELETE from " + "expense_report" + " where " + whereClause;
		if (!database.isOpen()) {
			database.open();
		}
		boolean queryResult = database.execSQL(deleteSql);
		// The result of execSQL goes to setDataChanged before the page is redrawn with the current
		// filters.
		ExpenseUtils.setDataChanged(context, queryResult);
		return renderActivity(context, database, parameters, null);
	}

	// render the activity page filtered by the selection of a report page
	public static String renderFromPage(Context context, ExpenseDatabase database, Map<String, String> parameters) {
		String html = "";
		try {
			html = WebPageHandler.readAsset(context, "activity.html");
			String accountNames = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountNames);
			if (accountList.size() > 1) {
				accountNames = "All," + accountNames;
				accountList.add(0, "All");
			}
			html = html.replace("accountListStr", accountNames);
			int accountIndex = 0;
			// With no account parameter the filter covers every configured account, including the
			// "All," prefix when there are several.
			String selectedAccount = "All";
			if (parameters.get("account_select") != null) {
				selectedAccount = parameters.get("account_select");
				accountIndex = accountList.indexOf(selectedAccount);
			}
			html = html.replaceAll("account_default_index", accountIndex + "");
			html = html.replaceAll("QueryString.date_range_select", "-1");
			boolean [] columnVisibilities = new boolean[] {true, true, true, true, true, true, true, true, true, true};
			
			// Unlike renderActivity, this always restricts by account, using an IN list.
			String whereClause = "account" + " in (" + ExpenseUtils.toQuotedList("All".equals(selectedAccount) ? accountNames : selectedAccount) + ")";
			String pageValue = parameters.get("page");
			// "page" is split on "|": element 1 is a localized field label and element 2 the
			// value. Example: "x|Category|Food" adds category!='Income' AND category='Food'.
			String[] valueArr = pageValue.split("\\|");
			// Labels are compared with the current resource strings, so the page parameter must
			// use the same locale; when one label equals several of these, every matching block
			// adds its conditions.
			if (context.getString(R.string.category).equals(valueArr[1])) { // Category
				whereClause += " AND " + "category" + "!='" + "Income" + "'";
				whereClause += " AND " + "category" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.income_category).equals(valueArr[1])) { // Income category
				whereClause += " AND " + "category" + "='" + "Income" + "'";
				whereClause += " AND " + "subcategory" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.payee).equals(valueArr[1])) { // Payee
				whereClause += " AND " + "category" + "!='" + "Income" + "'";
				whereClause += " AND " + "property" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.payer).equals(valueArr[1])) { // Payer
				whereClause += " AND " + "category" + "='" + "Income" + "'";
				whereClause += " AND " + "property" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.payment_method).equals(valueArr[1])) { // Payment method
				whereClause += " AND " + "payment_method" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.status).equals(valueArr[1])) { // Status
				whereClause += " AND " + "status" + "='" + escapeSql(valueArr[2]) + "'";
			}
			if (context.getString(R.string.tag).equals(valueArr[1])) { // Tag
				whereClause += " AND " + "expense_tag" + "='" + escapeSql(valueArr[2]) + "'";
			}
			// A subcategory value is "category:subcategory". "Food:Lunch" adds category='Food' AND
			// subcategory='Lunch', and "Food" alone adds only the category condition.
			if (context.getString(R.string.subcategory).equals(valueArr[1])) { // Subcategory
				String[] subCategoryArr = valueArr[2].split(":");
				if (subCategoryArr.length > 0) {
					whereClause += " AND " + "category" + "='" + escapeSql(subCategoryArr[0]) + "'";
				}
				if (subCategoryArr.length > 1) {
					whereClause += " AND " + "subcategory" + "='" + escapeSql(subCategoryArr[1]) + "'";
				}
			}
			// Tag - Expense
			if ((context.getString(R.string.tag) + " - " + context.getString(R.string.expense)).equals(valueArr[1])) {
				whereClause += " AND " + "category" + "!='" + "Income" + "'";
				whereClause += " AND " + "expense_tag" + "='" + escapeSql(valueArr[2]) + "'";
			}
			// Tag - Income
			if ((context.getString(R.string.tag) + " - " + context.getString(R.string.income)).equals(valueArr[1])) {
				whereClause += " AND " + "category" + "='" + "Income" + "'";
				whereClause += " AND " + "expense_tag" + "='" + escapeSql(valueArr[2]) + "'";
			}
			String cutoffStart = parameters.get("fromDate");
			String cutoffEnd = parameters.get("toDate");
			// fromDate and toDate come as yyyy-MM-dd and are converted to
			// ExpenseManager.dateFormat, then widened with dayStart and dayEnd. Both bounds are
			// inclusive, unlike the exclusive upper bound in renderActivity.
			if (cutoffStart != null && !"".equals(cutoffStart)) {
				whereClause = whereClause
						+ " AND "
						+ "expensed"
						+ ">="
						+ ExpenseUtils.dayStart(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat,
								cutoffStart));
			}
			if (cutoffEnd != null && !"".equals(cutoffEnd)) {
				whereClause = whereClause
						+ " AND "
						+ "expensed"
						+ "<="
						+ ExpenseUtils.dayEnd(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat,
								cutoffEnd));
			}
			// Passing null means no rows are shaded as selected.
			String activityTable = buildReportTable(context, whereClause, columnVisibilities, null);
			html = html.replace("activity_table", activityTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localizeLabels(context, html, database);
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// Doubles each single quote, so "O'Brien" becomes "O''Brien". Null is returned as null and
		// then joins the string as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	// encodes a stored text value for display inside the HTML table
	private static String escapeHtml(String value) {
		// TextUtils.htmlEncode escapes characters with HTML meaning, so stored text shows as
		// written; null is returned unchanged to appendCell.
		return value == null ? null : TextUtils.htmlEncode(value);
	}
}
