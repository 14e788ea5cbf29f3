/*
 * Serves the finance app's web interface over HTTP: serve turns each request into a flat parameter
 * map, routes on its "page" value to page builders and save or delete helpers, and returns HTML,
 * AJAX text or a file download. The summary page is built here by loading the filled-in
 * summary.html asset, querying expense rows through loadSummaryRows into the instance's row lists,
 * rendering them as tables with buildCategoryTables and substituting the chart lists that
 * appendCategoryTable left in templateValues. Backup pages run only on POST; they stream the
 * database, CSV or receipt archive out, or copy uploads into place after isWithin confirms each
 * target stays inside its directory.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.StringUtils;
import app.ui.Colors;

import com.garvador.ExpenseAccountSummary;
import com.garvador.ExpenseCustomActivities;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseNewAccount;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * NanoHTTPD subclass whose serve method dispatches every request; the row lists and templateValues
 * below are per-instance state that buildSummaryPage rebuilds for each summary request.
 */
public class WebPageHandler extends NanoHTTPD {
	/**
	 * Android context used for resources, assets, settings and cache and database paths in every
	 * handler.
	 */
	Context context;
	/**
	 * Database helper created once in the constructor and passed to every page builder, so all
	 * requests share one connection object.
	 */
	private ExpenseDatabase dbHelper;

	/**
	 * Total income, expense and balance rows of the last summary, cleared and refilled by
	 * loadSummaryRows and rendered by buildCategoryTables.
	 */
	private List<Map<String, Object>> summaryRows = new ArrayList<Map<String, Object>>();
	/**
	 * Daily averages, plus weekly and monthly averages when the yearly date type is selected.
	 */
	private List<Map<String, Object>> averageRows = new ArrayList<Map<String, Object>>();
	/**
	 * Per-category expense rows; like the lists below, each map carries "name", "account" and
	 * either "income" or "expense".
	 */
	private List<Map<String, Object>> categoryRows = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> incomeCategoryRows = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> payeeRows = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> payerRows = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> paymentMethodRows = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> statusRows = new ArrayList<Map<String, Object>>();

	/**
	 * Comma-joined chart labels and amounts keyed by names such as "categoryListStr";
	 * appendCategoryTable writes them and buildSummaryPage reads them, so the tables must be built
	 * before the template is filled.
	 */
	Map<String, String> templateValues = new HashMap<String, String>();

	/**
	 * Passes the port to NanoHTTPD and opens the database helper used by all later requests.
	 */
	public WebPageHandler(int port, Context context) {
		super(port);
		this.context = context;
		dbHelper = new ExpenseDatabase(context);
	}

