/*
 * Builds the HTML for the budget screens and stores budget edits. buildBudgetPage reads the
 * budget.html asset, fills its placeholders from settings and the budget being edited, then
 * inserts the list from buildBudgetList and the amount string that method leaves in budgetAmounts.
 * buildBudgetList loads budgets through loadBudgetRows, works out each budget's current period
 * window from a stored offset, and totals spending for it with the ExpenseSavingsFragmentList
 * helpers. It records each window's transaction filter in rowSummaries, which buildActivityPage
 * reads later, so a list build must come before an activity page can show that budget's
 * transactions.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.StringUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseSavingsFragmentList;
import com.garvador.ExpenseManager;
import com.garvador.ExpensePayList;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetPages {
	/**
	 * Per budget rowId, the number of periods the user has paged away from the current one with
	 * the << and >> links. It is static, so it lasts across page builds and is only changed when a
	 * request names that row.
	 */
	public static Map<String, Integer> dayOffsets = new HashMap<String, Integer>();
	// Transaction filter of each budget's current period, used by the activity page
	public static Map<String, String> rowSummaries = new HashMap<String, String>();
	/**
	 * Semicolon-joined "periodTitle,spent,remaining" entries, one per listed budget in list order.
	 * Each buildBudgetList call rebuilds it, and buildBudgetPage puts it into the budget_amount
	 * placeholder.
	 */
	public static String budgetAmounts = "";
	/**
	 * Fallback for the biweekly start setting; it is overwritten from the BIWEEK_START_ODD
	 * preference each time a biweekly budget is listed.
	 */
	public static boolean biweekStartOdd = true;

	/**
	 * Deletes the budget named by criteriaMap "rowId" and reports the outcome through
	 * setDataChanged. A missing or empty id returns before any delete.
	 */
	public static void deleteBudget(Context context, ExpenseDatabase db, Map<String, String> criteriaMap) {
		if (!db.isOpen()) {
			db.open();
		}
		String rowId = criteriaMap.get("rowId");
		if (rowId == null || "".equals(rowId)) {
			return;
		}
		boolean deleted = db.delete("expense_budget", StringUtils.parseInt(rowId));
		com.garvador.ExpenseUtils.setDataChanged(context, deleted);
		// Dropping the key stops a later buildBudgetPage with the same map from loading the
		// deleted row as edit defaults or applying its paging counter.
		criteriaMap.remove("rowId");
	}

	/**
	 * Returns one HTML block per budget: a header with period navigation and view/delete/edit
	 * links, an account and category line, a detail line and an empty chart div. It also refreshes
	 * budgetAmounts, dayOffsets and rowSummaries as side effects.
	 */
	public static String buildBudgetList(Context context, ExpenseDatabase db, Map<String, String> criteriaMap) {
		List<Map<String, String>> budgetRows = new ArrayList<Map<String, String>>();
		// Only rows whose frequency casts to an integer below 1000 are listed, in the frequency,
		// account, category, subcategory order set by loadBudgetRows.
		loadBudgetRows(context, db, budgetRows, "CAST(frequency AS INTEGER) < 1000");

		StringBuffer html = new StringBuffer();
		StringBuffer amountBuffer = new StringBuffer();
		// Cleared so that entries from an earlier call are not carried into this one.
		budgetAmounts = "";
		String periodLabel = StringUtils.formatNow("yyyy-MM-dd");
		ArrayList<String> periodOptions = StringUtils.split(context.getResources().getString(R.string.period_list));

		List<Map<String, String>> monthlyCategoryRows = null;
		List<Map<String, String>> periodCategoryRows = null;
		String periodTitle = "";
		Map<String, String> budgetRow;

		// Each budget is handled on its own: it is wrapped in a one-row list, and fresh totals and
		// rolloverBalances lists are filled by the period-specific helpers below.
		for (int i = 0; i < budgetRows.size(); i++) {
			List<String> rolloverBalances = new ArrayList<String>();
			budgetRow = budgetRows.get(i);
			monthlyCategoryRows = new ArrayList<Map<String, String>>();
			monthlyCategoryRows.add(budgetRow);
			List<String> totals = new ArrayList<String>();
			periodCategoryRows = new ArrayList<Map<String, String>>();

			String rowId = budgetRow.get("rowId");
			// The stored offset is applied to every budget, but only the row named in the request
			// gets the request's counter added. For example, a stored 2 plus a counter of -1 gives
			// 1, which is saved back.
			int counter = 0;
			if (dayOffsets.get(rowId) != null) {
				counter = dayOffsets.get(rowId);
			}
			if (rowId.equals(criteriaMap.get("rowId"))) {
				counter = counter + StringUtils.parseInt(criteriaMap.get("counter"));
				dayOffsets.put(rowId, counter);
			}

			// Period codes index into the period_list resource for the title. 0 is a single day, 1
			// to 3 use the week, month and year helpers, 4 is a fixed date range, and 5 to 8 use
			// biweekly or multi-period helpers.
			int period = StringUtils.parseInt(budgetRow.get("period"));
			// Daily budgets shift today by counter days and cover midnight to 23:59:59. The
			// milliseconds stay zero, so the end bound is 23:59:59.000. Non-income transactions
			// are selected by their expensed time.
			if ("0".equals(budgetRow.get("period"))) {
				periodTitle = periodOptions.get(0);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, counter);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long start = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				long end = cal.getTimeInMillis();
				periodLabel = DateUtils.formatDate(start, "yyyy-MM-dd");
				String where = "expensed>=" + start + " AND " + "expensed<=" + end + " and category!='" + "Income" + "'";
				int t;
				// The day start in seconds goes to the helpers together with mode 1000. The other
				// periods pass the raw counter with 1000 plus the period code instead.
				t = (int) (start / 1000);
				periodCategoryRows = ExpenseSavingsFragmentList.filterRowsByPeriod(monthlyCategoryRows, t, 1000);
				// Any "!='Income'" in the clause is rewritten to the "<>" form before the helper
				// fills totals and rolloverBalances for the filtered rows.
				ExpenseSavingsFragmentList.buildWhereClauses(db, where.replace("!='Income'", "<>'Income'"), periodCategoryRows, totals, rolloverBalances);
				ExpenseSavingsFragmentList.computeSavedAmounts(db, periodCategoryRows, t, 1000);
			}

			// Week, month and year labels and clauses come from DateUtils for the period that is
			// counter steps away from the current one.
			if (period > 0 && period < 4) {
				periodTitle = periodOptions.get(period);
				String where = "";
				if (period == 1) {
					periodLabel = DateUtils.getWeekRange(counter);
					where = DateUtils.getWeekWhere(counter, "All", 2);
				}
				if (period == 2) {
					periodLabel = DateUtils.getMonthRange(counter);
					where = DateUtils.getMonthWhere(counter, "All", 2);
				}
				if (period == 3) {
					periodLabel = DateUtils.getYearRange(counter);
					where = DateUtils.getYearWhere(counter, "All", 2);
				}

				where = where.replace("='null'", "!='null'");
				// The clause has had "='null'" turned into "!='null'" before it is used. The
				// filter and saved-amount helpers get mode 1000 plus the period code, for example
				// 1002 for monthly.
				periodCategoryRows = ExpenseSavingsFragmentList.filterRowsByPeriod(monthlyCategoryRows, counter, 1000 + period);
				ExpenseSavingsFragmentList.buildWhereClauses(db, where.replace("!='Income'", "<>'Income'"), periodCategoryRows, totals, rolloverBalances);
				ExpenseSavingsFragmentList.computeSavedAmounts(db, periodCategoryRows, counter, 1000 + period);
			}

			// Fixed-range budgets ignore the counter. The row is used as-is, and its label comes
			// from the stored "from;to" property. The catch lets this budget's HTML still be built
			// when its data fails to parse.
			if (period == 4) {
				try {
					periodTitle = periodOptions.get(period);
					periodCategoryRows = monthlyCategoryRows;
					com.garvador.BudgetSavingsFragment.fillBudgetLists(db, periodCategoryRows, rolloverBalances, totals);
					String[] dayStartEnd = monthlyCategoryRows.get(0).get("property").split(";");
					// A label is set only when both parts of the property are non-empty; otherwise
					// periodLabel keeps its value from the previous budget. The label is
					// HTML-encoded because it goes into the page unescaped.
					if (dayStartEnd.length > 0 && !"".equals(dayStartEnd[0]) && dayStartEnd.length > 1 && !"".equals(dayStartEnd[1])) {
						periodLabel = TextUtils.htmlEncode(dayStartEnd[0] + " - " + dayStartEnd[1]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Periods 5 to 8 pass 2, 3 or 6 to the period helpers, and biweekly periods also pass
			// the start-odd flag.
			if (period > 4) {
				periodTitle = periodOptions.get(period);
				String where = "";
				if (period == 5) {
					// The preference is read on every biweekly row, so a changed setting takes
					// effect on the next list build.
					SharedPreferences appSettings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
					appSettings.edit();
					biweekStartOdd = appSettings.getBoolean("BIWEEK_START_ODD", biweekStartOdd);
					periodLabel = DateUtils.getBiweekRange(counter, 2, biweekStartOdd);
					where = DateUtils.getBiweekWhere(counter, "All", 2, 2, biweekStartOdd);
				}
				if (period == 6) {
					periodLabel = DateUtils.getPeriodRange(counter, 2);
					where = DateUtils.getPeriodWhere(counter, "All", 2, 2);
				}
				if (period == 7) {
					periodLabel = DateUtils.getPeriodRange(counter, 3);
					where = DateUtils.getPeriodWhere(counter, "All", 2, 3);
				}
				if (period == 8) {
					periodLabel = DateUtils.getPeriodRange(counter, 6);
					where = DateUtils.getPeriodWhere(counter, "All", 2, 6);
				}

				where = where.replace("='null'", "!='null'");
				periodCategoryRows = ExpenseSavingsFragmentList.filterRowsByPeriod(monthlyCategoryRows, counter, 1000 + period);
				ExpenseSavingsFragmentList.buildWhereClauses(db, where.replace("!='Income'", "<>'Income'"), periodCategoryRows, totals, rolloverBalances);
				ExpenseSavingsFragmentList.computeSavedAmounts(db, periodCategoryRows, counter, 1000 + period);
			}

			// The first rolloverBalances entry becomes the activity filter for this budget. It is
			// removed when nothing was produced, so buildActivityPage then falls back to its
			// default criteria and does not use a stale window.
			if (rolloverBalances.size() > 0 && periodCategoryRows != null && periodCategoryRows.size() > 0) {
				rowSummaries.put(rowId, rolloverBalances.get(0));
			} else {
				rowSummaries.remove(rowId);
			}

			// An empty map is the default, so every lookup below yields an empty string through
			// nullToEmpty.
			Map<String, String> categoryRow = new HashMap<String, String>();
			if (periodCategoryRows != null && periodCategoryRows.size() > 0) {
				categoryRow = periodCategoryRows.get(0);
			}

			String categoryValue = StringUtils.nullToEmpty(categoryRow.get("category"));
			// "All" and "All-1" are stored markers and are shown as the localized all-categories
			// label; subcategory and account use "All" only.
			if ("All".equalsIgnoreCase(categoryValue) || "All-1".equalsIgnoreCase(categoryValue)) {
				categoryValue = context.getString(R.string.all_categories);
			}
			String subcategoryValue = StringUtils.nullToEmpty(categoryRow.get("subcategory"));
			if ("All".equalsIgnoreCase(subcategoryValue)) {
				subcategoryValue = context.getString(R.string.all_subcategories);
			}
			String accountValue = StringUtils.nullToEmpty(categoryRow.get("account"));
			if ("All".equalsIgnoreCase(accountValue)) {
				accountValue = context.getString(R.string.all_accounts);
			}
			String amountValue = StringUtils.nullToEmpty(categoryRow.get("amount"));
			String month = "";
			// The property holds "from;to;YES|NO". Removing ";NO" and reading only the first two
			// parts turns "from;to;NO" into "from - to" in the display date format.
			String monthProp = categoryRow.get("property");
			if (monthProp != null) {
				monthProp = StringUtils.nullToEmpty(monthProp).replace(";NO", "");
			} else {
				monthProp = "";
			}
			String[] monthElements = monthProp.split(";");
			if (monthElements.length > 0 && !"".equals(monthElements[0])) {
				month = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, monthElements[0]) + " - ";
			}
			if (monthElements.length > 1 && !"".equals(monthElements[1])) {
				month = month + DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, monthElements[1]);
			}

			String paymentMethodValue = StringUtils.nullToEmpty(categoryRow.get("property2"));
			String tagValue = StringUtils.nullToEmpty(categoryRow.get("property3"));

			String descriptionValue = StringUtils.nullToEmpty(categoryRow.get("description"));
			// An empty category shows only the all-categories label and drops the subcategory
			// part.
			String categoryDisplay = categoryValue + ":" + subcategoryValue;
			if ("".equals(categoryValue)) {
				categoryDisplay = context.getString(R.string.all_categories);
			}

			// Date range, payment method, tag and description are chained with ";". For example,
			// month "A - B", payment "Cash", no tag and description "Food" give "A - B;Cash;Food".
			if (paymentMethodValue != null && !"".equals(paymentMethodValue)) {
				if ("".equals(month)) {
					month = paymentMethodValue;
				} else {
					month = month + ";" + paymentMethodValue;
				}
			}
			if (tagValue != null && !"".equals(tagValue)) {
				if (!"".equals(month)) {
					tagValue = month + ";" + tagValue;
				}
			} else {
				tagValue = month;
			}
			if (descriptionValue != null && !"".equals(descriptionValue)) {
				if (!"".equals(tagValue)) {
					descriptionValue = tagValue + ";" + descriptionValue;
				}
			} else {
				descriptionValue = tagValue;
			}

			// The first entry of totals is the spent amount for the period; it defaults to "0.00"
			// when missing or empty.
			String rolloverBalance = "0.00";
			if (totals.size() > 0) {
				rolloverBalance = totals.get(0);
			}
			if (rolloverBalance == null || "".equals(rolloverBalance)) {
				rolloverBalance = "0.00";
			}
			// Thousands separators are stripped before the value is negated for addAmounts:
			// "1,250.00" becomes "1250.00" and is passed as "-1250.00".
			rolloverBalance = rolloverBalance.replaceAll(",", "");
			double gap = DateUtils.addAmounts(amountValue, "-" + rolloverBalance);
			// Both branches start a new buffer; the else branch carries the earlier entries plus a
			// ";" separator.
			if ("".equals(budgetAmounts)) {
				amountBuffer = new StringBuffer();
			} else {
				amountBuffer = new StringBuffer();
				amountBuffer.append(budgetAmounts).append(";");
			}
			budgetAmounts = amountBuffer.append(periodTitle).append(",").append(rolloverBalance).append(",").append(gap).toString();
			String detail = context.getString(R.string.account) + ": " + accountValue + "; " + context.getString(R.string.category) + ": " + categoryDisplay;

			html.append("<table cellpadding=5 cellspacing=5 style=border-collapse:collapse;font-family:arial width=100%><tr>");
			// The literal rowId token inside the JavaScript calls is replaced with the budget's
			// id, so the previous/next form knows which budget's offset to change.
			String previousText = "<a href=javascript:submitDateRangeForm(-1,rowId); style='text-decoration: none'><span style=background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> << </span>&nbsp;&nbsp;</a>";
			previousText = previousText.replace("rowId", StringUtils.nullToEmpty(rowId));
			String nextText = "<a href=javascript:submitDateRangeForm(1,rowId); style='text-decoration: none'>&nbsp;&nbsp;<span style=background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> >> </span></a>";
			nextText = nextText.replace("rowId", StringUtils.nullToEmpty(rowId));
			// Fixed-range budgets get no navigation links, which matches the counter being ignored
			// for period 4.
			if (period == 4) {
				previousText = "";
				nextText = "";
			}
			html = HtmlPageBuilder.appendCell(html, true, previousText + periodLabel + nextText, 3, "50%", "BLACK", "left");

			String viewLink = "<a href='javascript:submitViewTransactionForm(rowId);' >" + context.getString(R.string.view_transactions) + "</a>";
			String deleteLink = "<a href='javascript:submitDeleteForm(rowId);' >" + context.getString(R.string.delete) + "</a>";
			String editLink = "<a href='javascript:submitEditForm(rowId);' >" + context.getString(R.string.edit) + "</a>";
			String links = viewLink.replace("rowId", StringUtils.nullToEmpty(rowId)) + "&nbsp;&nbsp;" + deleteLink.replace("rowId", StringUtils.nullToEmpty(rowId)) + "&nbsp;&nbsp;" + editLink.replace("rowId", StringUtils.nullToEmpty(rowId));
			html = HtmlPageBuilder.appendCell(html, false, links, 2, "50%", "BLACK", "right");

			html.append("</tr></table>");
			// Both detail lines contain user-entered text and are HTML-encoded before being put
			// into the table cells.
			html.append("<table cellpadding=3 cellspacing=3 style=border-collapse:collapse;font-family:arial;font-size:13px width=100%><tr><td>" + TextUtils.htmlEncode(detail) + "</td></tr></table>");
			html.append("<table cellpadding=3 cellspacing=3 style=border-collapse:collapse;font-family:arial;font-size:13px width=100%><tr><td>" + TextUtils.htmlEncode(descriptionValue) + "</td></tr></table>");

			// The chart div suffix i follows the same order as the entries appended to
			// budgetAmounts.
			html.append("<div id='chart_div" + i + "' style='width: 100%; height: 160px;'></div><hr size=1>");
		}
		return html.toString();
	}

	/**
	 * Fills the budget.html template: first the option lists from settings, then the edit defaults
	 * when criteriaMap names a row, and last the budget list and amounts. Any exception stops the
	 * substitutions where it happened, and whatever has been built so far is still wrapped and
	 * returned.
	 */
	public static String buildBudgetPage(Context context, ExpenseDatabase db, Map<String, String> criteriaMap) {
		String html = "";
		try {
			html = WebPageHandler.readAsset(context, "budget.html");
			String accountNames = com.garvador.ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountOptions = StringUtils.split(accountNames);
			html = html.replace("accountListStr", accountNames);

			String payeeList = com.garvador.ExpenseUtils.getSetting(context, db, "PAYEE_LIST", StringUtils.join(ExpensePayList.defaultPayeeList, ","));
			String payerList = com.garvador.ExpenseUtils.getSetting(context, db, "PAYER_LIST", StringUtils.join(ExpensePayList.defaultPayerList, ","));
			// Double quotes in the payee and payer lists are turned into spaces, so the inserted
			// lists contain no double quote characters.
			payeeList = payeeList.replaceAll("\"", " ");
			payerList = payerList.replaceAll("\"", " ");
			ArrayList<String> payeeOptions = StringUtils.split(payeeList);
			ArrayList<String> payerOptions = StringUtils.split(payerList);

			String incomeCategoryList = com.garvador.ExpenseUtils.getSetting(context, db, "INCOME_CATEGORY_LIST", context.getResources().getString(R.string.income_category_list));
			ArrayList<String> incomeCategoryOptions = StringUtils.split(incomeCategoryList);

			ArrayList<String> expenseCategoryOptions = new ArrayList<String>();
			HashMap<String,ArrayList<String>> expenseSubcategoryOptions = new HashMap<String, ArrayList<String>>();
			ExpenseBudgetAdd.loadCategories(db, expenseCategoryOptions, expenseSubcategoryOptions);
			// "Uncategorized" is added to the category options, but the map string below skips any
			// category with no subcategories.
			expenseCategoryOptions.add(0, "Uncategorized");

			String expenseMapStr = "";
			String category = "";
			// The map string has the form "Cat|sub1,sub2;Cat2|sub3", with only categories that
			// have at least one subcategory.
			for (int i = 0; i < expenseCategoryOptions.size(); i++) {
				category = expenseCategoryOptions.get(i);
				if (category == null || "".equals(category) || expenseSubcategoryOptions.get(category) == null || expenseSubcategoryOptions.get(category).size() == 0) {
					continue;
				}
				category = category + "|" + StringUtils.join(expenseSubcategoryOptions.get(category), ",");
				if ("".equals(expenseMapStr)) {
					expenseMapStr = category;
				} else {
					expenseMapStr = expenseMapStr + ";" + category;
				}
			}
			html = html.replace("expenseSubcategoryStr", expenseMapStr);

			String frequencyList = context.getResources().getString(R.string.period_list);
			ArrayList<String> frequencyOptions = StringUtils.split(frequencyList);

			String paymentMethodList = com.garvador.ExpenseUtils.getSetting(context, db, "PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
			ArrayList<String> paymentMethodOptions = StringUtils.split(paymentMethodList);
			String statusList = com.garvador.ExpenseUtils.getSetting(context, db, "TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
			ArrayList<String> statusOptions = StringUtils.split(statusList);
			String tagList = com.garvador.ExpenseUtils.getSetting(context, db, "EXPENSE_TAG", context.getResources().getString(R.string.tag_list));

			Calendar calendar = Calendar.getInstance();
			int defaultYear = calendar.get(Calendar.YEAR);
			int defaultMonth = calendar.get(Calendar.MONTH);
			int defaultDay = calendar.get(Calendar.DAY_OF_MONTH);
			int defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
			int defaultMinute = calendar.get(Calendar.MINUTE);

			String categoryDefaultStr = "";
			String subcategoryDefaultStr = "";
			String accountDefaultStr = "";
			String amountDefaultStr = "";
			String amountAlertDefaultStr = "";
			String descriptionDefaultStr = "";
			String fromDateDefaultStr = "";
			String toDateDefaultStr = "";
			String rollOverChecked = "";
			String paymentMethodDefaultStr = "";
			String tagDefaultStr = "";

			// Index 2 of period_list is the frequency preselected when no budget is being edited.
			int frequencyIndex = 2;
			String rowId_value = "";
			Map<String, String> detailRow = null;
			// When a row id is given, that budget's values become the form defaults.
			// Long.parseLong throws on a non-numeric id, and the outer catch then ends the
			// substitutions.
			if (criteriaMap.get("rowId") != null && !"".equals(criteriaMap.get("rowId"))) {
				String criteria = "_id=" + Long.parseLong(criteriaMap.get("rowId"));
				List<Map<String, String>> budgetRows = new ArrayList<Map<String, String>>();
				loadBudgetRows(context, db, budgetRows, criteria);
				detailRow = budgetRows.get(0);
				accountDefaultStr = detailRow.get("account");
				// The stored "All" markers for accounts become an empty default.
				if ("All".equalsIgnoreCase(accountDefaultStr) || "All-1".equalsIgnoreCase(accountDefaultStr)) {
					accountDefaultStr = "";
				}
				categoryDefaultStr = StringUtils.nullToEmpty(detailRow.get("category"));
				subcategoryDefaultStr = StringUtils.nullToEmpty(detailRow.get("subcategory"));
				paymentMethodDefaultStr = StringUtils.nullToEmpty(detailRow.get("property2"));
				amountDefaultStr = detailRow.get("originalAmount");
				descriptionDefaultStr = detailRow.get("description");
				amountAlertDefaultStr = detailRow.get("alert");

				frequencyIndex = StringUtils.parseInt(detailRow.get("period"));
				// The property "from;to;YES" fills the date fields, and a third part equal to YES
				// checks the rollover box.
				String[] valArr = detailRow.get("property").split(";");
				if (valArr.length > 0 && !"".equals(valArr[0])) {
					fromDateDefaultStr = valArr[0];
				}
				if (valArr.length > 1 && !"".equals(valArr[1])) {
					toDateDefaultStr = valArr[1];
				}
				if (valArr.length > 2 && "YES".equalsIgnoreCase(valArr[2])) {
					rollOverChecked = "checked";
				}
				tagDefaultStr = StringUtils.nullToEmpty(detailRow.get("property3"));
				rowId_value = criteriaMap.get("rowId");
			}

			// rowId_value stays empty for a new budget, which saveBudget treats as an insert.
			html = html.replaceAll("rowId_value", rowId_value);
			html = html.replace("accountListStr", accountNames);
			html = html.replaceAll("frequencyListStr", frequencyList);
			html = html.replace("payeeListStr", payeeList);
			html = html.replace("payerListStr", payerList);
			html = html.replace("expenseCategoryStr", StringUtils.join(expenseCategoryOptions, ","));
			html = html.replace("incomeCategoryStr", incomeCategoryList);
			html = html.replaceAll("expense_subcategory_default", "");
			html = html.replace("paymentMethodListStr", paymentMethodList);
			html = html.replace("statusListStr", statusList);
			html = html.replace("tagListStr", tagList);

			html = html.replaceAll("rollover_balance_checked", rollOverChecked);

			html = html.replace("account_default_str", "" + accountDefaultStr);
			html = html.replace("category_default_str", "" + categoryDefaultStr);
			html = html.replace("category_sub_default_str", "" + subcategoryDefaultStr);
			html = html.replace("payment_method_default_str", "" + paymentMethodDefaultStr);
			html = html.replace("tag_default_str", TextUtils.htmlEncode(tagDefaultStr));
			html = html.replaceAll("frequency_default_index", "" + frequencyIndex);
			html = html.replace("amount_default", amountDefaultStr);
			html = html.replace("amount_alert_default", amountAlertDefaultStr);
			html = html.replace("description_default", TextUtils.htmlEncode(descriptionDefaultStr));
			html = html.replace("fromDate_default", fromDateDefaultStr);
			html = html.replace("toDate_default", toDateDefaultStr);
			html = html.replaceAll("tax_default", "");

			// The list must be built before the budget_amount replacement, because it is what
			// refreshes budgetAmounts. The same criteriaMap rowId drives both the edit defaults
			// and the paging counter.
			String listStr = buildBudgetList(context, db, criteriaMap);
			html = html.replace("budget_list", listStr);
			html = html.replace("budget_amount", budgetAmounts);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return HtmlPageBuilder.wrapPage(context, html);
	}

	/**
	 * Runs a budget query with the given where clause and adds one string map per row to
	 * resultList. The cursor and database are closed after every call, even after an exception. It
	 * returns true whenever the query raised no exception, including when no rows match.
	 */
	private static boolean loadBudgetRows(Context context, ExpenseDatabase db, List<Map<String, String>> resultList, String where) {
		Cursor c = null;
		boolean success = false;
		try {
			if (!db.isOpen()) {
				db.open();
			}
			c = db.queryBudgets(where, "frequency ASC, account ASC, category ASC, subcategory ASC");
			if (c != null && c.moveToFirst()) {
				int columnId = c.getColumnIndex("_id");
				int columnAccount = c.getColumnIndex("account");
				int columnAmount = c.getColumnIndex("amount");
				int columnCategory = c.getColumnIndex("category");
				int columnSubcategory = c.getColumnIndex("subcategory");
				int columnAlert = c.getColumnIndex("alert");
				int columnDescription = c.getColumnIndex("description");
				int columnFrequency = c.getColumnIndex("frequency");
				int columnProperty = c.getColumnIndex("property");
				int columnProperty2 = c.getColumnIndex("property2");
				int columnProperty3 = c.getColumnIndex("property3");
				do {
					String rowId = "" + c.getLong(columnId);
					String account = c.getString(columnAccount);
					String amount = c.getString(columnAmount);
					String category = c.getString(columnCategory);
					String subcategory = c.getString(columnSubcategory);
					String description = c.getString(columnDescription);
					String frequency = c.getString(columnFrequency);
					String property = c.getString(columnProperty);
					String property2 = c.getString(columnProperty2);
					String property3 = c.getString(columnProperty3);
					String alert = c.getString(columnAlert);

					// A subcategory stored as the localized all-subcategories label is turned into
					// "All", so later code only checks the "All" marker.
					if (context.getResources().getString(R.string.all_subcategories).equals(subcategory)) {
						subcategory = "All";
					}
					Map<String, String> rowMap = new HashMap<String, String>();
					rowMap.put("rowId", rowId);
					rowMap.put("account", account);
					rowMap.put("category", category);
					rowMap.put("subcategory", subcategory);
					rowMap.put("period", frequency);
					rowMap.put("amount", amount);
					// A second copy of the amount is kept under its own key; buildBudgetPage reads
					// this key for the form default.
					rowMap.put("originalAmount", amount);
					rowMap.put("alert", alert);
					rowMap.put("description", description);
					rowMap.put("property", property);
					rowMap.put("property2", property2);
					rowMap.put("property3", property3);

					resultList.add(rowMap);
				} while (c.moveToNext());
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (c != null) {
			c.close();
		}
		db.close();
		return success;
	}

	/**
	 * Inserts or updates a budget and returns its row id, or -1 when validation or the insert
	 * fails. Empty account, category or subcategory are stored as "All".
	 */
	public static long saveBudget(Context context, ExpenseDatabase db, Map<String, String> paramMap) {
		boolean itemSaved = false;
		long rowId = -1;
		try {
			String account = StringUtils.nullToEmpty(paramMap.get("accounts"));
			if ("".equals(account)) {
				account = "All";
			}
			String category = StringUtils.nullToEmpty(paramMap.get("categories"));
			if ("".equals(category)) {
				category = "All";
			}
			String subcategory = StringUtils.nullToEmpty(paramMap.get("subcategories"));
			if ("".equals(subcategory)) {
				subcategory = "All";
			}

			int period = StringUtils.parseInt(paramMap.get("frequency_select"));
			String amount = StringUtils.nullToEmpty(paramMap.get("amount"));
			// The amount must parse as a Double; for example "abc" or an empty string returns -1
			// before the database is opened.
			try {
				double testAmount = new Double(amount);
			} catch (Exception ex) {
				return rowId;
			}
			// Fixed-range budgets need both dates; otherwise -1 is returned and nothing is stored.
			if (period == 4) {
				String fromDate = StringUtils.nullToEmpty(paramMap.get("fromDate"));
				String toDate = StringUtils.nullToEmpty(paramMap.get("toDate"));
				if ("".equals(fromDate) || "".equals(toDate)) {
					return rowId;
				}
			}

			// Set before the database work; any exception or a failed insert or update turns it
			// back to false before it is reported through setDataChanged.
			itemSaved = true;
			try {
				if (!db.isOpen()) {
					db.open();
				}

				long createTime = new Date().getTime();
				String paymentMethod = StringUtils.nullToEmpty(paramMap.get("paymentMethods"));
				String tag = StringUtils.nullToEmpty(paramMap.get("tags"));
				String description = StringUtils.nullToEmpty(paramMap.get("description"));

				String fromDate = StringUtils.nullToEmpty(paramMap.get("fromDate"));
				String toDate = StringUtils.nullToEmpty(paramMap.get("toDate"));
				String rollover = "YES".equalsIgnoreCase(paramMap.get("rollover_balance")) ? "YES" : "NO";
				// The property is stored as "from;to;YES|NO" only when at least one date is given;
				// with no dates it is empty and the rollover choice is not kept.
				if ("".equals(fromDate) && "".equals(toDate)) {
					fromDate = "";
					toDate = "";
				} else {
					fromDate = DateUtils.convertDate("yyyy-MM-dd", "yyyy-MM-dd", fromDate);
					toDate = DateUtils.convertDate("yyyy-MM-dd", "yyyy-MM-dd", toDate);
					fromDate = fromDate + ";" + toDate + ";" + rollover;
				}
				String alertAmount = StringUtils.nullToEmpty(paramMap.get("alert_amount"));
				ContentValues cv = db.budgetValues(account, category, subcategory, "" + period, amount, description, alertAmount, fromDate, paymentMethod, tag, createTime);
				String rowIdStr = paramMap.get("rowId");
				if (!db.isOpen()) {
					db.open();
				}
				// A null, empty or "-1" row id means a new budget. Any other id is updated, and
				// that id is returned even when the update reports failure.
				if (rowIdStr == null || "".equals(rowIdStr) || "-1".equals(rowIdStr)) {
					rowId = db.insert("expense_budget", cv);
					if (rowId == -1) {
						itemSaved = false;
					}
				} else {
					rowId = StringUtils.parseInt(rowIdStr);
					itemSaved = db.update("expense_budget", rowId, cv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				itemSaved = false;
			}
			db.close();
			com.garvador.ExpenseUtils.setDataChanged(context, itemSaved);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowId;
	}

	/**
	 * Shows the transactions of one budget's current window. The filter comes from rowSummaries,
	 * so it reflects the window from the last buildBudgetList call. Without a rowId, an empty
	 * string is returned.
	 */
	public static String buildActivityPage(Context context, ExpenseDatabase db, Map<String, String> criteriaMap) {
		String rowId = criteriaMap.get("rowId");
		String html = "";
		if (rowId == null || "".equals(rowId)) {
			return html;
		}
		try {
			html = WebPageHandler.readAsset(context, "activity.html");
			String accountNames = com.garvador.ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> activityAccountList = StringUtils.split(accountNames);
			// An "All" option is added only when more than one account exists.
			if (activityAccountList.size() > 1) {
				accountNames = "All," + accountNames;
				activityAccountList.add(0, "All");
			}
			html = html.replace("accountListStr", accountNames);
			html = html.replaceAll("account_default_index", "" + -1);
			html = html.replaceAll("QueryString.date_range_select", "-1");
			boolean[] defaultCategories = {true, true, true, true, true, true, true, true, true, true};
			String criteria = rowSummaries.get(rowId);
			if (criteria == null) {
				// With no recorded filter, the report is built with the account='' criteria.
				criteria = "account=''";
			}
			String listStr = ActivityReport.buildReportTable(context, criteria, defaultCategories, null);
			html = html.replace("activity_table", listStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Labels are localized even when an exception left html partly filled or empty.
		return ActivityReport.localizeLabels(context, html, db);
	}

}
