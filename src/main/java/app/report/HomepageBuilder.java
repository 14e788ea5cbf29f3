/*
 * Builds the homepage HTML by reading the homepage.html asset, working out which accounts to show
 * from stored settings and the request's "accounts" entry, and filling three placeholders in the
 * template. HtmlPageBuilder.fillPeriodTotals and buildAccountSummaryCsv fill one shared map of
 * totals keyed by account name. A label column and then one value column per selected account are
 * rendered from that map, with a total column last when more than one account is shown. The result
 * is passed through HtmlPageBuilder.wrapPage before it is returned.
 */
package app.report;

import android.content.Context;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomepageBuilder {

	/**
	 * Fills the homepage.html template with a summary table that has one column per selected
	 * account, plus a total column when several are selected. The page is always passed through
	 * HtmlPageBuilder.wrapPage (header and labels), even when building the table throws.
	 */
	public static String buildHomepage(Context context, ExpenseDatabase expenseDatabase,
			Map<String, String> underlyingSets) {
		// Starts empty, so if reading the asset throws, wrapPage gets an empty body; if a later
		// step throws, it gets the template with whichever placeholders were already replaced.
		String buf = "";
		try {
			buf = WebPageHandler.readAsset(context, "homepage.html");

			String accountNamesStr = ExpenseUtils.getSetting(context, expenseDatabase,
					"MY_ACCOUNT_NAMES", "Personal Expense");
			// The setting holds comma-separated names, since the same string is later split on ","
			// to count accounts.
			ArrayList<String> accountNames = StringUtils.split(accountNamesStr);

			int default_index = ExpenseUtils.getIntSetting(context, expenseDatabase, "Default_Account_Index",
					0);
			String accountListStr;
			// With several accounts, an "All" choice is put first in both the list and the
			// template string, and default_index moves up by one so it still points at the same
			// stored account. Example: "Cash,Bank" with index 1 becomes [All, Cash, Bank] with
			// index 2, which is still "Bank".
			if (accountNames.size() > 1) {
				accountNames.add(0, "All");
				accountListStr = "All," + accountNamesStr;
				default_index++;
			} else {
				accountListStr = accountNamesStr;
			}

			buf = buf.replace("accountListStr", accountListStr);

			// If the stored index is outside the list, get throws and control jumps to the catch.
			String account_default_str = accountNames.get(default_index);
			String requestedAccounts = underlyingSets.get("accounts");
			// The request replaces the default only when it is non-empty and every name it splits
			// into is a known account or "All"; any unknown name keeps the stored default.
			if (requestedAccounts != null
					&& !"".equals(requestedAccounts)
					&& accountNames.containsAll(StringUtils.split(requestedAccounts))) {
				account_default_str = requestedAccounts;
			}
			// The template gets the selection as chosen, before any "All" is expanded below.
			buf = buf.replace("account_default_str", "" + account_default_str);

			// "All" selects every account
			ArrayList<String> accountsFilter = StringUtils.split(account_default_str);
			// Example: selection "All" with accounts "Cash,Bank" makes the filter [Cash, Bank] and
			// account_default_str "Cash,Bank", so the summaries below cover each account.
			if (accountsFilter.contains("All")) {
				accountsFilter = StringUtils.split(accountNamesStr);
				account_default_str = accountNamesStr;
			}

			// Appending "All" puts the total column after the account columns; a single-account
			// selection gets no total column. Continuing the example, the filter becomes [Cash,
			// Bank, All], giving three columns.
			if (accountsFilter.size() > 1) {
				accountsFilter.add("All");
			}

			// Exchange rates are only needed when several accounts are combined
			HashMap<String, String> exchangeRatesHashMap = null;
			// Counts accounts in the expanded selection, so a lone account leaves the rates null.
			String[] accounts = account_default_str.split(",");
			if (accounts.length > 1) {
				exchangeRatesHashMap = ExpenseManager.accountExchangeRates;
			}

			Map<String, Map<String, Double>> accountToolsMap = new HashMap<String, Map<String, Double>>();

			String excludeTransfers = ExpenseUtils.getSetting(context, expenseDatabase,
					"excludeTransfer", "NO");

			// Both summaries write into accountToolsMap, keyed by account name. They must run
			// before the columns below read from it. fillPeriodTotals replaces the "All" entry, so it
			// runs first and buildAccountSummaryCsv then sets that entry's current and month-end
			// totals from every row.
			HtmlPageBuilder.fillPeriodTotals(expenseDatabase, account_default_str,
					excludeTransfers, exchangeRatesHashMap, accountToolsMap);
			HtmlPageBuilder.buildAccountSummaryCsv(expenseDatabase, account_default_str,
					excludeTransfers, exchangeRatesHashMap, accountToolsMap);

			// One outer table with a single row: the first cell holds the labels, then one cell
			// per entry of accountsFilter.
			StringBuffer html = new StringBuffer();

			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse overflow-x: auto;>");
			html.append("<tr>");

			// Label column
			html.append("<td bgcolor=" + "#FFFFFF" + " valign=top width=150px>");
			// Each label row here lines up with the value row at the same position in every
			// account column below, so a row added or moved here must be added or moved there too.
			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, true,
					context.getResources().getString(R.string.account), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("</table>");
			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.current_balance), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.balance_month_end), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("</table>");
			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.today_balance), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.this_week_balance), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.this_month_balance), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.year_to_date_balance), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("</table>");
			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.today_income), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.this_week_income), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.this_month_income), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.year_to_day_income), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("</table>");
			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.today_expense), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources().getString(R.string.this_week_expense), 0, "100%", "#000000",
					"right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources()
							.getString(R.string.this_month_expense), 0, "100%", "#000000", "right");
			html.append("</tr>");
			html.append("<tr>");
			html = HtmlPageBuilder.appendCell(html, false,
					context.getResources()
							.getString(R.string.year_to_date_expense), 0, "100%", "#000000", "right");
			html.append("</tr>");
			html.append("</table>");
			html.append("</td>");

			// One column per account, alternating background colours
			for (int i = 0; i < accountsFilter.size(); i++) {
				// An account with no entry in the map gets an empty map, so each get below returns
				// null and that null is what StringUtils.toNumber receives.
				Map<String, Double> toolsSet = accountToolsMap.get(accountsFilter.get(i));
				if (toolsSet == null) {
					toolsSet = new HashMap<String, Double>();
				}
				// Integer division makes i / 2 * 2 equal i only for even i, so columns 0, 2, 4…
				// get #F0F0F0 and odd ones #FFFFFF.
				html.append("<td bgcolor=" + (i / 2 * 2 == i ? "#F0F0F0" : "#FFFFFF") + " valign=top width=100px>");
				html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				String accountName = ExpenseManager.getAccountDisplayName(context, expenseDatabase, accountsFilter.get(i));
				// The total column's "All" key is shown under the localized total label. The
				// startsWith test also matches shorter prefixes such as "A", but replace leaves
				// those names unchanged because they don't contain "All".
				if ("All".startsWith(accountName)) {
					accountName = accountName.replace("All",
							context.getResources().getString(R.string.total));
				}
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, true,
						accountName, 0, "100%", "#000000",
						"right");
				html.append("</tr>");
				html.append("</table>");
				html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				html.append("<tr>");
				// Balance cells take their colour from StringUtils.getAmountColor applied to the
				// same value, while the income and expense rows below use one fixed colour each.
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet
								.get("current_balance"))), 0, "100%", StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("current_balance"))),
						"right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("month_end_balance"))), 0, "100%",
						StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("month_end_balance"))), "right");
				html.append("</tr>");
				html.append("</table>");
				html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("daily_balance"))), 0, "100%",
						StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("daily_balance"))), "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("weekly_balance"))), 0, "100%",
						StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("weekly_balance"))), "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("monthly_balance"))), 0, "100%",
						StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("monthly_balance"))), "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("yearly_balance"))), 0, "100%",
						StringUtils.getAmountColor(StringUtils.toNumber(toolsSet.get("yearly_balance"))), "right");
				html.append("</tr>");
				html.append("</table>");
				html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				html.append("<tr>");
				// The daily, weekly, monthly and yearly keys follow the label rows for today, this
				// week, this month and year to date in that order.
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("daily_income"))), 0, "100%",
						"#088A08", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("weekly_income"))), 0, "100%",
						"#088A08", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("monthly_income"))), 0, "100%",
						"#088A08", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("yearly_income"))), 0, "100%",
						"#088A08", "right");
				html.append("</tr>");
				html.append("</table>");
				html.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("daily_expense"))), 0, "100%",
						"#FF0000", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("weekly_expense"))), 0, "100%",
						"#FF0000", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("monthly_expense"))), 0, "100%",
						"#FF0000", "right");
				html.append("</tr>");
				html.append("<tr>");
				html = HtmlPageBuilder.appendCell(html, false,
						DateUtils.formatAmount(StringUtils.toNumber(toolsSet.get("yearly_expense"))), 0, "100%",
						"#FF0000", "right");
				html.append("</tr>");
				html.append("</table>");
				html.append("</td>");
			}

			// Closes the outer row and table opened before the label column.
			html.append("</tr>");
			html.append("</table>");

			// String.replace swaps every occurrence of "homepage_data" for the rendered table.
			buf = buf.replace("homepage_data", html.toString());
		} catch (Exception ex) {
			// Any Exception is printed and swallowed, so the caller never sees the failure and
			// still gets whatever buf held, wrapped.
			ex.printStackTrace();
		}

		return HtmlPageBuilder.wrapPage(context, buf);
	}
}