	/**
	 * Streams tmp.csv from the external cache directory as an attachment; the file is read as it
	 * stands, so whatever produced it must run before this request.
	 */
	public static Response downloadCsv(Context context, ExpenseDatabase dbh, Map<String, String> parms) {
		long size = -1;
		FileInputStream fis = null;
		try {
			// A missing file or cache directory is caught and printed, leaving fis null and size
			// at -1.
			File src = new File(context.getExternalCacheDir().getPath() + "/tmp.csv");
			fis = new FileInputStream(src);
			size = src.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The download name comes from the current time, so each download gets a distinct file
		// name in the browser.
		String filename = StringUtils.formatNow("yyyy-MM-dd-hh-mm-ss") + ".csv";
		// A fixed-length response uses the file length as its Content-Length, and the
		// Content-Disposition header makes the browser save the body instead of showing it.
		Response res = newFixedLengthResponse(Response.Status.OK, "text/plain", fis, size);
		res.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		return res;
	}

	/**
	 * Joins date ranges into one comma-separated string for the page's drop-downs, changing the
	 * caller's list on the way: it is reversed in place and each map's dates are rewritten to
	 * yyyy-MM-dd. With ranges [A, B] the result is "B.from - B.to,A.from - A.to", and later
	 * indexOfDate calls search this reversed, reformatted list, so returned indexes match the text
	 * order.
	 */
	public static String buildDateRangeText(ArrayList<HashMap<String, String>> dateRanges) {
		// Reversing before the loop puts the last range first; the ranges built by the
		// addWeeklyRanges family therefore appear newest first when they were added oldest first.
		Collections.reverse(dateRanges);
		String dateRangeStr = "";
		for (int i = 0; i < dateRanges.size(); i++) {
			HashMap<String, String> map = dateRanges.get(i);
			// Converts from the app's display date format to the yyyy-MM-dd form used by the HTML
			// template and by the fromDate and toDate request parameters.
			map.put("fromDate", DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", map.get("fromDate")));
			map.put("toDate", DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", map.get("toDate")));
			String str = map.get("fromDate") + " - " + map.get("toDate");
			// Only the first range goes in without a leading comma, so an empty list yields "".
			if ("".equals(dateRangeStr)) {
				dateRangeStr += str;
			} else {
				dateRangeStr += "," + str;
			}
		}
		return dateRangeStr;
	}

	/**
	 * Renders a two-column name and amount table for one grouping next to a chart container, and
	 * records the grouping's names and raw amounts in templateValues for the chart script. The
	 * title passed in picks both the header text and which templateValues keys are filled.
	 */
	private StringBuffer appendCategoryTable(Context context, StringBuffer out, List<Map<String, Object>> rows, String chartId_title) {
		ArrayList<String> keyList = new ArrayList<>();
		ArrayList<String> valList = new ArrayList<>();
		out.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
		out.append("<td width=30% valign=top>");
		out.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
		out = HtmlPageBuilder.appendCell(out, true, chartId_title.toUpperCase(), 0, "20%", "BLACK", "left");
		out = HtmlPageBuilder.appendCell(out, true, context.getResources().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
		out.append("</tr></table>");
		out.append("<table cellpadding=3 cellspacing=3 style=border-collapse: collapse width=100%>");
		// Rows alternate colours by checking parity with integer division: i=0 gives j=0 and
		// 0*2==0, so it is shaded; i=1 gives j=0 and 0!=1, so it is white; i=2 is shaded again.
		for (int i = 0; i < rows.size(); i++) {
			int j = i / 2;
			Map<String, Object> row = rows.get(i);
			String rowColor = (j * 2 == i) ? "#FCF6CF" : "#FFFFFF";
			out.append("<tr bgcolor=" + rowColor + " align=center>");
			// A row carries either an "expense" or an "income" value; a non-empty expense is shown
			// red, otherwise the income value is taken and shown green.
			String temp = (String) row.get("expense");
			// Double quotes become spaces, since names are placed in a quoted HTML attribute and
			// joined into the chart label list.
			String name = ((String) row.get("name")).replaceAll("\"", " ");
			keyList.add(name);
			String color = "";
			if (temp != null && !"".equals(temp)) {
				color = "#FF0000";
			} else {
				color = "#088A08";
				temp = (String) row.get("income");
			}
			// Thousands separators are removed so the chart receives plain numbers, e.g.
			// "1,234.50" becomes "1234.50".
			temp = temp.replaceAll(",", "");
			// An amount may carry a suffix after "|": for "1234.50 | x" the chart list gets
			// "1234.50" and the cell shows the formatted amount, a space and "| x". A "|" at index
			// 0 is not treated as a suffix because the check needs index > 0.
			if (temp.indexOf("|") > 0) {
				String amt = temp.substring(0, temp.indexOf("|"));
				valList.add(amt.trim());
				amt = DateUtils.formatAmount(amt);
				temp = amt + " " + temp.substring(temp.indexOf("|"));
			} else {
				valList.add(temp);
				temp = DateUtils.formatAmount(temp);
			}
			out = HtmlPageBuilder.appendCell(out, false, name, 0, "20%", "BLACK", "left");
			out = HtmlPageBuilder.appendCell(out, false, temp, 0, "20%", color, "right");
			out.append("</tr>");
		}
		out.append("</table>").append("</td>");
		out.append("<td width=70% valign=top>");
		// Total and Average tables get a blank cell instead of a chart container; every other
		// title becomes the id of a div that the page's chart script draws into.
		out.append(!context.getResources().getString(R.string.total).equals(chartId_title) &&
				!context.getResources().getString(R.string.average).equals(chartId_title) ? "<div id=\"" + chartId_title + "\" style=width: 100%; height: 300px;></div>" :
				"&nbsp;");
		out.append("</td>").append("</tr></table>");
		// Each title compares with a localized resource string, so titles must come from the same
		// resources as the ones buildCategoryTables passes in.
		if (context.getResources().getString(R.string.category).equals(chartId_title)) {
			templateValues.put("categoryListStr", StringUtils.join(keyList, ","));
			templateValues.put("categoryAmountListStr", StringUtils.join(valList, ","));
		}
		if (context.getResources().getString(R.string.income_category).equals(chartId_title)) {
			templateValues.put("incomeCategoryListStr", StringUtils.join(keyList, ","));
			templateValues.put("incomeCategoryAmountListStr", StringUtils.join(valList, ","));
		}
		if (context.getResources().getString(R.string.payee).equals(chartId_title)) {
			templateValues.put("payeeListStr", StringUtils.join(keyList, ","));
			templateValues.put("payeeAmountListStr", StringUtils.join(valList, ","));
		}
		if (context.getResources().getString(R.string.payer).equals(chartId_title)) {
			templateValues.put("payerListStr", StringUtils.join(keyList, ","));
			templateValues.put("payerAmountListStr", StringUtils.join(valList, ","));
		}
		if (context.getResources().getString(R.string.payment_method).equals(chartId_title)) {
			templateValues.put("paymentMethodListStr", StringUtils.join(keyList, ","));
			templateValues.put("paymentMethodAmountListStr", StringUtils.join(valList, ","));
		}
		if (context.getResources().getString(R.string.status).equals(chartId_title)) {
			templateValues.put("statusListStr", StringUtils.join(keyList, ","));
			templateValues.put("statusAmountListStr", StringUtils.join(valList, ","));
		}
		return out;
	}

	/**
	 * Turns a name-to-amount map into table rows, one per entry in the map's iteration order;
	 * sorting is left to the caller.
	 */
	public static void fillRows(Map<String, String> data,
	                            boolean isIncome, List<Map<String, Object>> rows,
	                            String account) {
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			Map<String, Object> line1 = new HashMap<String, Object>();
			line1.put("name", key);
			line1.put("account", account);

			// The key chosen here decides the colour appendCategoryTable uses: "income" shows
			// green, "expense" red.
			line1.put(isIncome ? "income" : "expense", DateUtils.formatAmount(value));
			rows.add(line1);
		}
	}

	/**
	 * Reads a whole asset into a String using the platform default charset; any failure is printed
	 * and yields "", so templates then render with no content.
	 */
	public static String readAsset(Context context, String name) {

		String content;
		try {
			InputStream is = context.getAssets().open(name);
			// The buffer is sized from available(), and a single read fills it.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			content = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			content = "";
		}
		return content;
	}

	/**
	 * Loads the status.html template and replaces every "status_str" with the message, used for
	 * upload and download results.
	 */
	public static String statusPage(Context context, String text) {
		String html = readAsset(context, "status.html");
		html = html.replace("status_str", text);
		return html;
	}

	/**
	 * Builds the summary page body: Total and Average tables side by side, then one table and
	 * chart per grouping. It reads the row lists, so loadSummaryRows must have run first, and it
	 * fills templateValues as a side effect.
	 */
	private String buildCategoryTables(Context context) {
		StringBuffer tmp = new StringBuffer("");
		tmp.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=60%><tr>");
		tmp.append("<td width=50%>");
		tmp = HtmlPageBuilder.appendSummaryTable(context, tmp, summaryRows, context.getResources().getString(R.string.total));
		tmp.append("</td>");
		tmp.append("<td width=50% valign=top>");
		tmp = HtmlPageBuilder.appendSummaryTable(context, tmp, averageRows, context.getResources().getString(R.string.average));
		tmp.append("</td>");
		tmp.append("</tr></table>");

		// Order of these calls sets the order of sections on the page; each call also stores its
		// chart lists in templateValues.
		tmp = appendCategoryTable(context, tmp, categoryRows, context.getResources().getString(R.string.category));
		tmp = appendCategoryTable(context, tmp, incomeCategoryRows, context.getResources().getString(R.string.income_category));
		tmp = appendCategoryTable(context, tmp, payeeRows, context.getResources().getString(R.string.payee));
		tmp = appendCategoryTable(context, tmp, payerRows, context.getResources().getString(R.string.payer));
		tmp = appendCategoryTable(context, tmp, paymentMethodRows, context.getResources().getString(R.string.payment_method));
		tmp = appendCategoryTable(context, tmp, statusRows, context.getResources().getString(R.string.status));
		return tmp.toString();
	}

	/**
	 * Builds the summary page from summary.html: fills the account and date-range selectors, turns
	 * the request parameters into a SQL where clause, loads and totals the matching rows, and
	 * substitutes the rendered tables and chart lists. Any exception is printed, and the labels
	 * are still replaced and the page wrapped, so a partly filled page is returned instead of an
	 * error.
	 */
	private String buildSummaryPage(Map<String, String> parms) {
		String html = "";
		try {
			html = readAsset(context, "summary.html");
			// Account names are stored as one comma-separated setting, with "Personal Expense"
			// used when none is set.
			String acctNameList = ExpenseUtils.getSetting(context, dbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(acctNameList);
			int defaultAccount = ExpenseUtils.getIntSetting(context, dbHelper, "Default_Account_Index", 0);
			String accountListStr = acctNameList;
			// With several accounts an "All" entry is put first and the stored default index
			// shifts by one; for "Personal,Business" with default 1 the list becomes [All,
			// Personal, Business] and index 2 still selects Business.
			if (accountList.size() > 1) {
				accountListStr = "All," + acctNameList;
				accountList.add(0, "All");
				defaultAccount = defaultAccount + 1;
			}

			html = html.replace("accountListStr", accountListStr);
			String account = accountList.get(defaultAccount);
			// An account chosen in the request overrides the stored default; it may be a
			// comma-joined list when several were selected.
			if (parms.get("accounts") != null && !"".equals(parms.get("accounts"))) {
				account = parms.get("accounts");
			}
			html = html.replace("account_default_str", TextUtils.htmlEncode("" + account));
			html = html.replace("dateTypeStr", "All," + context.getString(R.string.weekly) + "," + context.getString(R.string.monthly) + "," + context.getString(R.string.yearly));

			//date range list
			HashMap<String, String> map = new HashMap<>();
			// The code then reads the first and last data dates back from map as "fromDate" and
			// "toDate" in the display format.
			ExpenseAccountSummary.loadDateRange(dbHelper, map);
			String maxDate = map.get("toDate");
			long minDateMiles = DateUtils.parseDate(map.get("fromDate"), ExpenseManager.dateFormat, Locale.US);
			long maxDateMiles = DateUtils.parseDate(maxDate, ExpenseManager.dateFormat, Locale.US);
			// limit the range to 10 years back and 2 years ahead
			Calendar lower = Calendar.getInstance();
			// The data range is clamped to no earlier than ten years before now, which bounds how
			// many weekly, monthly and yearly ranges are generated below.
			lower.add(Calendar.YEAR, -10);
			long lower2 = lower.getTimeInMillis();
			if (minDateMiles < lower2) {
				minDateMiles = lower.getTimeInMillis();
			}

			Calendar upper = Calendar.getInstance();
			upper.add(Calendar.YEAR, 2);
			long upper2 = upper.getTimeInMillis();
			if (maxDateMiles > upper2) {
				maxDateMiles = upper.getTimeInMillis();
			}

			// The clamped bounds are written back into map, so the range builders and the default
			// from and to dates below use them.
			map.put("fromDate", DateUtils.formatDate(minDateMiles, ExpenseManager.dateFormat));
			map.put("toDate", DateUtils.formatDate(maxDateMiles, ExpenseManager.dateFormat));

			String allDateRanges = DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", map.get("fromDate")) + " - " + DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", map.get("toDate"));
			// The placeholders contain only letters and underscores, so replaceAll's regular
			// expression matches them literally here.
			html = html.replaceAll("allDateRangeStr", allDateRanges);
			//weeklyDateRangeStr
			ArrayList<HashMap<String, String>> weeklyRanges = new ArrayList<>();
			// Range lists are rebuilt on every request from the clamped bounds in map.
			ExpenseAccountSummary.addWeeklyRanges(map, weeklyRanges);
			String dateRangeStr = buildDateRangeText(weeklyRanges);
			html = html.replaceAll("weeklyDateRangeStr", dateRangeStr);
			int selectedIndex = 0;
			// Preselects the range holding the current week; the index refers to the reversed list
			// left by buildDateRangeText.
			selectedIndex = ExpenseAccountSummary.indexOfDate(DateUtils.getWeekRange(0), weeklyRanges);
			html = html.replaceAll("default_week_index", "" + selectedIndex);
			//monthlyDateRangeStr
			ArrayList<HashMap<String, String>> monthlyRanges = new ArrayList<>();
			ExpenseAccountSummary.addMonthlyRanges(map, monthlyRanges);
			dateRangeStr = buildDateRangeText(monthlyRanges);
			html = html.replaceAll("monthlyDateRangeStr", dateRangeStr);
			selectedIndex = 0;
			selectedIndex = ExpenseAccountSummary.indexOfDate(DateUtils.getMonthRange(0), monthlyRanges);
			html = html.replaceAll("default_month_index", "" + selectedIndex);
			//yearlyDateRangeStr
			ArrayList<HashMap<String, String>> yearlyRanges = new ArrayList<>();
			ExpenseAccountSummary.addYearlyRanges(map, yearlyRanges);

			dateRangeStr = buildDateRangeText(yearlyRanges);
			html = html.replaceAll("yearlyDateRangeStr", dateRangeStr);
			selectedIndex = 0;
			selectedIndex = ExpenseAccountSummary.indexOfDate(DateUtils.getYearRange(0), yearlyRanges);
			html = html.replaceAll("default_year_index", "" + selectedIndex);

			// Date type indexes follow the dateTypeStr list above: 0 All, 1 weekly, 2 monthly, 3
			// yearly.
			String dateTypeParam = "0";
			String dateRangeParam = "All";
			if (parms.get("date_type_select") != null && !"".equals(parms.get("date_type_select"))) {
				dateTypeParam = parms.get("date_type_select");
			}
			html = html.replace("date_type_selected_index", "" + StringUtils.parseInt(dateTypeParam));

			selectedIndex = 0;
			// The selected range is looked up in the matching list only when a date type was
			// submitted; with no date type, or type 0, index 0 is used.
			if (parms.get("date_type_select") != null && !"".equals(parms.get("date_type_select"))) {
				dateRangeParam = parms.get("date_range_select");
				if ("1".equals(dateTypeParam)) {// weekly
					selectedIndex = ExpenseAccountSummary.indexOfDate(dateRangeParam, weeklyRanges);
				} else if ("2".equals(dateTypeParam)) {// monthly
					selectedIndex = ExpenseAccountSummary.indexOfDate(dateRangeParam, monthlyRanges);
				}
				if ("3".equals(dateTypeParam)) {// yearly
					selectedIndex = ExpenseAccountSummary.indexOfDate(dateRangeParam, yearlyRanges);
				}
			}
			html = html.replaceAll("date_range_selected_index", "" + selectedIndex);

			// If "All" is among the chosen accounts the query covers every configured account
			// name.
			accountList = StringUtils.split(account);
			if (accountList.contains("All")) {
				account = acctNameList;
			}
			// The where clause starts with the quoted account list and then gains date bounds and
			// the optional transfer exclusion.
			String where = "account in (" + ExpenseUtils.toQuotedList(account) + ") ";

			// Dates from the form are yyyy-MM-dd and are converted to the display format that
			// dayStart and dayEnd parse; missing dates fall back to the clamped data range.
			String fromDate = parms.get("fromDate");
			String toDate = parms.get("toDate");
			if (fromDate == null || "".equals(fromDate)) {
				fromDate = map.get("fromDate");
			} else {
				fromDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, fromDate);
			}
			if (toDate == null || "".equals(toDate)) {
				toDate = map.get("toDate");
			} else {
				toDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDate);
			}
			where += " AND expensed>=" + ExpenseUtils.dayStart(fromDate);
			where += " AND expensed<=" + ExpenseUtils.dayEnd(toDate);

			// days from the start date to the last data date, capped at today
			long endTime = ExpenseUtils.dayEnd(ExpenseUtils.dayEnd(maxDate) > Calendar.getInstance().getTimeInMillis() ? DateUtils.formatDate(Calendar.getInstance().getTimeInMillis(), ExpenseManager.dateFormat) : maxDate);
			// The day count runs from the start of the from date to the end of the earlier of the
			// last data date and today, measured in milliseconds.
			long numOfDays = endTime + 1 - ExpenseUtils.dayStart(fromDate);
			// Divides by 86,400,000 ms per day; integer division drops any partial day.
			numOfDays = numOfDays / (60 * 60 * 24 * 1000);

			// When the excludeTransfer setting is "YES", rows whose category or subcategory is
			// "Account Transfer" are left out of every total.
			String autoExclude = ExpenseUtils.getSetting(context, dbHelper, "excludeTransfer", "NO");
			if ("YES".equalsIgnoreCase(autoExclude)) {
				where += " and category!='Account Transfer'  and subcategory!='Account Transfer' ";
			}

			// The date type index is passed on; loadSummaryRows adds weekly and monthly averages
			// only when it is 3 (yearly).
			int yearly = StringUtils.parseInt(dateTypeParam);
			// More than one account after splitting on commas tells loadSummaryRows to convert
			// amounts by each account's exchange rate before adding them.
			loadSummaryRows(context, dbHelper, where, null, account.split(",").length > 1, numOfDays, yearly);
			// Must run before the replacements below, because it fills the templateValues entries
			// they read.
			String tmp = buildCategoryTables(context);
			// Longer placeholders are replaced first: "categoryAmountListStr" contains "ListStr"
			// text that would otherwise clash with shorter keys, e.g. "categoryListStr" is
			// replaced only after the amount list.
			html = html.replace("categoryAmountListStr", templateValues.get("categoryAmountListStr"));
			html = html.replace("categoryListStr", templateValues.get("categoryListStr"));
			html = html.replace("category_columnName", context.getResources().getString(R.string.category));
			html = html.replace("incomeCategoryAmountListStr", templateValues.get("incomeCategoryAmountListStr"));
			html = html.replace("incomeCategoryListStr", templateValues.get("incomeCategoryListStr"));
			html = html.replace("incomeCategory_columnName", context.getResources().getString(R.string.income_category));
			html = html.replace("payeeAmountListStr", templateValues.get("payeeAmountListStr"));
			html = html.replace("payeeListStr", templateValues.get("payeeListStr"));
			html = html.replace("payee_columnName", context.getResources().getString(R.string.payee));
			html = html.replace("payerAmountListStr", templateValues.get("payerAmountListStr"));
			html = html.replace("payerListStr", templateValues.get("payerListStr"));
			html = html.replace("payer_columnName", context.getResources().getString(R.string.payer));
			html = html.replace("paymentMethodAmountListStr", templateValues.get("paymentMethodAmountListStr"));
			html = html.replace("paymentMethodListStr", templateValues.get("paymentMethodListStr"));
			html = html.replace("paymentMethod_columnName", context.getResources().getString(R.string.payment_method));
			html = html.replace("statusAmountListStr", templateValues.get("statusAmountListStr"));
			html = html.replace("statusListStr", templateValues.get("statusListStr"));
			html = html.replace("status_columnName", context.getResources().getString(R.string.status));
			html = html.replace("summary_data", tmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Labels are replaced outside the try, so they appear even when building the data failed.
		html = html.replace("label_account", context.getString(R.string.account));
		html = html.replace("label_date_range", context.getString(R.string.select_date_range));
		html = html.replace("label_from_date", context.getString(R.string.from_date));
		html = html.replace("label_to_date", context.getString(R.string.to_date));
		// Wraps the filled template in the shared page frame before returning.
		html = HtmlPageBuilder.wrapPage(context, html);
		return html;
	}

	/**
	 * Runs the expense query, clears every row list and refills them: totals, daily averages,
	 * optional weekly and monthly averages, and per-grouping sums. Amounts are summed as strings
	 * per key with DateUtils.addAmounts, and as doubles for the overall totals.
	 */
	private void loadSummaryRows(Context context, ExpenseDatabase dbh, String where,
	                             String orderBy, boolean hasMultipleAccounts,
	                             long numOfDays, int yearly) {
		// The query and aggregation run between beginTransaction and the endTransaction at the end
		// of this method.
		dbh.beginTransaction();

		Cursor cursor = dbh.queryExpenses(where, orderBy);
		// Lists are cleared before reuse so a new summary never keeps rows from the previous
		// request.
		summaryRows.clear();
		averageRows.clear();
		categoryRows.clear();
		incomeCategoryRows.clear();
		payeeRows.clear();
		payerRows.clear();
		paymentMethodRows.clear();
		statusRows.clear();

		double totalin = 0;
		double totalex = 0;

		Map<String, String> categoryExpenses = new HashMap<String, String>();
		Map<String, String> incomeCategories = new HashMap<String, String>();
		Map<String, String> payeeExpenses = new HashMap<String, String>();
		Map<String, String> payerIncomes = new HashMap<String, String>();
		Map<String, String> paymentMethodExpenses = new HashMap<String, String>();
		Map<String, String> statusExpenses = new HashMap<String, String>();

		String account = "";

		int accountIndex = -1;
		int amountIndex = -1;
		int categoryIndex = -1;
		int subcategoryIndex = -1;
		int propertyIndex = -1;
		int paymentMethodIndex = -1;
		int statusIndex = -1;
		// With no cursor or no rows the loop is skipped; totals stay 0, account stays "" and every
		// grouping list ends up empty.
		if (cursor != null && cursor.moveToFirst()) {
			accountIndex = cursor.getColumnIndex("account");
			amountIndex = cursor.getColumnIndex("amount");
			categoryIndex = cursor.getColumnIndex("category");
			subcategoryIndex = cursor.getColumnIndex("subcategory");
			propertyIndex = cursor.getColumnIndex("property");
			paymentMethodIndex = cursor.getColumnIndex("payment_method");
			statusIndex = cursor.getColumnIndex("status");

			do {
				// The account of the last row read is what ends up in every output row.
				account = cursor.getString(accountIndex);
				String amount = cursor.getString(amountIndex);
				// Conversion applies only when rates are loaded and several accounts are combined,
				// so totals across currencies are added in one unit.
				if (ExpenseManager.accountExchangeRates != null && hasMultipleAccounts) {
					amount = ExpenseUtils.convertAmount(amount, ExpenseManager.accountExchangeRates.get(account));
				}
				String category = cursor.getString(categoryIndex);

				String subcategory = cursor.getString(subcategoryIndex);
				// Blank or null subcategory, payee or payer, payment method and status become "NA"
				// so such rows still group under a visible name.
				if ("".equals(StringUtils.nullToEmpty(subcategory))) {
					subcategory = "NA";
				}
				String property = cursor.getString(propertyIndex);
				if ("".equals(StringUtils.nullToEmpty(property))) {
					property = "NA";
				}
				String payment_method = cursor.getString(paymentMethodIndex);
				if ("".equals(StringUtils.nullToEmpty(payment_method))) {
					payment_method = "NA";
				}
				String status = cursor.getString(statusIndex);
				if ("".equals(StringUtils.nullToEmpty(status))) {
					status = "NA";
				}

				// A row counts as income only when its category is "Income" in any letter case;
				// everything else adds to expenses.
				boolean income = "Income".equalsIgnoreCase(category);
				double tmp = StringUtils.parseAmount(amount);
				if (income) {
					totalin += tmp;
				} else {
					totalex += tmp;
				}

				// Income is grouped by subcategory and by payer (the property column); expenses by
				// category, payee (the same property column), payment method and status.
				if ("Income".equalsIgnoreCase(category)) {
					// The first amount for a key is stored as read, with null turned into "";
					// later amounts are added to the running sum.
					if (incomeCategories.get(subcategory) == null) {
						incomeCategories.put(subcategory, StringUtils.nullToEmpty(amount));
					} else {
						incomeCategories.put(subcategory, "" + DateUtils.addAmounts(incomeCategories.get(subcategory), amount));
					}
					if (payerIncomes.get(property) == null) {
						payerIncomes.put(property, StringUtils.nullToEmpty(amount));
					} else {
						payerIncomes.put(property, "" + DateUtils.addAmounts(payerIncomes.get(property), amount));
					}
				} else {
					if (categoryExpenses.get(category) == null) {
						categoryExpenses.put(category, StringUtils.nullToEmpty(amount));
					} else {
						categoryExpenses.put(category, "" + DateUtils.addAmounts(categoryExpenses.get(category), amount));
					}
					if (payeeExpenses.get(property) == null) {
						payeeExpenses.put(property, StringUtils.nullToEmpty(amount));
					} else {
						payeeExpenses.put(property, "" + DateUtils.addAmounts(payeeExpenses.get(property), amount));
					}
					if (paymentMethodExpenses.get(payment_method) == null) {
						paymentMethodExpenses.put(payment_method, StringUtils.nullToEmpty(amount));
					} else {
						paymentMethodExpenses.put(payment_method, "" + DateUtils.addAmounts(paymentMethodExpenses.get(payment_method), amount));
					}
					if (statusExpenses.get(status) == null) {
						statusExpenses.put(status, StringUtils.nullToEmpty(amount));
					} else {
						statusExpenses.put(status, "" + DateUtils.addAmounts(statusExpenses.get(status), amount));
					}
				}
			} while (cursor.moveToNext());
		}

		// Three summary rows follow: total income, total expense and the balance.
		Map<String, Object> line1 = new HashMap<String, Object>();
		line1.put("name", context.getResources().getString(R.string.income));
		line1.put("account", account);
		line1.put("income", DateUtils.formatAmount(totalin));
		summaryRows.add(line1);

		line1 = new HashMap<String, Object>();
		line1.put("name", context.getResources().getString(R.string.expense));
		line1.put("account", account);
		line1.put("expense", DateUtils.formatAmount(totalex));
		summaryRows.add(line1);

		line1 = new HashMap<String, Object>();
		line1.put("name", context.getResources().getString(R.string.balance));
		line1.put("account", account);
		double balanceVal = totalin - totalex;
		// A negative balance is stored under "expense" and otherwise under "income", so its sign
		// decides how it is coloured when rendered.
		line1.put(balanceVal < 0 ? "expense" : "income", DateUtils.formatAmount(balanceVal));
		summaryRows.add(line1);

		//daily
		line1 = new HashMap<String, Object>();
		line1.put("name", context.getResources().getString(R.string.daily) + " " + context.getResources().getString(R.string.income));
		line1.put("account", account);
		// Daily averages divide the totals by the whole-day count computed in buildSummaryPage.
		line1.put("income", DateUtils.formatAmount(totalin / (double) numOfDays));
		averageRows.add(line1);

		line1 = new HashMap<String, Object>();
		line1.put("name", context.getResources().getString(R.string.daily) + " " + context.getResources().getString(R.string.expense));
		line1.put("account", account);
		line1.put("expense", DateUtils.formatAmount(totalex / (double) numOfDays));
		averageRows.add(line1);

		// Weekly and monthly averages are added only for the yearly date type (index 3).
		if (yearly == 3) {
			//weekly entries
			long days = numOfDays < ((long) 365) ? (long) Math.ceil(52 * (double) numOfDays / (double) 365 + 0.5) : 52;
			// Under a year the week count is scaled and rounded up: 100 days gives
			// ceil(52*100/365+0.5) = ceil(14.75) = 15 weeks; 365 days or more always uses 52.
			line1 = new HashMap<String, Object>();
			line1.put("name", context.getResources().getString(R.string.weekly) + " " + context.getResources().getString(R.string.income));
			line1.put("account", account);
			line1.put("income", DateUtils.formatAmount(totalin / (double) days));
			averageRows.add(line1);

			line1 = new HashMap<String, Object>();
			line1.put("name", context.getResources().getString(R.string.weekly) + " " + context.getResources().getString(R.string.expense));
			line1.put("account", account);
			line1.put("expense", DateUtils.formatAmount(totalex / (double) days));
			averageRows.add(line1);
			//monthly entries
			days = numOfDays < ((long) 365) ? (long) Math.ceil(12 * (double) numOfDays / (double) 365 + 0.5) : 12;
			// Months are counted the same way: 100 days gives ceil(12*100/365+0.5) = ceil(3.79) =
			// 4; a year or more uses 12.
			line1 = new HashMap<String, Object>();
			line1.put("name", context.getResources().getString(R.string.monthly) + " " + context.getResources().getString(R.string.income));
			line1.put("account", account);
			line1.put("income", DateUtils.formatAmount(totalin / (double) days));
			averageRows.add(line1);

			line1 = new HashMap<String, Object>();
			line1.put("name", context.getResources().getString(R.string.monthly) + " " + context.getResources().getString(R.string.expense));
			line1.put("account", account);
			line1.put("expense", DateUtils.formatAmount(totalex / (double) days));
			averageRows.add(line1);
		}

		// Converts each grouping's sums into rows, with income groupings flagged so their amounts
		// render green.
		fillRows(categoryExpenses, false, categoryRows, account);
		fillRows(incomeCategories, true, incomeCategoryRows, account);
		fillRows(payeeExpenses, false, payeeRows, account);
		fillRows(payerIncomes, true, payerRows, account);
		fillRows(paymentMethodExpenses, false, paymentMethodRows, account);
		fillRows(statusExpenses, false, statusRows, account);

		// sortRows returns the list that is kept, so the fields are reassigned with its result.
		categoryRows = ExpenseUtils.sortRows(categoryRows, false, "name");
		incomeCategoryRows = ExpenseUtils.sortRows(incomeCategoryRows, true, "name");
		payeeRows = ExpenseUtils.sortRows(payeeRows, false, "name");
		payerRows = ExpenseUtils.sortRows(payerRows, true, "name");
		paymentMethodRows = ExpenseUtils.sortRows(paymentMethodRows, false, "name");
		statusRows = ExpenseUtils.sortRows(statusRows, false, "name");

		// The cursor is closed and the transaction ended only after all rows have been built.
		if (cursor != null) {
			cursor.close();
		}
		dbh.endTransaction();
	}

	/**
	 * Saves the entry form as one expense row: updates the row named by rowId, or inserts a new
	 * one when rowId is missing or empty. Returns the row id, or -1 when any step throws.
	 */
	private long saveTransaction(Map<String, String> parms) {
		long id = -1;
		try {
			String account = parms.get("account_select");
			String amt = parms.get("amount");
			// Thousands separators are stripped before storing, e.g. "1,250.00" becomes "1250.00".
			if (amt != null) {
				amt = amt.replaceAll(",", "");
			}
			String category = parms.get("category_select");
			String subcategory = parms.get("subcategory_select");
			String payment_method = parms.get("payment_method_select");
			String description = parms.get("description");
			String ref_num = parms.get("ref_num");
			String property = parms.get("payee_payer_select");
			String status = parms.get("status_select");
			Long systemTime = System.currentTimeMillis();

			// Date and time come from separate selects and are joined into "yyyy-MM-dd HH:mm"
			// before parsing with the US locale.
			String date = parms.get("year_select") + "-" + parms.get("month_select") + "-" + parms.get("day_select");//yyyy-MM-dd
			String time = parms.get("hour_select") + ":" + parms.get("minute_select");
			Long expenseTime = DateUtils.parseDate(date + " " + time, "yyyy-MM-dd HH:mm", Locale.US);
			String tags = parms.get("tags");
			String tax = parms.get("tax");
			String qty = "";
			// Quantity and unit are stored together as one string such as "3 kg"; an empty
			// quantity leaves it "".
			if (!"".equals(parms.get("quantity"))) {
				qty = parms.get("quantity") + " " + parms.get("unit_select");
			}

			String id2 = parms.get("rowId");
			String property2 = "";
			// On update the stored property2 value is read from the existing row and written back,
			// because the form does not submit it.
			if (id2 != null && !"".equals(id2)) {
				property2 = ExpenseNewAccount.loadTransaction(dbHelper, StringUtils.parseInt(parms.get("rowId"))).get("property2");
			}

			ContentValues values = dbHelper.createExpenseValues(
					account, amt, category, subcategory, payment_method, description, ref_num, property,
					status, property2, tags, tax, "", qty, "", expenseTime, systemTime
			);
			// A transaction is begun only when none is active, and endTransaction below closes it.
			if (!dbHelper.isTransactionActive()) {
				dbHelper.beginTransaction();//open a transaction if not already open
			}
			if (id2 != null && !"".equals(id2)) {
				// The row id arrives as text and is parsed with parseAmount, then cast to long.
				id = (long) StringUtils.parseAmount(id2);
				dbHelper.update("expense_report", id, values);
			} else {
				id = dbHelper.insert("expense_report", values);
			}
			dbHelper.endTransaction();

			// Marks the data as changed after a successful save or update.
			ExpenseUtils.setDataChanged(context, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Entry point for every request: parses POST or PUT bodies, flattens parameters, then checks
	 * the "page" value against each route in turn. Routes are separate ifs, so when several match,
	 * the last assignment to uri is returned; AJAX, download and backup routes return at once. A
	 * page that matches nothing returns an empty body.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> files = new HashMap<String, String>();
		// parseBody fills files with temporary paths of uploaded files keyed by form field, and
		// adds form fields to the session parameters; the backup imports read both.
		if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod())) {
			try {
				session.parseBody(files);
			} catch (Exception e) {
				e.printStackTrace();
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error IO Exception: " + e.getMessage());
			}
		}
		Map<String, String> parms = new HashMap<String, String>();
		// Repeated parameters are joined with commas, e.g. two "accounts" values "A" and "B"
		// become "A,B", which the summary page splits again.
		for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
			parms.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
		}
		String uri = "";

		// A missing, empty or "homepage" page shows the home page.
		if ((parms.get("page") == null || "".equalsIgnoreCase(parms.get("page")) ||
				"homepage".equalsIgnoreCase(parms.get("page")))) {
			uri += HomepageBuilder.buildHomepage(context, dbHelper, parms);
		}

		if ("activity".equalsIgnoreCase(parms.get("page"))) {
			uri = ActivityReport.renderActivity(context, dbHelper, parms, null);
		}
		if ("delete_activities".equalsIgnoreCase(parms.get("page"))) {
			uri = ActivityReport.deleteExpenses(context, dbHelper, parms);
		}
		if ("update_activities".equalsIgnoreCase(parms.get("page"))) {
			uri = ActivityReport.updateExpenseField(context, dbHelper, parms);
		}
		// The CSV download returns directly with the file stream instead of an HTML page.
		if ("download_activities".equalsIgnoreCase(parms.get("page"))) {
			return downloadCsv(context, dbHelper, parms);
		}
		// Search routes answer AJAX calls and return their text at once; without a non-empty
		// keyword they fall through and produce no body.
		if ("search".equalsIgnoreCase(parms.get("page")) && parms.get("keyword") != null && !"".equals(parms.get("keyword"))) {
			uri = ActivityReport.renderSearch(context, dbHelper, parms);
			return newFixedLengthResponse(uri);//return ajax data
		}
		if ("searchKeyword".equalsIgnoreCase(parms.get("page")) && parms.get("keyword") != null && !"".equals(parms.get("keyword"))) {
			uri = ActivityReport.searchKeywords(context, dbHelper, parms.get("keyword"));
			return newFixedLengthResponse(uri);//return ajax data
		}
		if ("add_multiple".equalsIgnoreCase(parms.get("page"))) {
			uri = ExpenseHtmlPages.buildMultipleEntryPage(context, dbHelper, parms);
		}
		if ("add".equalsIgnoreCase(parms.get("page"))) {
			uri = ExpenseHtmlPages.buildEntryPage(context, dbHelper, parms);
		}

		// budget
		if ("budget".equalsIgnoreCase(parms.get("page"))) {
			uri = BudgetPages.buildBudgetPage(context, dbHelper, parms);
		}
		// Save and copy share one path: copy drops rowId so a new row is inserted, and the
		// returned id is then put back into parms so the page redisplays the saved record.
		if ("save_budget".equalsIgnoreCase(parms.get("page")) || "copy_budget".equalsIgnoreCase(parms.get("page"))) {
			if ("copy_budget".equalsIgnoreCase(parms.get("page"))) {
				parms.remove("rowId");
			}
			long rowId = BudgetPages.saveBudget(context, dbHelper, parms);
			if (rowId != -1) {
				parms.put("rowId", rowId + "");
			}
			uri = BudgetPages.buildBudgetPage(context, dbHelper, parms);
		}
		if ("budget_delete".equalsIgnoreCase(parms.get("page"))) {
			BudgetPages.deleteBudget(context, dbHelper, parms);
			uri = BudgetPages.buildBudgetPage(context, dbHelper, parms);
		}
		if ("budget_view_transaction".equalsIgnoreCase(parms.get("page"))) {
			uri = BudgetPages.buildActivityPage(context, dbHelper, parms);
		}
		// recurring expenses
		if ("recurring".equalsIgnoreCase(parms.get("page"))) {
			// Opening the recurring page clears category_select and rowId so the form starts
			// blank; the edit route keeps rowId to load the existing entry.
			parms.remove("category_select");
			parms.remove("rowId");
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		if ("recurring_edit".equalsIgnoreCase(parms.get("page"))) {
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		// Opening a transfer drops rowId so a new transfer form is shown.
		if ("transfer".equalsIgnoreCase(parms.get("page"))) {
			parms.remove("rowId");
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		if ("transfer_edit".equalsIgnoreCase(parms.get("page"))) {
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		// Same copy-then-save pattern as budgets: copying drops rowId, and a successful save puts
		// the new id back for the redisplay.
		if ("save_transfer".equalsIgnoreCase(parms.get("page")) || "copy_transfer".equalsIgnoreCase(parms.get("page"))) {
			if ("copy_transfer".equalsIgnoreCase(parms.get("page"))) {
				parms.remove("rowId");
			}
			long rowId = RecurringExpenseWeb.saveRepeatingExpense(context, dbHelper, parms);
			if (rowId != -1) {
				parms.put("rowId", rowId + "");
			}
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		// Both delete and stop go through deleteRepeatingExpense, then the transfer page is
		// rebuilt.
		if ("transfer_delete".equalsIgnoreCase(parms.get("page")) || "transfer_stop".equalsIgnoreCase(parms.get("page"))) {
			RecurringExpenseWeb.deleteRepeatingExpense(context, dbHelper, parms);
			uri = RecurringExpenseWeb.buildTransferPage(context, dbHelper, parms);
		}
		if ("transfer_view_transaction".equalsIgnoreCase(parms.get("page"))) {
			uri = RecurringExpenseWeb.buildActivityPage(context, dbHelper, parms);
		}

		//notes
		if ("note".equalsIgnoreCase(parms.get("page"))) {
			// Notes follow the same view, save or copy, and delete pattern as budgets.
			uri = NotePages.buildNotePage(context, dbHelper, parms);
		}
		if ("save_note".equalsIgnoreCase(parms.get("page")) || "copy_note".equalsIgnoreCase(parms.get("page"))) {
			if ("copy_note".equalsIgnoreCase(parms.get("page"))) {
				parms.remove("rowId");
			}
			long rowId = NotePages.saveNote(context, dbHelper, parms);
			if (rowId != -1) {
				parms.put("rowId", rowId + "");
			}
			uri = NotePages.buildNotePage(context, dbHelper, parms);
		}
		if ("note_delete".equalsIgnoreCase(parms.get("page"))) {
			NotePages.deleteNote(context, dbHelper, parms);
			uri = NotePages.buildNotePage(context, dbHelper, parms);
		}

		//Debt
		if ("debt".equalsIgnoreCase(parms.get("page")) || "debt_payment".equalsIgnoreCase(parms.get("page")) ||
				"edit_debt_payment".equalsIgnoreCase(parms.get("page"))) {
			// The debt page builder handles the debt view and both payment views.
			uri = DebtReport.buildDebtPage(context, dbHelper, parms);
		}
		if ("save_debt".equalsIgnoreCase(parms.get("page")) || "copy_debt".equalsIgnoreCase(parms.get("page"))) {
			if ("copy_debt".equalsIgnoreCase(parms.get("page"))) {
				parms.remove("rowId");
			}
			long rowId = DebtReport.saveDebt(context, dbHelper, parms);
			if (rowId != -1) {
				parms.put("rowId", rowId + "");
			}
			uri = DebtReport.buildDebtPage(context, dbHelper, parms);
		}
		if ("debt_delete".equalsIgnoreCase(parms.get("page"))) {
			DebtReport.deleteDebtRows(context, dbHelper, parms);
			uri = DebtReport.buildDebtPage(context, dbHelper, parms);
		}

		//autocomplete
		if ("searchDescription".equalsIgnoreCase(parms.get("page")) && parms.get("description") != null && !"".equals(parms.get("description"))) {
			// Autocomplete lookups return AJAX text directly and need a non-empty search value.
			uri = ExpenseHtmlPages.searchByDescription(context, dbHelper, parms.get("description"));
			return newFixedLengthResponse(uri);//return ajax data
		}
		if ("searchPayeePayer".equalsIgnoreCase(parms.get("page")) && parms.get("payeePayer") != null && !"".equals(parms.get("payeePayer"))) {
			uri = ExpenseHtmlPages.searchByProperty(context, dbHelper, parms.get("payeePayer"));
			return newFixedLengthResponse(uri);//return ajax data
		}

		if ("summary".equalsIgnoreCase(parms.get("page"))) {
			uri = buildSummaryPage(parms);
		}
		if ("backup".equalsIgnoreCase(parms.get("page"))) {
			uri = BackupPage.buildBackupPage(context, dbHelper, parms);
		}
		// Any page named "chart" or starting with "chart_" goes to the chart builder.
		if (("chart".equalsIgnoreCase(parms.get("page"))) ||
				(parms.get("page") != null && parms.get("page").startsWith("chart_"))) {
			uri = ChartPage.buildChart(context, dbHelper, parms);
		}
		if ("customized_chart".equalsIgnoreCase(parms.get("page"))) {
			uri = ChartPage.buildSummaryChart(context, dbHelper, parms);
		}
		// Pages starting with "bar-activity" render activity lists.
		if (parms.get("page") != null && parms.get("page").startsWith("bar-activity")) {
			uri = ActivityReport.renderFromPage(context, dbHelper, parms);
		}

		//settings
		if ("settings_category".equalsIgnoreCase(parms.get("page"))) {
			// The category settings page is handled here and excluded from the generic settings
			// route below.
			uri = SettingsPageBuilder.buildCategorySettings(context, dbHelper, parms);
		}
		// Other settings pages pick the string-settings builder when type is "string", and the
		// generic builder otherwise.
		if (parms.get("page") != null && parms.get("page").startsWith("settings_") && !"settings_category".equalsIgnoreCase(parms.get("page"))) {
			if (!"string".equalsIgnoreCase(parms.get("type"))) {
				uri = SettingsPageBuilder.buildSettingsPage(context, dbHelper, parms);
			} else {
				uri = SettingsPageBuilder.buildStringSettings(context, dbHelper, parms);
			}
		}
		// "save_settings_category" also starts with "save_settings_", so it runs both saveSettings
		// and saveSettingsCategory, and the latter's result is what is returned.
		if (parms.get("page") != null && parms.get("page").startsWith("save_settings_")) {
			uri = SettingsPageBuilder.saveSettings(context, dbHelper, parms);
		}
		if (parms.get("page") != null && parms.get("page").startsWith("delete_settings_category")) {
			uri = SettingsPageBuilder.deleteSettingsCategory(context, dbHelper, parms);
		}
		if (parms.get("page") != null && parms.get("page").startsWith("save_settings_category")) {
			uri = SettingsPageBuilder.saveSettingsCategory(context, dbHelper, parms);
		}

		// Saves several entries, then shows the activity list with the saved ids passed in.
		if ("save_input_multiple".equalsIgnoreCase(parms.get("page"))) {
			List<Long> ids = ExpenseHtmlPages.saveMultipleExpenses(context, dbHelper, parms);
			uri = ActivityReport.renderActivity(context, dbHelper, parms, ids);
		}
		// Save and copy show the activity list with the saved id; copy first drops rowId so a new
		// row is inserted.
		if ("save".equalsIgnoreCase(parms.get("page"))) {
			long id = saveTransaction(parms);
			uri = ActivityReport.renderActivity(context, dbHelper, parms, Arrays.asList(id));
		}
		if ("copy".equalsIgnoreCase(parms.get("page"))) {
			parms.remove("rowId");
			long id = saveTransaction(parms);
			uri = ActivityReport.renderActivity(context, dbHelper, parms, Arrays.asList(id));
		}
		// Saves as a new entry and returns a fresh entry form, keeping the submitted parameters
		// for the form builder.
		if ("save_new".equalsIgnoreCase(parms.get("page"))) {
			parms.remove("rowId");
			saveTransaction(parms);
			uri = ExpenseHtmlPages.buildEntryPage(context, dbHelper, parms);
		}

		// Backup actions run only on POST, and each branch returns its own response.
		if (Method.POST.equals(session.getMethod()) && parms.get("page") != null && parms.get("page").startsWith("backup_")) {
			// Sends the app's database file named personal_finance.db as a dated .db attachment.
			if ("backup_db_export".equalsIgnoreCase(parms.get("page"))) {
				String filename = StringUtils.formatNow("yyyy-MM-dd") + ".db";
				FileInputStream fis = null;
				long size = -1;
				try {
					// getDatabasePath gives the file's location; an open failure is printed and
					// the response body stream is left null.
					File src = context.getDatabasePath("personal_finance.db");
					if (src != null) {
						fis = new FileInputStream(src);
						size = src.length();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// application/octet-stream plus the attachment header makes the browser save the
				// database instead of showing it.
				Response res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fis, size);
				res.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				return res;
			} else if ("backup_db_import".equalsIgnoreCase(parms.get("page"))) {
				// The parameter holds the uploaded file's original name; the files map holds the
				// temporary path where the upload was stored.
				String name = parms.get("dbfilename");
				String dbFilePath = files.get("dbfilename");
				if (name != null && dbFilePath != null) {
					// Only names ending in ".db" are accepted; others get a NOT_FOUND status page.
					if (name.endsWith(".db")) {
						File dst = new File(context.getCacheDir(), name);
						// A name such as "../x.db" resolves outside the cache directory and is
						// refused before anything is written.
						if (!isWithin(context.getCacheDir(), dst)) {
							return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain",
									statusPage(context, "Please select a database file with .db extension"));
						}
						// Copies in 64 KiB chunks from the temporary upload to the cache copy.
						File src = new File(dbFilePath);
						try {
							InputStream in = new FileInputStream(src);
							OutputStream out = new FileOutputStream(dst);
							byte[] buf = new byte[65536];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();

							// The cache copy overwrites the database file; an IOException here
							// reports failure.
							StringUtils.copyFile(dst, context.getDatabasePath("personal_finance.db"));
						} catch (IOException e) {
							e.printStackTrace();
							return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_failed)));
						}
						return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_successful)));
					} else {
						return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain",
								statusPage(context, "Please select a database file with .db extension"));
					}
				} else {
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", statusPage(context, context.getString(R.string.import_no_file)));
				}
			} else if ("backup_csv_export".equalsIgnoreCase(parms.get("page"))) {
				// Exports the selected account to "<account>.csv" in the external cache directory
				// and streams it back as a dated attachment.
				String accountName = parms.get("account_select");
				// The account name becomes part of a file path, so a name resolving outside the
				// external cache directory returns a failure page before the export runs.
				if (!isWithin(context.getExternalCacheDir(), new File(context.getExternalCacheDir(), accountName + ".csv"))) {
					return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_download_failed)));
				}
				// exportCsv writes into the external cache directory, and the file is read back
				// below under the same name.
				DateUtils.exportCsv(dbHelper, accountName, context.getExternalCacheDir().getPath());

