/*
 * Shows one year's income, expense and balance per month for one or more accounts, next to the
 * same month of the prior year, and can email the result as HTML. onCreate sets up the account
 * view and the spinners. The year spinner and the account dialog listeners call reloadReport,
 * which queries both years, merges them through addPriorYearChanges, computes running totals and
 * monthly averages, and binds the rows to the list. Tapping a month opens a category view for that
 * month, and an OK result reloads the report. rows, whereClause and the averages are written by
 * reloadReport and read by the item click and emailReport.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.TotalsColorAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.report.HtmlPageBuilder;

public class ExpenseAccountListOverviewMonthly extends AppCompatActivity {

    private TextView accountView;
    private Spinner timeModeSpinner;
    private Spinner yearSpinner;

    /**
     * Always this activity; it is exposed through getContext so the picker listener can build its
     * dialog.
     */
    private Context context = this;
    private ListView listView;
    List<Map<String, Object>> rows;
    /**
     * Replaced in onCreate by the account extra, so it can be null. It is the fallback when the
     * picker confirms with nothing checked, and it is passed to the chart screen.
     */
    private String account = "Personal Expense";
    ArrayList<String> timeModes;
    TotalsColorAdapter overviewAdapter;
    int timeMode = 0;
    ExpenseDatabase database;
    /**
     * Holds the account, transfer and year filters from the last reloadReport; the item click
     * narrows it further to one month.
     */
    String whereClause;
    String dateRangeText = "";
    String reportType = "expense";
    String filterText = "";
    /**
     * Set by the confirm listener, and by reloadReport when the view lists more than one account;
     * it is passed on to loadRowsByMonth.
     */
    boolean multiAccount = false;
    /**
     * Monthly averages from the last reloadReport. They are shown on screen and reused by
     * emailReport.
     */
    double averageExpense = 0;
    double averageIncome = 0;

    /**
     * Enriches each current-year row in place with year labels, a short date range, and the
     * matching prior-year month's income, expense and subtotal plus their percent changes. Rows
     * match on the second dash-separated part of "date". A row with no match gets none of the prev
     * or change keys.
     */
    public static void addPriorYearChanges(List<Map<String, Object>> rows, List<Map<String, Object>> rowsPrevYear) {

        for (int i=0;i<rows.size();i++) {
            Map<String, Object> map = rows.get(i);
            String[] fields = ((String)map.get("date")).split("-");
            // The first date part goes through toFullYear with the current calendar year; yearPrev
            // is always one less than it.
            int year = ExpenseUtils.toFullYear(fields[0], Calendar.getInstance().get(Calendar.YEAR));
            map.put("year", ""+year );
            map.put("yearPrev", ""+(year-1));
            // dateRange must hold two dates joined by " - ". Each one is reformatted from
            // ExpenseManager.dateFormat to build the short form.
            String[] rangeFields = ((String)map.get("dateRange")).split(" - ");
            map.put("dateRangeShortForm", DateUtils.reformat(ExpenseManager.dateFormat, StringUtils.getLocale(), rangeFields[0]) + " - " +
                    DateUtils.reformat(ExpenseManager.dateFormat, StringUtils.getLocale(), rangeFields[1]));
            // find the same month of the previous year
            for (int j=0;j<rowsPrevYear.size();j++) {
                Map<String, Object> mapPrev = rowsPrevYear.get(j);
                String[] fieldsPrev = ((String)mapPrev.get("date")).split("-");
                if (!fields[1].equals(fieldsPrev[1]))
                    continue;

                String incomePrev = (String)mapPrev.get("income");
                String expensePrev = (String)mapPrev.get("expense");
                String subTotalPrev = (String)mapPrev.get("subTotal");
                map.put("incomePrev", incomePrev);
                map.put("expensePrev", expensePrev);
                map.put("subTotalPrev", subTotalPrev);
                // A change is written only when the prior amount is nonzero, which avoids dividing
                // by zero. Example: income 150 against a prior 100 gives (150 - 100) * 100 / 100 =
                // 50, formatted and suffixed with %. A prior of 0 leaves incomeChange unset.
                if (StringUtils.parseAmount(incomePrev) != 0)
                    map.put("incomeChange", DateUtils.formatAmount((
                            StringUtils.parseAmount((String)map.get("income")) -
                                    StringUtils.parseAmount(incomePrev)) * 100.0d / StringUtils.parseAmount(incomePrev)) + "%");
                if (StringUtils.parseAmount(expensePrev) != 0)
                    map.put("expenseChange", DateUtils.formatAmount((
                            StringUtils.parseAmount((String)map.get("expense")) -
                                    StringUtils.parseAmount(expensePrev)) * 100.0d / StringUtils.parseAmount(expensePrev)) + "%");
                if (StringUtils.parseAmount(subTotalPrev) != 0)
                    map.put("subTotalChange", DateUtils.formatAmount((
                            StringUtils.parseAmount((String)map.get("subTotal")) -
                                    StringUtils.parseAmount(subTotalPrev)) * 100.0d / StringUtils.parseAmount(subTotalPrev)) + "%");

                // Stops at the first same-month row, so later rows for that month never overwrite
                // it.
                break;
            }

        }

    }

    /**
     * Rebuilds the report from the account view and the year spinner: it filters, queries this
     * year and the prior year, adds running totals and averages, and rebinds the list. Any
     * exception is printed, and the remaining steps are not done.
     */
    private void reloadReport() {
        try {
            String acct = accountView.getText().toString();
            // The comma list in the account view becomes an SQL IN list through toQuotedList.
            whereClause = "account in (" + ExpenseUtils.toQuotedList(acct) + ")";

            //Exclude Account Transfer transactions
            if ("YES".equalsIgnoreCase(ExpenseUtils.getSetting(context, database, "excludeTransfer", "NO")))
                whereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";

            // Saved before the year bounds are added, so the prior-year clause reuses the same
            // account and transfer filters.
            String originWhereClause = whereClause;
            rows = new ArrayList<Map<String, Object>>();
            reportType="expense";
            // This only turns the flag on; turning it off is left to the confirm listener.
            if (acct!=null && acct.split(",").length>1)
                multiAccount = true;

            final HashMap<String, String> rangeMap = new HashMap<String, String>();
            ExpenseAccountSummary.loadDateRange(database, rangeMap);

            DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat);
            // The year list is sorted newest first, so position 0 becomes offset 0, position 1
            // becomes -1, and so on. getYearRange returns a "start - end" string in
            // ExpenseManager.dateFormat.
            int indexYear = -yearSpinner.getSelectedItemPosition();
            String yearRange = DateUtils.getYearRange(indexYear);
            String[] fields = yearRange.split(" - ");
            Date dtStart = df.parse(fields[0]);
            Calendar calStart = Calendar.getInstance();
            calStart.setTime(dtStart);
            Date dtEnd = df.parse(fields[1]);
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(dtEnd);
            // Moves the end to the last millisecond of its day, so transactions on the final day
            // still pass the <= test.
            calEnd.set(Calendar.HOUR_OF_DAY, 23);
            calEnd.set(Calendar.MINUTE, 59);
            calEnd.set(Calendar.SECOND, 59);
            calEnd.set(Calendar.MILLISECOND, 999);

            whereClause += " AND expensed>=" + calStart.getTimeInMillis() + " AND expensed<=" + calEnd.getTimeInMillis();

            // Shifts both bounds back one year for the comparison query; the time of day is kept.
            calStart.add(Calendar.YEAR, -1);
            calEnd.add(Calendar.YEAR, -1);

            String whereClausePrevYear = originWhereClause + " AND expensed>=" + calStart.getTimeInMillis() +
                    " AND expensed<=" + calEnd.getTimeInMillis();

            ExpenseUtils.loadRowsByMonth(database, whereClause, rows, "expensed DESC", multiAccount);
            ArrayList<Map<String, Object>> rowsPrevYear = new ArrayList<Map<String, Object>>();
            ExpenseUtils.loadRowsByMonth(database, whereClausePrevYear, rowsPrevYear, "expensed DESC", multiAccount);

            addPriorYearChanges(rows, rowsPrevYear);

            // Rows come back in expensed DESC order, so walking from the end accumulates from the
            // oldest month, and each row's totals cover it and every older row. Example: an oldest
            // income of 100, then 200, gives incomeTotal 100, then 300.
            double income = 0, expense = 0;
            for (int i = rows.size()-1; i >= 0; i--) {
                Map<String, Object> row = rows.get(i);
                income += StringUtils.parseAmount((String)row.get("income"));
                expense += StringUtils.parseAmount((String)row.get("expense"));
                row.put("incomeTotal", DateUtils.formatAmount(income));
                row.put("expenseTotal", DateUtils.formatAmount(expense));
                row.put("balanceTotal", DateUtils.formatAmount(income - expense));
            }

            // Averages divide by the month count, capped at 12 and floored at 1. Example: 5 months
            // with 1000 of expense average 200; no rows give averages of 0.
            long divisor = rows.size();
            if (divisor > 12) {
                divisor = 12;
            }

            if (divisor <= 0) divisor = 1;

            averageExpense = expense / (double)divisor;
            averageIncome = income / (double)divisor;

            TextView labelIncomeView = (TextView) findViewById(R.id.incomeLabel);
            TextView labelExpenseView = (TextView) findViewById(R.id.expenseLabel);
            TextView labelBalanceView = (TextView) findViewById(R.id.balanceLabel);

            labelIncomeView.setText(getString(R.string.income) + " (" + getString(R.string.average) + ")");
            labelExpenseView.setText(getString(R.string.expense) + " (" + getString(R.string.average) + ")");
            labelBalanceView.setText(getString(R.string.balance) + " (" + getString(R.string.average) + ")");

            TextView incomeAverageView = (TextView) findViewById(R.id.incomeAverage);
            TextView expenseAverageView = (TextView) findViewById(R.id.expenseAverage);
            TextView balanceAverageView = (TextView) findViewById(R.id.balanceAverage);

            incomeAverageView.setText(DateUtils.formatAmount(averageIncome));
            expenseAverageView.setText(DateUtils.formatAmount(averageExpense));
            balanceAverageView.setText(DateUtils.formatAmount(averageIncome - averageExpense));

            // A balance of exactly zero leaves the text color unchanged.
            if ((averageIncome - averageExpense) < 0) {
                balanceAverageView.setTextColor(Colors.negativeColor);
            }

            if ((averageIncome - averageExpense) > 0) {
                // dark green
                balanceAverageView.setTextColor(-16217592);
            }

            listView = (ListView) findViewById(android.R.id.list);
            // Keys and view ids pair up by position, so both arrays must keep the same length and
            // order.
            overviewAdapter = new TotalsColorAdapter(this, rows, R.layout.expense_account_list_overview_monthly_row,
                    new String[]{"dateRangeShortForm", "year", "yearPrev", "income", "expense", "subTotal", "incomePrev", "expensePrev",
                            "subTotalPrev", "incomeChange", "expenseChange", "subTotalChange"},
                    new int[]{R.id.dateRange, R.id.year, R.id.yearPrev, R.id.text1, R.id.text2, R.id.text3,
                            R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9});

            listView.setAdapter(overviewAdapter);
            // Tapping a month opens the category view, limited to that month on top of the current
            // filters.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View view, int position, final long id) {
                    final Map<String, Object> data = (Map<String, Object>) (l.getItemAtPosition(position));
                    String dateStr = (String) data.get("date");
                    // Doubles single quotes, as in SQL string literals.
                    dateStr = dateStr != null? dateStr.replace("'", "''") : dateStr;

                    try {

                        // Appending firstDayOfMonth turns the row's year-month into the start of
                        // the period; the end is one month later minus one day. With a first day
                        // of 1 this spans the calendar month; with 15 it runs from the 15th to the
                        // 14th of the next month.
                        dateStr = dateStr + "-" + ExpenseManager.firstDayOfMonth;
                        Date dateFrom = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                        String dateFromStr = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, dateStr);

                        Calendar cal1 = Calendar.getInstance();
                        cal1.setTimeInMillis(dateFrom.getTime());
                        cal1.add(Calendar.MONTH, 1);
                        cal1.add(Calendar.DAY_OF_MONTH, -1);
                        String dateToStr = DateUtils.formatDate(cal1.getTimeInMillis(), ExpenseManager.dateFormat);

                        // Builds on whereClause, which already holds the year bounds, so both
                        // ranges apply.
                        String whereClause1 = whereClause + " AND expensed>=" + ExpenseUtils.dayStart(dateFromStr);

                        whereClause1 = whereClause1 + " AND expensed<=" + ExpenseUtils.dayEnd(dateToStr);

                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(ExpenseAccountListOverviewMonthly.getContext(ExpenseAccountListOverviewMonthly.this), ExpenseCategoryExpandableActivities.class);
                        bundle.putString("title", dateFromStr + " - " + dateToStr);
                        bundle.putString("account", accountView.getText().toString());
                        bundle.putString("whereClause", whereClause1);
                        bundle.putInt("highlightId", 1);
                        intent.putExtras(bundle);
                        // Request code 0 makes onActivityResult reload the report when the
                        // category view returns RESULT_OK.
                        startActivityForResult(intent, 0);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML report of the current rows and averages and hands it to
     * StringUtils.sendEmail, with a file name made from the account summary string and a
     * timestamp. It reads the rows and average fields left by the last reloadReport, so it reports
     * whatever was loaded last.
     */
    private void emailReport() {

        StringBuffer sbuf = new StringBuffer("<html><head><title>");
        // %s takes the background color, and %% becomes a literal percent in the width after
        // String.format.
        final String TABLE_OPT =
                "<table bgcolor=%s " +
                        "cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%%>";
        final String ALIGN_CENTER = "<tr align=center>";

        sbuf.append(getResources().getString(R.string.app_name) + "</title></head>");
        sbuf.append("<body style='font-family:arial'>");
        sbuf.append("<p><b>" + getResources().getString(R.string.account) + ": " + accountView.getText().toString() + "</b></p>");
        sbuf.append("<p><b>" + getString(R.string.monthly) + ": " + yearSpinner.getSelectedItem() + "</b></p>");

        // A null rows list skips the monthly tables, so only the averages table is emitted.
        for (int i = 0; rows != null && i < rows.size(); i++) {

            Map<String, Object> row = rows.get(i);
            boolean boldText = false;

            // Even indexes get the tinted background and odd ones get white: i = 3 gives (3 / 2) *
            // 2 = 2, which is not 3.
            String bgcolor = (i / 2) * 2 == i ? "#FCF6CF" : "#FFFFFF";
            String rowTableOpt = String.format(TABLE_OPT, bgcolor);
            sbuf.append(rowTableOpt);
            sbuf.append(ALIGN_CENTER);
            // header row is bold
            sbuf = HtmlPageBuilder.appendCell(sbuf, true, (String)row.get("dateRangeShortForm"),
                    0, "20%", "BLACK", "left");
            sbuf = HtmlPageBuilder.appendCell(sbuf, true, (String)row.get("year"),0, "20%",  "BLACK", "right");
            sbuf = HtmlPageBuilder.appendCell(sbuf, true, (String)row.get("yearPrev"),0, "20%",  "BLACK", "right");
            sbuf = HtmlPageBuilder.appendCell(sbuf, true, getString(R.string.percent), 0, "20%", "BLACK", "right");
            sbuf.append("</tr>");

            sbuf.append(ALIGN_CENTER);
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.income),
                    0, "20%", "BLACK", "left");
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("income")),
                    0, "20%", "GREEN", "right");
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("incomePrev")),
                    0, "20%", "GREEN", "right");

            // Change cells are green when positive, red when negative and black otherwise, judged
            // on the number with % removed; a missing value counts as empty.
            String value = StringUtils.nullToEmpty((String) row.get("incomeChange")).replace("%", "");
            String color = StringUtils.parseAmount(value) > 0 ? "GREEN" : "BLACK";
            color = StringUtils.parseAmount(value) < 0 ? "RED" : color;
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("incomeChange")),
                    0, "20%", color, "right");
            sbuf.append("</tr>");

            sbuf.append(ALIGN_CENTER);
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.expense),
                    0, "20%", "BLACK", "left");
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("expense")),
                    0, "20%", "RED", "right");
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("expensePrev")),
                    0, "20%", "RED", "right");

            value = StringUtils.nullToEmpty((String) row.get("expenseChange")).replace("%", "");
            color = StringUtils.parseAmount(value) > 0 ? "GREEN" : "BLACK";
            color = StringUtils.parseAmount(value) < 0 ? "RED" : color;
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("expenseChange")),
                    0, "20%", color, "right");

            sbuf.append("</tr>");

            sbuf.append(ALIGN_CENTER);
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.balance),
                    0, "20%", "BLACK", "left");
            // Balance cells use the same sign coloring, applied to the subtotal itself.
            value = StringUtils.nullToEmpty((String) row.get("subTotal")).replace("%", "");
            color = StringUtils.parseAmount(value) > 0 ? "GREEN" : "BLACK";
            color = StringUtils.parseAmount(value) < 0 ? "RED" : color;
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("subTotal")),
                    0, "20%", color, "right");

            value = StringUtils.nullToEmpty((String) row.get("subTotalPrev")).replace("%", "");
            color = StringUtils.parseAmount(value) > 0 ? "GREEN" : "BLACK";
            color = StringUtils.parseAmount(value) < 0 ? "RED" : color;
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("subTotalPrev")),
                    0, "20%", color, "right");

            value = StringUtils.nullToEmpty((String) row.get("subTotalChange")).replace("%", "");
            color = StringUtils.parseAmount(value) > 0 ? "GREEN" : "BLACK";
            color = StringUtils.parseAmount(value) < 0 ? "RED" : color;
            sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, StringUtils.nullToEmpty((String) row.get("subTotalChange")),
                    0, "20%", color, "right");

            sbuf.append("</tr>");

            sbuf.append("</table>");

        }

        // The averages table keeps the same four-column layout, padding the unused cells with
        // &nbsp;.
        sbuf.append(String.format(TABLE_OPT, "#F0F0F0"));
        sbuf.append(ALIGN_CENTER);
        boolean boldText = false;
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.average),
                0, "20%", "BLACK", "left");
        sbuf.append("</tr>");

        sbuf.append(ALIGN_CENTER);
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.income),
                0, "20%", "BLACK", "left");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, DateUtils.formatAmount(averageIncome),
                0, "20%", "GREEN", "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "GREEN", "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "GREEN", "right");

        sbuf.append("</tr>");


        sbuf.append(ALIGN_CENTER);
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.expense),
                0, "20%", "BLACK", "left");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, DateUtils.formatAmount(averageExpense),
                0, "20%", "RED", "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "RED", "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "RED", "right");
        sbuf.append("</tr>");


        // The average balance uses the same sign rule as the screen: red below zero, green above
        // and black at zero.
        String color = (averageIncome - averageExpense) < 0 ? "RED"
                : (averageIncome - averageExpense) > 0 ? "GREEN" : "BLACK";

        sbuf.append(ALIGN_CENTER);
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, getString(R.string.balance),
                0, "20%", "BLACK", "left");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, DateUtils.formatAmount(averageIncome - averageExpense),
                0, "20%", color, "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "BLACK", "right");
        sbuf = HtmlPageBuilder.appendCell(sbuf, boldText, "&nbsp;",
                0, "20%", "BLACK", "right");

        sbuf.append("</tr>");

        sbuf.append("</table>");
        sbuf.append("</body></html>");

        String timestamp = StringUtils.formatNow("yyyy-MM-dd-HHmmss");
        String filename = "EM-" + getResources().getString(R.string.account_summary) + "-" + timestamp + ".html";

        StringUtils.sendEmail(this, getResources().getString(R.string.app_name) + ":" + filename,
                getResources().getString(R.string.report_email_msg), sbuf.toString(), filename);
    }

    /**
     * Only request code 0 with RESULT_OK triggers a reload; any other result leaves the report as
     * it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case 0: {
                if (RESULT_OK == resultCode) {
                    reloadReport();
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * These package-level accessors let the dialog listener classes reach this activity's private
     * fields and reloadReport.
     */
    static String getAccount(ExpenseAccountListOverviewMonthly activity) {
        return activity.account;
    }

    static TextView getAccountView(ExpenseAccountListOverviewMonthly activity) {
        return activity.accountView;
    }

    static Context getContext(ExpenseAccountListOverviewMonthly activity) {
        return activity.context;
    }

    static void refresh(ExpenseAccountListOverviewMonthly activity) {
        activity.reloadReport();
    }

    /**
     * Sets up the account view and picker, the hidden time mode spinner and the year spinner. It
     * never calls reloadReport directly; reports load through the spinners' selection callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);
        setTitle(R.string.monthly);

        Resources resources = context.getResources();
        // The database is opened before any setting, year or report lookup uses it.
        database = new ExpenseDatabase(this);

        this.setContentView(com.garvador.pro.R.layout.expense_account_list_overview);

        //Load Account
        this.accountView = (TextView)this.findViewById(R.id.expenseAccount);
        // Shows the account extra. It is replaced below when no account extra is passed.
        accountView.setText(getIntent().getStringExtra("account"));
        RelativeLayout accountLayout = (RelativeLayout)this.findViewById(R.id.accountLayout);

        // The MY_ACCOUNT_NAMES setting is a comma list of accounts that defaults to "Personal
        // Expense". Its split supplies the picker dialog's items and the list used for index
        // lookups.
        String allAccounts = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
        final String[] accounts = allAccounts.split(",");
        final ArrayList accountList = new ArrayList(Arrays.asList(accounts));
        // Overwrites the default. A missing or empty extra, or "All", leaves the view showing every
        // configured account.
        account = getIntent().getStringExtra("account");
        if (account == null || "".equals(account) || "All".equalsIgnoreCase(account)) {
            accountView.setText(allAccounts);
        }

        accountLayout.setOnClickListener(new AccountPickerListener(this, accounts, accountList));

        //Load time modes
        String[] timeModeArr = new String[] { resources.getString(R.string.weekly),
                resources.getString(R.string.monthly), resources.getString(R.string.yearly) };
        this.timeModes = new ArrayList<String>(Arrays.asList(timeModeArr));
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, com.garvador.pro.R.layout.simple_spinner_item, timeModes);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeModeSpinner = (Spinner) this.findViewById(com.garvador.pro.R.id.timeSpinner);
        timeModeSpinner.setAdapter(adapter1);

        // The default selection, 1, is the monthly entry. The spinner is hidden below, but its
        // listener still reloads on selection.
        int timeModeId = getIntent().getIntExtra("timeMode", 1);
        timeModeSpinner.setSelection(timeModeId);
        timeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                reloadReport();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        timeModeSpinner.setVisibility(View.GONE);

        ArrayList<Integer> years = new ArrayList<Integer>();
        AccountLoader.loadYears(database, years);
        // Sorted newest year first, which reloadReport relies on when it negates the selected
        // position.
        Collections.sort(years, Collections.reverseOrder());
        ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(this, com.garvador.pro.R.layout.simple_spinner_item, years);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner = (Spinner) this.findViewById(com.garvador.pro.R.id.yearSpinner);
        yearSpinner.setAdapter(adapter2);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                reloadReport();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.garvador.pro.R.menu.account_list_overview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            // The chart receives the account extra as it was received, not the picker's current
            // text.
            case R.id.chart:
                Intent intent = new Intent(context, ChartNewMonthlyEndBalance.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.chart));
                bundle.putString("type", "balance");
                bundle.putString("account", account);
                intent.putExtras(bundle);
                context.startActivity(intent);
                return true;

            case R.id.email:
                this.emailReport();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
