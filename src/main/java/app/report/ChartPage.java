/*
 * Renders two chart pages as HTML strings from template assets. Each method reads a template,
 * fills selector options and preselected indexes from request parameters and stored settings, and
 * builds an SQL where clause from the account, date and chart-type choices. It then loads
 * aggregated rows through helper classes and writes the labels and values into the xStr and yStr
 * tokens as semicolon-joined strings. Tokens are replaced one after another on the same string, so
 * a token that contains another must be replaced first. Exceptions are printed and the partly
 * filled text is kept.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.AccountLoader;
import com.garvador.ExpenseAccountSummary;
import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartPage {



    /**
     * Builds the filterable summary chart. The order of steps matters: selectors are filled first,
     * then the date range is clamped, then the where clause is assembled, and only then are the
     * rows queried and serialized.
     */
    public static String buildSummaryChart(Context context, ExpenseDatabase db,
                                           Map<String, String> paramMap) {
        String text = "";
        try {
            text = WebPageHandler.readAsset(context, "chart1.html");
            // The position of each name is the chart type index used by the switch below. Index 8,
            // subcategory, is the only type that also filters by the selected category.
            String[] chartTypeNames = {context.getString(R.string.category), context.getString(R.string.income_category),
                    context.getString(R.string.payee), context.getString(R.string.payer),
                    context.getString(R.string.payment_method), context.getString(R.string.status),
                    context.getString(R.string.tag) + " - " + context.getString(R.string.expense),
                    context.getString(R.string.tag) + " - " + context.getString(R.string.income),
                    context.getString(R.string.subcategory)};
            String charTypeStr = StringUtils.join(chartTypeNames, ",");
            text = text.replaceAll("charTypeStr", charTypeStr);
            String chartTypeIndexStr = "0";
            if (paramMap.get("chart_type_select") != null) {
                // The posted value is passed through StringUtils.parseInt and turned back into a
                // string before it goes into the page.
                chartTypeIndexStr = String.valueOf(StringUtils.parseInt(paramMap.get("chart_type_select")));
            }
            text = text.replace("chart_type_selected_index", chartTypeIndexStr);
            ArrayList<String> categorylist = new ArrayList();

            // Categories are collected into categorylist. The map passed as the second argument is
            // created inline and never read afterward.
            ExpenseBudgetAdd.loadCategories(db, categorylist, new HashMap<String, ArrayList<String>>());

            text = text.replace("expenseCategoryStr", StringUtils.join(categorylist, ","));
            // This writes -1 when the posted category is not in the loaded list, and 0 when no
            // category was posted.
            text = text.replace("category_selected_index",
                    "" + (paramMap.get("category_select") != null ? categorylist.indexOf(paramMap.get("category_select")) : 0));

            String accountNames = ExpenseUtils.getSetting(context, db,"MY_ACCOUNT_NAMES", "Personal Expense");
            List<String> accountList = StringUtils.split(accountNames);
            int defaultAccountIndex = ExpenseUtils.getIntSetting(context, db,"Default_Account_Index", 0);
            String accountListStr = accountNames;
            // With several accounts, "All" at position 0 shifts the stored default index by one.
            // For example, accounts "A,B" with Default_Account_Index 1 become index 2 in
            // "All,A,B", which still selects "B".
            if (accountList.size() > 1) {
                accountListStr = "All," + accountNames;
                accountList.add(0, "All");
                defaultAccountIndex++;
            }
            text = text.replace("accountListStr", accountListStr);
            // A stored index outside the list throws here, and the catch then leaves the template
            // only partly filled.
            String accountsDefaultSelected = accountList.get(defaultAccountIndex);

            if ((paramMap.get("accounts") != null) && (!("".equals(paramMap.get("accounts"))))) {
                accountsDefaultSelected = paramMap.get("accounts");
            }

            // The selected account is HTML-encoded because it may come straight from the request
            // and is written into markup.
            text = text.replace("account_default_str", TextUtils.htmlEncode("" + accountsDefaultSelected));
            String exclude_indicator = "";
            if ((paramMap.get("exclude_transfer") != null) && ("checked".equalsIgnoreCase(paramMap.get("exclude_transfer")))) {
                exclude_indicator = "checked";
            }
            text = text.replace("checked_indicator", exclude_indicator);

            String dateTypeStr = "All," + context.getString(R.string.weekly)
                    + "," + context.getString(R.string.monthly) + "," + context.getString(R.string.yearly);

            text = text.replace("dateTypeStr", dateTypeStr);

            Map<String, String> criteriaMap = new HashMap();

            ExpenseAccountSummary.loadDateRange(db,criteriaMap);

            // fromDate and toDate are read back from the map that loadDateRange filled, in
            // ExpenseManager.dateFormat.
            String os1 = criteriaMap.get("fromDate");

            String os2 = criteriaMap.get("toDate");

            long ll1 = DateUtils.parseDate(os1, ExpenseManager.dateFormat, Locale.US);

            long ll2 = DateUtils.parseDate(os2, ExpenseManager.dateFormat, Locale.US);

            // The start is moved up to at most ten years before now. This keeps the weekly,
            // monthly and yearly option lists built below bounded even when the data goes back
            // further.
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.add(Calendar.YEAR, -10);
            if (ll1 < tmpCal.getTimeInMillis()) {
                ll1 = tmpCal.getTimeInMillis();
            }

            // The end is capped at two years after now for the same reason.
            Calendar todayCal = Calendar.getInstance();
            todayCal.add(Calendar.YEAR, 2);
            if (ll2 > todayCal.getTimeInMillis()) {
                ll2 = todayCal.getTimeInMillis();
            }

            // The clamped values are written back because the range builders and the blank-date
            // fallbacks below read them from criteriaMap.
            criteriaMap.put("fromDate", DateUtils.formatDate(ll1, ExpenseManager.dateFormat));
            criteriaMap.put("toDate", DateUtils.formatDate(ll2, ExpenseManager.dateFormat));

            // The "All" range is shown in yyyy-MM-dd whatever ExpenseManager.dateFormat is.
            text = text.replaceAll("allDateRangeStr",
                    (DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", criteriaMap.get("fromDate")))
                            + " - "
                            + DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", criteriaMap.get("toDate")));

            ArrayList<HashMap<String, String>> dateList = new ArrayList();

            // The same dateList is turned into the option text and also searched for the current
            // week, so the default index matches the listed options.
            ExpenseAccountSummary.addWeeklyRanges(criteriaMap, dateList);

            String weeklyDateRangeStr = WebPageHandler.buildDateRangeText(dateList);

            text = text.replaceAll("weeklyDateRangeStr", weeklyDateRangeStr);
            text = text.replaceAll("default_week_index", "" +
                    ExpenseAccountSummary.indexOfDate(DateUtils.getWeekRange(0), dateList));

            // A fresh list is needed for each granularity so that monthly ranges are not appended
            // after the weekly ones.
            dateList = new ArrayList();
            ExpenseAccountSummary.addMonthlyRanges(criteriaMap, dateList);

            String monthlyDateRangeStr = WebPageHandler.buildDateRangeText(dateList);
            text = text.replaceAll("monthlyDateRangeStr", monthlyDateRangeStr);
            text = text.replaceAll("default_month_index", (ExpenseAccountSummary.indexOfDate(DateUtils.getMonthRange(0), dateList)) + "");

            dateList = new ArrayList();
            ExpenseAccountSummary.addYearlyRanges(criteriaMap, dateList);

            String yearlyDateRangeStr = WebPageHandler.buildDateRangeText(dateList);
            text = text.replaceAll("yearlyDateRangeStr", yearlyDateRangeStr);
            text = text.replaceAll("default_year_index", (ExpenseAccountSummary.indexOfDate(DateUtils.getYearRange(0), dateList)) + "");

            String dateTypeIndexStr = "0";
            if ((paramMap.get("date_type_select") != null) && (!"".equals(paramMap.get("date_type_select")))) {
                dateTypeIndexStr = String.valueOf(StringUtils.parseInt(paramMap.get("date_type_select")));
            }

            // The date type index follows the order of dateTypeStr: 0 All, 1 weekly, 2 monthly, 3
            // yearly.
            text = text.replaceAll("date_type_selected_index", dateTypeIndexStr);

            // The posted range is looked up in the same text that was written into the page, so a
            // value the page sent back finds its own position. Type 0 (All) keeps index 0, and a
            // value that is not found gives -1.
            int dateRangeSelectedIndex = 0;
            if ((paramMap.get("date_type_select") != null) && (!"".equals(paramMap.get("date_type_select")))) {
                String criteriaDateRangeStr = paramMap.get("date_range_select");
                if ("1".equals(dateTypeIndexStr)) {
                    dateRangeSelectedIndex = StringUtils.split(weeklyDateRangeStr).indexOf(criteriaDateRangeStr);
                }
                if ("2".equals(dateTypeIndexStr)) {
                    dateRangeSelectedIndex = StringUtils.split(monthlyDateRangeStr).indexOf(criteriaDateRangeStr);
                }
                if ("3".equals(dateTypeIndexStr)) {
                    dateRangeSelectedIndex = StringUtils.split(yearlyDateRangeStr).indexOf(criteriaDateRangeStr);
                }
            }
            text = text.replaceAll("date_range_selected_index", dateRangeSelectedIndex + "");

            // If "All" is among the chosen accounts, the filter uses every configured account
            // name.
            List<String> accountList2 = StringUtils.split(accountsDefaultSelected);
            if (accountList2.contains("All")) {
                accountsDefaultSelected = accountNames;
            }

            String accountFilter = "account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ") ";

            // The page posts dates as yyyy-MM-dd, and they are converted to the stored date
            // format. A blank or missing date falls back to the clamped range.
            String fromDateStr = paramMap.get("fromDate");
            String toDateStr = paramMap.get("toDate");
            if ((fromDateStr == null) || ("".equals(fromDateStr))) {
                fromDateStr = criteriaMap.get("fromDate");
            } else {
                fromDateStr = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, fromDateStr);
            }

            if ((toDateStr == null) || ("".equals(toDateStr))) {
                toDateStr = criteriaMap.get("toDate");
            } else {
                toDateStr = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDateStr);
            }

            // dayStart and dayEnd turn the dates into bounds compared against the expensed column,
            // so the whole of both end days is included.
            String where = accountFilter;
            where = where + " AND expensed>=" + ExpenseUtils.dayStart(fromDateStr);
            where = where + " AND expensed<=" + ExpenseUtils.dayEnd(toDateStr);

            if (ExpenseUtils.dayEnd(os2) > Calendar.getInstance().getTimeInMillis()) {
                os2 = DateUtils.formatDate(Calendar.getInstance().getTimeInMillis(), ExpenseManager.dateFormat);
            }

            if ("checked".equalsIgnoreCase(exclude_indicator)) {
                where = where + " and category!='Account Transfer'  and subcategory!='Account Transfer' ";
            }

            String chart_group_field = "category";

            int chart_type_index = StringUtils.parseInt(paramMap.get("chart_type_select"));

            // Payee (2) and payer (3) both group on property, and the two tag types (6, 7) both
            // group on expense_tag. Expense and income are told apart by the category filter added
            // further down.
            switch (chart_type_index){
                case 0: chart_group_field = "category";
                    break;
                case 1:  chart_group_field = "Income";
                    break;
                case 2:  chart_group_field = "property";
                    break;
                case 3:  chart_group_field = "property";
                    break;
                case 4:  chart_group_field = "payment_method";
                    break;
                case 5:  chart_group_field = "status";
                    break;
                case 6:  chart_group_field = "expense_tag";
                    break;
                case 7:  chart_group_field = "expense_tag";
                    break;
                case 8:{
                    chart_group_field = "subcategory";
                    // With no posted category, subcategories of every category are grouped
                    // together.
                    if (paramMap.get("category_select") != null) {
                        // quotes are doubled so the category stays a single SQL literal
                        where = where + " and category='" + paramMap.get("category_select").replace("'", "''") + "' ";
                    }
                }
                break;
            }


            // COLLATE NOCASE makes SQLite order the groups without regard to case.
            String orderByClause = chart_group_field + " COLLATE NOCASE ASC";

            // Type 1 groups on the field "Income" but is ordered by subcategory. Type 8 groups on
            // subcategory but is ordered by category.
            if (("Income").equalsIgnoreCase(chart_group_field)) {
                orderByClause = "subcategory COLLATE NOCASE ASC";
            }

            if ("subcategory".equalsIgnoreCase(chart_group_field)) {
                orderByClause = "category COLLATE NOCASE ASC";
            }

            boolean include_income_o = false;

            // Types 1, 3 and 7 are the income charts. They keep only category 'Income', use green
            // bars and read the income column when serializing. Every other type excludes income
            // and uses red.
            if ((chart_type_index == 1) || (chart_type_index == 3) || (chart_type_index == 7)) {
                where = where + " and category='Income'";
                include_income_o = true;
                text = text.replace("bar_color", "green");
            } else {
                where = where + " and category!='Income'";
                include_income_o = false;
                text = text.replace("bar_color", "red");
            }
            // More than one comma-separated name counts as multiple accounts, and that flag is
            // passed to the row loader.
            boolean multiAccounts = accountsDefaultSelected.split(",").length > 1;
            ArrayList<Map<String, Object>> rows = new ArrayList();

            ExpenseAccountSummary.loadSummaryRows(db, where, rows, chart_group_field, orderByClause, multiAccounts);

            // The rows are sorted on "name", and include_income_o tells sortRows which side is
            // being charted.
            List<Map<String, Object>> sortedRows = ExpenseUtils.sortRows(rows, include_income_o, "name");

            String xStr = "";
            String yStr = "";
            // The names and values become parallel semicolon-joined lists. For example, rows Food
            // 50 and Rent 900 give xStr "Food;Rent" and yStr "50;900".
            for (int i = 0; i < sortedRows.size(); i++) {
                Map<String, Object> detailRow = sortedRows.get(i);
                String xs = DateUtils.escapeValue((String) detailRow.get("name"));
                String ys = DateUtils.escapeValue((String) detailRow.get("expense"));
                if ((chart_type_index == 1) || (chart_type_index == 3) || (chart_type_index == 7)) {
                    ys = DateUtils.escapeValue((String) detailRow.get("income"));
                }
                // Minus signs and parentheses are stripped so every bar has a positive height. For
                // example, "(1,250.00)" becomes "1,250.00" and "-30" becomes "30".
                ys = ys.replaceAll("-", "").replace("(", "").replace(")", "");
                if (i == 0) {
                    xStr = xs;
                    yStr = ys;
                } else {
                    xStr = xStr + ";" + xs;
                    yStr = yStr + ";" + ys;
                }
            }
            // This must come after expenseCategoryStr is replaced, because that token ends in
            // "yStr" and would otherwise be broken apart.
            text = text.replace("xStr", xStr);
            text = text.replace("yStr", yStr);
            // The title comes from chartTypeNames at the normalized index. An index outside 0 to 8
            // throws and goes to the catch.
            text = text.replace("chart_name", chartTypeNames[StringUtils.parseInt(chartTypeIndexStr)]);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The labels are applied after the try so they are filled even when the data steps failed.
        text = text.replace("label_chart_type", context.getString(R.string.chart));
        text = text.replace("label_category", context.getString(R.string.category));
        text = text.replace("label_account", context.getString(R.string.account));
        text = text.replace("label_date_range", context.getString(R.string.select_date_range));
        text = text.replace("label_from_date", context.getString(R.string.from_date));
        text = text.replace("label_to_date", context.getString(R.string.to_date));
        text = text.replace("label_exclude_transfer", context.getString(R.string.exclude_transfer));
        return HtmlPageBuilder.wrapPage(context, text);
    }

    /**
     * Builds the fixed chart pages. The page parameter picks the query, title and colour, and then
     * the same loop serializes the rows into xStr and yStr.
     */
    public static String buildChart(Context context, ExpenseDatabase db,
                                    Map<String, String> paramMap) {
        String text = "";
        try {
            text = WebPageHandler.readAsset(context, "chart.html");

            String accountNames = ExpenseUtils.getSetting(context, db,"MY_ACCOUNT_NAMES", "Personal Expense");
            List<String> accountList = StringUtils.split(accountNames);
            int defaultAccountIndex = ExpenseUtils.getIntSetting(context, db,"Default_Account_Index", 0);
            String accountListStr = accountNames;
            if (accountList.size() > 1) {
                accountListStr = "All," + accountNames;
                accountList.add(0, "All");
                defaultAccountIndex++;
            }
            text = text.replace("accountListStr", accountListStr);
            String accountsDefaultSelected = accountList.get(defaultAccountIndex);

            if ((paramMap.get("accounts") != null) && (!("".equals(paramMap.get("accounts"))))) {
                accountsDefaultSelected = paramMap.get("accounts");
            }

            text = text.replace("account_default_str", TextUtils.htmlEncode("" + accountsDefaultSelected));

            // "All" in the selection expands to every configured account before any query filter
            // is built.
            List<String> accountList2 = StringUtils.split(accountsDefaultSelected);
            if (accountList2.contains("All")) {
                accountsDefaultSelected = accountNames;
                accountList2 = StringUtils.split(accountsDefaultSelected);
            }
            if (accountList2.size() > 1) {
                accountList2.add("All");
            }

            String exclude_indicator = "";
            String where = "";
            // The exclusion clause ends in "and " so that each page branch below can append its
            // own conditions directly after it.
            if ((paramMap.get("exclude_transfer") != null) && ("checked".equalsIgnoreCase(paramMap.get("exclude_transfer")))) {
                exclude_indicator = "checked";
                where = where + "category!='Account Transfer' and subcategory!='Account Transfer' and ";
            }
            text = text.replace("checked_indicator", exclude_indicator);
            text = text.replace("label_account", context.getString(R.string.account));
            text = text.replace("label_exclude_transfer", context.getString(R.string.exclude_transfer));
            text = text.replace("label_category", context.getString(R.string.category));
            text = text.replace("label_income_category", context.getString(R.string.income_category));
            text = text.replace("label_payee", context.getString(R.string.payee));
            text = text.replace("label_payer", context.getString(R.string.payer));
            text = text.replace("label_payment_method", context.getString(R.string.payment_method));
            text = text.replace("label_status", context.getString(R.string.status));
            text = text.replace("label_tag", context.getString(R.string.tag));
            text = text.replace("label_monthly_expense", context.getString(R.string.monthly_expense_chart));
            text = text.replace("label_monthly_income", context.getString(R.string.monthly_income_chart));
            text = text.replace("label_monthly_balance", context.getString(R.string.monthly_balance_chart));
            text = text.replace("label_customized_chart", context.getString(R.string.my_chart));
            text = text.replace("label_total", context.getString(R.string.total));
            // This must run before "chart_type" is replaced further down. Otherwise
            // "label_chart_type" would turn into "label_bar".
            text = text.replace("label_chart_type", "category");

            // Only the category branch reads page. The others test the raw parameter, so a missing
            // page parameter gives the category chart, and an unrecognized "chart_" value matches
            // no branch and leaves rows empty.
            String page = "chart_category";

            if ((paramMap.get("page") != null) && ((paramMap.get("page")).startsWith("chart_"))) {
                page = paramMap.get("page");
            }

            List<Map<String, Object>> rows = new ArrayList();

            boolean include_income_o = false;
            // Selecting several accounts sets include_income_o, which is passed to each loader
            // below.
            if (accountsDefaultSelected.split(",").length > 1) {
                include_income_o = true;
            }

            // Each branch adds its category and account filter, loads grouped totals and sets the
            // title and bar colour. Payee and payer both group on property and differ only in the
            // income filter.
            if ("chart_category".equalsIgnoreCase(page)) {
                where += "category!='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                DateUtils.loadCategoryRows(db, where, rows, include_income_o);
                rows = AccountLoader.sortByKey(rows, false, "category", false);
                text = text.replace("chart_name", context.getString(R.string.category));
                text = text.replace("bar_color", "red");
            }

            if ("chart_income_category".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                ExpenseUtils.loadIncomeRows(db, where, rows, include_income_o);
                rows = AccountLoader.sortByKey(rows, true, "category", true);
                text = text.replace("chart_name", context.getString(R.string.income_category));
                text = text.replace("bar_color", "green");
            }

            if ("chart_payee".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category!='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                ExpenseUtils.loadGroupedTotals(db, where, rows, "property", "expensed DESC", include_income_o);
                rows = AccountLoader.sortByKey(rows, false, "name", true);
                text = text.replace("chart_name", context.getString(R.string.payee));
                text = text.replace("bar_color", "red");
            }

            if ("chart_payer".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                ExpenseUtils.loadGroupedTotals(db, where, rows, "property", "expensed DESC", include_income_o);
                rows = AccountLoader.sortByKey(rows, true, "name", true);
                text = text.replace("chart_name", context.getString(R.string.payer));
                text = text.replace("bar_color", "green");
            }

            if ("chart_payment_method".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category!='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                ExpenseUtils.loadGroupedTotals(db, where, rows, "payment_method", "expensed DESC", include_income_o);
                rows = AccountLoader.sortByKey(rows, false, "name", true);
                text = text.replace("chart_name", context.getString(R.string.payment_method));
                text = text.replace("bar_color", "red");
            }
            if ("chart_status".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category!='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")";
                ExpenseUtils.loadGroupedTotals(db, where, rows, "status", "expensed DESC", include_income_o);
                rows = AccountLoader.sortByKey(rows, false, "name", true);
                text = text.replace("chart_name", context.getString(R.string.status));
                text = text.replace("bar_color", "red");
            }
            if ("chart_tag".equalsIgnoreCase(paramMap.get("page"))) {
                where += "category!='Income' AND account in (" + ExpenseUtils.toQuotedList(accountsDefaultSelected) + ")" ;

                // Rows with an empty tag are left out for the tag chart only.
                ExpenseUtils.loadTagTotals(db, where + " and expense_tag!='' ", rows, "expensed DESC", include_income_o);
                rows = AccountLoader.sortByKey(rows, false, "name", true);
                text = text.replace("chart_name", context.getString(R.string.tag));
                text = text.replace("bar_color", "red");
            }

            // Grouped pages draw bars. The monthly pages switch to a line chart, and the balance
            // page uses "3line" because it carries three series.
            String chart_type_o = "bar";

            // The monthly pages load rows through queryMonthlyTransactions for the selected
            // accounts instead of building a where clause.
            if ("chart_monthly_expense".equalsIgnoreCase(paramMap.get("page"))) {
                HtmlPageBuilder.queryMonthlyTransactions(context, db, accountsDefaultSelected, rows);
                text = text.replace("chart_name", context.getString(R.string.monthly_expense_chart));
                text = text.replace("bar_color", "red");
                chart_type_o = "line";
            }
            if ("chart_monthly_income".equalsIgnoreCase(paramMap.get("page"))) {
                HtmlPageBuilder.queryMonthlyTransactions(context, db, accountsDefaultSelected, rows);
                text = text.replace("chart_name", context.getString(R.string.monthly_income_chart));
                text = text.replace("bar_color", "green");
                chart_type_o = "line";
            }

            if ("chart_monthly_balance".equalsIgnoreCase(paramMap.get("page"))) {
                HtmlPageBuilder.queryMonthlyTransactions(context, db, accountsDefaultSelected, rows);
                text = text.replace("chart_name", context.getString(R.string.monthly_balance_chart));
                text = text.replace("bar_color", "blue");
                chart_type_o = "3line";
            }

            text = text.replace("chart_type", chart_type_o);

            rows.size();

            if (rows.size() > 25) {
                "bar".equalsIgnoreCase(chart_type_o);
            }

            String xStr = "";
            String yStr = "";
            for (int i = 0; i < rows.size(); i++) {
                // Rows are read from last to first, so the chart shows them in reverse of their
                // sorted order. For example, rows A, B, C give xStr "C;B;A".
                Map<String, Object> detailRow = rows.get(rows.size() - i - 1);
                // The category and amount keys serve the category and income category pages, and
                // the page checks below replace them for the other charts.
                String xs = DateUtils.escapeValue((String) detailRow.get("category"));
                String ys = DateUtils.escapeValue((String) detailRow.get("amount"));
                if ("chart_monthly_expense".equalsIgnoreCase(paramMap.get("page"))) {
                    xs = DateUtils.escapeValue((String) detailRow.get("date"));
                    ys = DateUtils.escapeValue((String) detailRow.get("expense"));
                }
                if ("chart_monthly_income".equalsIgnoreCase(paramMap.get("page"))) {
                    xs = DateUtils.escapeValue((String) detailRow.get("date"));
                    ys = DateUtils.escapeValue((String) detailRow.get("income"));
                }
                if ("chart_monthly_balance".equalsIgnoreCase(paramMap.get("page"))) {
                    // Each balance point packs income, expense and subTotal into one value
                    // separated by "|". For example, "500|320|180".
                    xs = DateUtils.escapeValue((String) detailRow.get("date"));
                    ys = DateUtils.escapeValue((String) detailRow.get("income"));
                    ys += "|" + DateUtils.escapeValue((String) detailRow.get("expense"));
                    ys += "|" + DateUtils.escapeValue((String) detailRow.get("subTotal"));
                }

                if (("chart_payee".equalsIgnoreCase(paramMap.get("page")))
                        || ("chart_payment_method".equalsIgnoreCase(paramMap.get("page")))
                        || ("chart_status".equalsIgnoreCase(paramMap.get("page")))
                        || ("chart_tag".equalsIgnoreCase(paramMap.get("page")))) {
                    xs = DateUtils.escapeValue((String) detailRow.get("name"));
                    ys = DateUtils.escapeValue((String) detailRow.get("expense"));
                }

                if ("chart_payer".equalsIgnoreCase(paramMap.get("page"))) {
                    xs = DateUtils.escapeValue((String) detailRow.get("name"));
                    ys = DateUtils.escapeValue((String) detailRow.get("income"));
                }

                // Signs and parentheses are removed from every value, including each part of a
                // balance point.
                ys = ys.replaceAll("-", "").replace("(", "").replace(")", "");

                if (i == 0) {
                    xStr = xs;
                    yStr = ys;
                } else {
                    xStr = xStr + ";" + xs;
                    yStr = yStr + ";" + ys;
                }
            }
            text = text.replace("xStr", xStr);
            text = text.replace("yStr", yStr);
            // On success the page is wrapped. After an exception the method returns the partly
            // filled template without wrapping it.
            return HtmlPageBuilder.wrapPage(context, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

}