				FileInputStream fis = null;
				long size = -1;
				try {
					File src = new File(context.getExternalCacheDir().getPath() + "/" + accountName + ".csv");
					fis = new FileInputStream(src);
					size = src.length();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Download name is today's date, an underscore and the account name, e.g.
				// "<date>_Personal.csv".
				String filename = StringUtils.formatNow("yyyy-MM-dd") + "_" + accountName + ".csv";
				Response res = newFixedLengthResponse(Response.Status.OK, "text/plain", fis, size);
				res.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				return res;
			} else if ("backup_csv_import".equalsIgnoreCase(parms.get("page"))) {
				// CSV import: copies the upload into the external cache directory under its
				// original name, then imports that copy.
				String name = parms.get("csvfilename");
				String csvFilePath = files.get("csvfilename");
				if (name != null && csvFilePath != null) {
					if (name.endsWith(".csv")) {
						// Names must end in ".csv" and resolve inside the external cache
						// directory; otherwise a status page asks for a CSV file.
						File dst = new File(context.getExternalCacheDir().getPath(), name);
						if (!isWithin(context.getExternalCacheDir(), dst)) {
							return newFixedLengthResponse(statusPage(context, "Please select a CSV file with .csv extension"));
						}
						File src = new File(csvFilePath);
						try {
							InputStream in = new FileInputStream(src);
							OutputStream out = new FileOutputStream(dst);
							byte[] buf = new byte[65536];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_failed)));
						}
						// The result page reports success or failure from importCsv's return
						// value.
						if (ExpenseExport.importCsv(context, context.getExternalCacheDir().getPath() + "/" + name, null)) {
							return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_successful)));
						} else {
							return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_failed)));
						}
					} else {
						return newFixedLengthResponse(statusPage(context, "Please select a CSV file with .csv extension"));
					}
				} else {
					return newFixedLengthResponse(statusPage(context, context.getString(R.string.import_no_file)));
				}
			} else if ("backup_receipt_export".equalsIgnoreCase(parms.get("page"))) {
				// Zips every file listed in the receipt directory and streams the archive; an
				// empty or unreadable directory gives the "no file" page.
				File files2 = new File(Colors.receiptDir);
				// list() returns null when the directory is missing or cannot be read, so both
				// null and zero entries are treated as nothing to export.
				if (files2.list() == null || files2.list().length == 0) {
					return newFixedLengthResponse(statusPage(context, context.getString(R.string.import_no_file)));
				}
				String filename = "receipts.zip";
				String[] allFiles = files2.list();
				ArrayList<String> source = new ArrayList<String>();
				for (int i = 0; i < allFiles.length; i++) {
					source.add(allFiles[i]);
				}
				// The archive is read back from the external cache directory under the name passed
				// to zipFolder.
				if (ExpenseCustomActivities.zipFolder(source, filename, context)) {
					FileInputStream fis = null;
					long size = -1;
					try {
						File src = new File(context.getExternalCacheDir().getPath() + "/" + filename);
						fis = new FileInputStream(src);
						size = src.length();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Response res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fis, size);
					res.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
					return res;
				} else {
					return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_download_failed)));
				}
			} else if ("backup_receipt_import".equalsIgnoreCase(parms.get("page"))) {
				// Every parameter whose name starts with "filename" is one uploaded receipt; its
				// value is the original name and files holds the temporary path under the same
				// key.
				Set<?> set = parms.entrySet();
				Iterator i = set.iterator();
				while (i.hasNext()) {
					try {
						Map.Entry me = (Map.Entry) i.next();
						String key = me.getKey().toString();
						if (key.startsWith("filename")) {
							String filename = me.getValue().toString();
							String csvFilePath = files.get(me.getKey().toString());
							File dst = new File(Colors.receiptDir);
							// The receipt directory is created on first import if it does not
							// exist.
							if (!dst.exists()) {
								dst.mkdir();
							}
							dst = new File(Colors.receiptDir, filename);
							// A receipt name that resolves outside the receipt directory stops the
							// import with a failure page.
							if (!isWithin(new File(Colors.receiptDir), dst)) {
								return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_failed)));
							}
							File src = new File(csvFilePath);
							InputStream in = new FileInputStream(src);
							OutputStream out = new FileOutputStream(dst);
							byte[] buf = new byte[65536];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
						}
					} catch (Exception ex) {
						// Any failure stops the loop and reports failure; receipts already copied
						// stay in place.
						ex.printStackTrace();
						return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_failed)));
					}
				}
				// Reached after every receipt parameter is copied, including when none were
				// submitted.
				return newFixedLengthResponse(statusPage(context, context.getString(R.string.dropbox_upload_successful)));
			}
		}
		// Ordinary pages return the HTML built above, or "" when no route matched.
		return newFixedLengthResponse(uri);//return normal page
	}

	/**
	 * Tells whether file resolves to a location inside base by comparing canonical paths, which
	 * resolve ".." and symbolic links; "/cache/../x.db" becomes "/x.db" and fails the check. An
	 * IOException while resolving counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			// A separator is appended to the base so that a sibling such as "/cache2/x" is not
			// taken as inside "/cache"; base itself does not count as inside.
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
