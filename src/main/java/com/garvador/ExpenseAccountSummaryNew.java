/*
 * Shows an income and expense summary for one or more accounts, with one swipeable page per date
 * range. onCreate loads the full date range, fills the shared static dateRanges list and
 * pageCount, and wires a pager, tabs and a toolbar spinner. The spinner switches between weekly,
 * monthly, yearly, all and custom ranges. Each change rebuilds dateRanges and pageCount and then
 * calls notifyDataSetChanged, which recreates the pages. Each page builds a SQL where clause from
 * the selected accounts and its own range, sums the matching rows into eight lists and binds them
 * to ListViews; tapping a row opens a filtered activity list. The pages, dialogs and activity
 * share their state through static fields, so dateRanges must be filled before pageCount is set
 * and the adapter is notified.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.ColorStripAdapter;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import app.report.HtmlPageBuilder;

/**
 * Hosts the pager of summary pages and the dialogs that change which accounts and dates those
 * pages read.
 */
public class ExpenseAccountSummaryNew extends AppCompatActivity {
    /**
     * The activity itself, handed out by contextOf and used as the Context for the back-navigation
     * intent.
     */
    private Context appContext = this;
    /**
     * Shared by the activity and every page; onCreate and each populateLists call replace it, and
     * openActivities and onCreateView pass it to ExpenseUtils.getSetting.
     */
    static ExpenseDatabase database;
    /**
     * The account selection carried across page recreation: set from the "account" intent extra
     * (default "Personal Expense"), then by the chooser to the joined names or to "All".
     */
    private static String accountName = "Personal Expense";
    /**
     * Returned by SummaryPagerAdapter.getCount; every writer sets it to dateRanges.size(), except
     * the custom range dialog, which adds one entry and sets it to 1, since getPageTitle indexes
     * dateRanges by page.
     */
    static int pageCount = 1;
    /**
     * Each map holds "fromDate" and "toDate" text in ExpenseManager.dateFormat; the list index is
     * the page position passed to AccountSummaryFragment.newInstance.
     */
    static ArrayList<HashMap<String, String >> dateRanges = new ArrayList<HashMap<String, String >>();
    int tabIndex = 0;
    /**
     * True when the account text lists more than one comma-separated name; passed to
     * computeSummary as multipleCurrency, where it switches on exchange-rate conversion.
     */
    static boolean multipleAccounts = false;
    /**
     * Set by the spinner to 0 weekly, 1 monthly, 2 yearly or 3 all, and to 4 by the custom range
     * dialog; computeSummary adds weekly and monthly averages only when it is 2.
     */
    static int timeMode = 3;
    /**
     * Label text rebuilt whenever the period changes, in the form "<date label>: from - to" or
     * "Weekly Period: ..." and the like.
     */
    static String datePeriodLabel = "Date Period:";

    /**
     * The "from - to" text of a range; written by onCreate, by the custom range dialog and by each
     * page's onCreateView, so it ends up holding the range of whichever page was inflated last.
     */
    private static String datePeriod = "";
    /**
     * Points to the account TextView of the most recently inflated page; every page reads the
     * selected accounts through it via getAccountText.
     */
    private static TextView accountText;

    /**
     * Static so that the static chooser dialog can call notifyDataSetChanged and rebuild all pages
     * after a new selection.
     */
    private static SummaryPagerAdapter pagerAdapter;
    private static ViewPager pager;
    private TabLayout tabLayout;

    /**
     * One summary page; its position argument indexes dateRanges, and its eight row lists are
     * filled by computeSummary, bound by populateLists and read again by emailReport.
     */
    public static class AccountSummaryFragment extends Fragment {
        /**
         * Page index taken from the "num" argument; openActivities and emailReport use it to fetch
         * this page's date range.
         */
        int position;
        private ListView totalList, averageList;
        private ListView categoryList;
        private ListView incomeCategoryList;

        private ListView payeeList;
        private ListView payerList;
        private ListView paymentMethodList;
        private ListView statusList;

        /**
         * Each row map has "name", "account" and exactly one of "expense" or "income" holding a
         * formatted amount; the adapters map name, expense and income to text1, text2 and text3.
         */
        private List<Map<String, Object>> totalRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> averageRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> categoryRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> incomeCategoryRows = new ArrayList<Map<String, Object>>();

        private List<Map<String, Object>> payeeRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> payerRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> paymentMethodRows = new ArrayList<Map<String, Object>>();
        private List<Map<String, Object>> statusRows = new ArrayList<Map<String, Object>>();

        /**
         * Builds the page's filter, runs computeSummary, then binds each list to its adapter and
         * click handler. The filter is "account in (...)" from the account text, plus expensed
         * bounds in milliseconds from dayStart(from) and dayEnd(to), plus an optional transfer
         * exclusion. The parameter shadows the position field and has the same value when called
         * from onCreateView.
         */
        private void populateLists(int position) {

            // A fresh database object replaces the shared one on every call; computeSummary opens
            // and closes it, and the close at the end of this method follows.
            database = new ExpenseDatabase(getContext());
            String whereClause = "account in (" + ExpenseUtils.toQuotedList(getAccountText().getText().toString()) + ") ";
            // Stays 1 when there is no range or when anything in the try block throws, so the
            // daily averages then equal the totals and no division by zero happens.
            long diffDays = 1;
            // With an empty dateRanges list no date bounds are added, so every row of the selected
            // accounts is summarised.
            if(dateRanges.size()>0) {
            try{
                // If position is outside dateRanges, the exception is caught before the where
                // clause changes; if only the day count below fails, both date bounds are already
                // in the clause and diffDays stays 1.
                HashMap<String, String> dateRange = dateRanges.get(position);
                String fromDateValue = dateRange.get("fromDate");
                String toDateValue = dateRange.get("toDate");
                long fromDateMillis = ExpenseUtils.dayStart(fromDateValue);
                long toDateMillis = ExpenseUtils.dayEnd(toDateValue);
                long todaysDateMillis = Calendar.getInstance().getTimeInMillis();
                String dateStringRange = "expensed>=" + fromDateMillis;
                whereClause = whereClause + " AND " + dateStringRange;
                dateStringRange = "expensed<=" + toDateMillis;
                whereClause = whereClause + " AND " + dateStringRange;
                // a range that ends in the future is averaged only up to today
                long diffYears=( ExpenseUtils.dayEnd((toDateMillis > todaysDateMillis? DateUtils.formatDate(Calendar.getInstance().getTimeInMillis(), ExpenseManager.dateFormat):toDateValue))+1 - ExpenseUtils.dayStart(fromDateValue) )/( 24*60*60 * 1000);
                // The day count is the span from dayStart(from) to dayEnd(end)+1 in milliseconds
                // divided by 86,400,000 with integer truncation; a span of exactly 31 * 86,400,000
                // ms gives 31.
                diffDays = diffYears;
            } catch(Exception e) {
                e.printStackTrace();
                }
            }

            // Compared case-insensitively with "YES"; when the setting is absent the default "NO"
            // leaves transfers in.
            String excludeTransfers = ExpenseUtils.getSetting(getContext(), database,"excludeTransfer","NO");
            if("YES".equalsIgnoreCase(excludeTransfers)) {
                // Rows whose category or subcategory is 'Account Transfer' drop out of every
                // total, average and breakdown on this page.
                whereClause = whereClause + " and category!='Account Transfer'  and subcategory!='Account Transfer' ";
            }
            String accountCSV =  getAccountText().getText().toString();
            // This only raises the flag; the chooser's OK handler is the only place that clears it
            // again.
            if(!"".equals(accountCSV) && accountCSV.split(",").length>1)
                multipleAccounts = true;
            computeSummary(this.getContext(), database, whereClause, null, multipleAccounts, diffDays);
            ColorStripAdapter totalListAdapter = new ColorStripAdapter(this.getContext(), totalRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            totalList.setAdapter(totalListAdapter);
            // Rows are Income (0), Expense (1) and Balance (2). Income filters on
            // category='Income', Expense on category!='Income', and Balance passes null, so the
            // activity list shows every row in the range.
            totalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        // Doubling single quotes keeps the name usable inside a SQL string
                        // literal, so Joe's becomes Joe''s.
                        element = element.replace("'", "''");
                    }
                    String whereClause = null;
                    if(position == 1)
                        whereClause = "category!='Income'" ;
                    else if(position == 0)
                        whereClause = "category='Income'" ;
                    openActivities(element, whereClause);
                }
            });
            ColorStripAdapter averageListAdapter = new ColorStripAdapter(this.getContext(), averageRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            averageList.setAdapter(averageListAdapter);

            // Row 0 is daily income and row 1 is daily expense; the weekly and monthly rows that
            // yearly mode adds (positions 2 to 5) pass a null clause and show everything in the
            // range.
            averageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    String whereClause = null;
                    if(position == 1)
                        whereClause = "category!='Income'" ;
                    else if(position == 0)
                        whereClause = "category='Income'" ;
                    openActivities(element, whereClause);
                }
            });
            // The sorted list must be stored back into the field, because emailReport reads these
            // fields rather than the adapters.
            categoryRows = ExpenseUtils.sortRows(categoryRows, false, "name");
            ColorStripAdapter categoryListAdapter = new ColorStripAdapter(this.getContext(), categoryRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            categoryList.setAdapter(categoryListAdapter);
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    // The tapped row name is a category of non-income rows, so both conditions are
                    // needed to match what was summed.
                    String whereClause = "category!='Income' AND category='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });
            incomeCategoryRows = ExpenseUtils.sortRows(incomeCategoryRows,true, "name");
            ColorStripAdapter incomeCategoryListAdapter = new ColorStripAdapter(this.getContext(), incomeCategoryRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            incomeCategoryList.setAdapter(incomeCategoryListAdapter);
            incomeCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    // Income rows are summed per subcategory, so a tap filters on the subcategory
                    // within category 'Income'.
                    String whereClause = "category='Income' AND subcategory='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });


            payeeRows = ExpenseUtils.sortRows(payeeRows, false,"name");
            ColorStripAdapter payeeListAdapter = new ColorStripAdapter(this.getContext(), payeeRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            payeeList.setAdapter(payeeListAdapter);
            payeeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    // Payee rows come from the property column of non-income rows; the payer list
                    // below uses the same column for income rows.
                    String whereClause = "category!='Income' AND property='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });

            payerRows = ExpenseUtils.sortRows(payerRows, true, "name");
            ColorStripAdapter payerListAdapter = new ColorStripAdapter(this.getContext(), payerRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            payerList.setAdapter(payerListAdapter);
            payerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    String whereClause = "category='Income' AND property='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });


            paymentMethodRows = ExpenseUtils.sortRows(paymentMethodRows, false, "name");
            ColorStripAdapter paymentMethodListAdapter = new ColorStripAdapter(this.getContext(), paymentMethodRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            paymentMethodList.setAdapter(paymentMethodListAdapter);
            paymentMethodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    // The name "NA" stands for an empty payment method; openActivities turns ='NA'
                    // back into ='' before running the query.
                    String whereClause = "category!='Income' AND payment_method='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });


            statusRows = ExpenseUtils.sortRows(statusRows, false,"name");
            ColorStripAdapter statusListAdapter = new ColorStripAdapter(this.getContext(), statusRows,
                    R.layout.expense_summary_activities_row, new String[]{ "name", "expense","income" },
                    new int[]{R.id.text1, R.id.text2, R.id.text3}, null);
            statusList.setAdapter(statusListAdapter);
            statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView av, View v, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(position);
                    String element = (String)map.get("name");
                    if(element!=null) {
                        element = element.replace("'", "''");
                    }
                    String whereClause = "category!='Income' AND status='"+ element+"'";
                    openActivities(element, whereClause);
                }
            });


            // Runs after every adapter is set, because fitListHeight returns without change when a
            // list has no adapter; each list is then sized to show all its rows without scrolling
            // on its own.
            fitListHeight(totalList);
            fitListHeight(averageList);
            fitListHeight(categoryList);
            fitListHeight(incomeCategoryList);

            fitListHeight(payeeList);
            fitListHeight(payerList);
            fitListHeight(paymentMethodList);
            fitListHeight(statusList);
            database.close();
        }

        /**
         * The page index goes into the fragment arguments, which onCreate reads back as "num".
         */
        static AccountSummaryFragment newInstance(int num) {
            AccountSummaryFragment f = new AccountSummaryFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * Runs one pass over the query cursor, keeping double totals for income and expense and
         * string sums per key in six maps, then turns them into rows. Opens the database at the
         * start and closes both the cursor and the database at the end. argsClause is passed
         * through unchanged to queryExpenses.
         */
        private void computeSummary(Context context, ExpenseDatabase database, String whereClause, String argsClause, boolean multipleCurrency, long diffDays) {
            database.open();
            Cursor summaryCursor = database.queryExpenses(whereClause, argsClause);
            Map<String, String> currencyMap = new HashMap<String, String>();
            Map<String, String> currencySummaryMap = new HashMap<String, String>();

            // Clearing first keeps a page that is populated again from showing doubled rows.
            totalRows.clear();
            averageRows.clear();
            categoryRows.clear();
            incomeCategoryRows.clear();
            payeeRows.clear();
            payerRows.clear();
            paymentMethodRows.clear();
            statusRows.clear();


            // Running sums are kept as strings combined with DateUtils.addAmounts, keyed by
            // category, by income subcategory, by property for expenses and for income, by payment
            // method and by status.
            Map<String, String> summaryMap = new HashMap<String, String>();
            Map<String, String> incomeSummaryMap = new HashMap<String, String>();

            Map<String, String> summaryPropertyMap = new HashMap<String, String>();
            Map<String, String> incomePropertyMap = new HashMap<String, String>();
            Map<String, String> paymentMethodSummaryMap = new HashMap<String, String>();
            Map<String, String> statusSummaryMap = new HashMap<String, String>();

            // Shadows the static accountName; ends as the account of the last cursor row, or ""
            // with no rows, and only the total and average rows use it.
            String accountName = "";
            double totalExpense = 0, totalIncome = 0;
            // With a null or empty cursor the maps stay empty, yet the Income, Expense and Balance
            // rows and the daily average rows are still added with zero amounts.
            if (summaryCursor != null && summaryCursor.moveToFirst()) {
                int indexOfAccount = summaryCursor.getColumnIndex("account");
                int indexOfExpense = summaryCursor.getColumnIndex("amount");
                int indexOfCategory = summaryCursor.getColumnIndex("category");
                int indexOfSubcategory = summaryCursor.getColumnIndex("subcategory");

                int indexOfProperty= summaryCursor.getColumnIndex("property");
                int indexOfPaymentMethod = summaryCursor.getColumnIndex("payment_method");
                int indexOfStatus= summaryCursor.getColumnIndex("status");

                String accountString, expenseString, categoryString, subcategoryString;

                String paymentMethodString, statusString, propertyString;
                double amount;
                do {
                    accountString = summaryCursor.getString(indexOfAccount);
                    accountName = accountString;
                    expenseString = summaryCursor.getString(indexOfExpense);
                    // Amounts are converted using the row's account entry in
                    // ExpenseManager.accountExchangeRates only when several accounts are selected and that
                    // map is non-null. Otherwise the stored amount string is used as is.
                    if (ExpenseManager.accountExchangeRates != null ) {
                        if(multipleCurrency)
                            expenseString = ExpenseUtils.convertAmount(expenseString, ExpenseManager.accountExchangeRates.get(accountString));
                    }
                    categoryString = summaryCursor.getString(indexOfCategory);
                    subcategoryString = summaryCursor.getString(indexOfSubcategory);
                    // Empty or null values become "NA" so they group under one key; the same is
                    // done for property, payment method and status below.
                    if("".equals(StringUtils.nullToEmpty(subcategoryString))) {
                        subcategoryString = "NA";
                    }

                    propertyString = summaryCursor.getString(indexOfProperty);
                    if("".equals(StringUtils.nullToEmpty(propertyString)))
                        propertyString = "NA";

                    paymentMethodString = summaryCursor.getString(indexOfPaymentMethod);
                    if("".equals(StringUtils.nullToEmpty(paymentMethodString)))
                        paymentMethodString = "NA";

                    statusString = summaryCursor.getString(indexOfStatus);
                    if("".equals(StringUtils.nullToEmpty(statusString)))
                        statusString = "NA";
                    // Only a category equal to "Income" in any letter case counts as income; every
                    // other category, including transfers when they are not excluded, adds to
                    // expense.
                    boolean incomeFlag = "Income".equalsIgnoreCase(categoryString);
                    // The totals use the parsed double of the possibly converted amount, while the
                    // maps keep adding the amount strings themselves.
                    amount = StringUtils.parseAmount(expenseString);
                    if(incomeFlag)
                        totalIncome +=amount;
                    else
                        totalExpense +=amount;

                    if("Income".equalsIgnoreCase(categoryString)) {
                        if (incomeSummaryMap.get(subcategoryString) == null) {
                            // The first amount for a key is stored as is (null becomes ""); later
                            // amounts for that key are added to the stored sum.
                            incomeSummaryMap.put(subcategoryString, StringUtils.nullToEmpty(expenseString));
                        } else {
                            incomeSummaryMap.put(subcategoryString, "" + DateUtils.addAmounts(incomeSummaryMap.get(subcategoryString), expenseString));
                        }
                        incomePropertyMap.put(propertyString, (incomePropertyMap.get(propertyString) == null) ? StringUtils.nullToEmpty(expenseString):""+DateUtils.addAmounts(incomePropertyMap.get(propertyString), expenseString));
                    } else {

                        if (summaryMap.get(categoryString) == null) {
                            summaryMap.put(categoryString, StringUtils.nullToEmpty(expenseString));
                        } else {
                            summaryMap.put(categoryString, "" + DateUtils.addAmounts(summaryMap.get(categoryString), expenseString));
                        }
                        // The same first-store, then-add pattern, written as a conditional, for
                        // the property, payment method and status maps.
                        summaryPropertyMap.put(propertyString, (summaryPropertyMap.get(propertyString) == null) ? StringUtils.nullToEmpty(expenseString):""+DateUtils.addAmounts(summaryPropertyMap.get(propertyString), expenseString));
                        paymentMethodSummaryMap.put(paymentMethodString, (paymentMethodSummaryMap.get(paymentMethodString) == null) ? StringUtils.nullToEmpty(expenseString):""+DateUtils.addAmounts(paymentMethodSummaryMap.get(paymentMethodString), expenseString));
                        statusSummaryMap.put(statusString, (statusSummaryMap.get(statusString) == null) ? StringUtils.nullToEmpty(expenseString):""+DateUtils.addAmounts(statusSummaryMap.get(statusString), expenseString));
                    }
                } while (summaryCursor.moveToNext());
            }
            // Income goes under "income", Expense under "expense", and Balance under the column
            // its sign picks.
            Map<String, Object> updateMap = new HashMap<String, Object>();
            updateMap.put("name", context.getResources().getString(R.string.income));
            updateMap.put("account", accountName);
            updateMap.put("income", DateUtils.formatAmount(totalIncome));
            totalRows.add(updateMap);
            updateMap = new HashMap<String, Object>();
            updateMap.put("name", context.getResources().getString(R.string.expense));
            updateMap.put("account", accountName);
            updateMap.put("expense", DateUtils.formatAmount(totalExpense));
            totalRows.add(updateMap);
            updateMap = new HashMap<String, Object>();
            updateMap.put("name", context.getResources().getString(R.string.balance));
            updateMap.put("account", accountName);
            double balance = (totalIncome - totalExpense);
            // With income 500 and expense 800 the balance of -300 is stored under "expense"; a
            // zero balance goes under "income".
            updateMap.put(balance<0.0?"expense":"income", DateUtils.formatAmount((totalIncome - totalExpense)));
            totalRows.add(updateMap);

            Map<String, Object> averageMap = new HashMap<String, Object>();
            averageMap.put("name", context.getResources().getString(R.string.daily) +" " + context.getResources().getString(R.string.income));
            averageMap.put("account", accountName);
            // The daily average is the total over diffDays, so an expense of 310 over 31 days
            // shows 10.
            averageMap.put("income", DateUtils.formatAmount((1.0 * (totalIncome) / (1.0*diffDays))) );
            averageRows.add(averageMap);
            averageMap = new HashMap<String, Object>();
            averageMap.put("name", context.getResources().getString(R.string.daily)+" " + context.getResources().getString(R.string.expense));
            averageMap.put("account", accountName);
            averageMap.put("expense", DateUtils.formatAmount((1.0 * (totalExpense) / (1.0*diffDays))));
            averageRows.add(averageMap);

            // Weekly and monthly averages are added only for yearly pages, where a page spans
            // enough days for them to differ from the daily figure.
            if(timeMode == 2) {

                // Weeks are rounded to the nearest whole number, kept at 1 or more, and capped at
                // 52 for a year or more. 100 days gives 52*100/365 = 14.25, and floor(14.75) = 14.
                // The monthly count below works the same way: 100 days gives 12*100/365 = 3.29, so 3.
                long weeksCount = Math.max(1, (long)Math.floor(52.0 *(double)diffDays/365.0 + 0.5));
                // Any span of 365 days or more is held at 52 weeks; 400 days would otherwise give
                // floor(57.48) = 57.
                if(diffDays >= 365)
                    weeksCount = 52;
                averageMap = new HashMap<String, Object>();
                averageMap.put("name", context.getResources().getString(R.string.weekly) + " " + context.getResources().getString(R.string.income));
                averageMap.put("account", accountName);
                averageMap.put("income", DateUtils.formatAmount((1.0 * (totalIncome) / (1.0*weeksCount))));
                averageRows.add(averageMap);
                averageMap = new HashMap<String, Object>();
                averageMap.put("name", context.getResources().getString(R.string.weekly) + " " + context.getResources().getString(R.string.expense));
                averageMap.put("account", accountName);
                averageMap.put("expense", DateUtils.formatAmount((1.0 * (totalExpense) / (1.0*weeksCount))));
                averageRows.add(averageMap);


                long monthsCount = Math.max(1, (long)Math.floor(1.0*12.0*(double)diffDays/365.0 + 0.5));
                // Held at 12 months for 365 days or more; 400 days would otherwise give
                // floor(13.65) = 13.
                if(diffDays >= 365)
                    monthsCount = 12;
                averageMap = new HashMap<String, Object>();
                averageMap.put("name", context.getResources().getString(R.string.monthly) +" " + context.getResources().getString(R.string.income));
                averageMap.put("account", accountName);
                averageMap.put("income", DateUtils.formatAmount((1.0 * (totalIncome) / (1.0*monthsCount))));
                averageRows.add(averageMap);
                averageMap = new HashMap<String, Object>();
                averageMap.put("name", context.getResources().getString(R.string.monthly)+" " + context.getResources().getString(R.string.expense));
                averageMap.put("account", accountName);
                averageMap.put("expense", DateUtils.formatAmount((1.0 * (totalExpense) / (1.0*monthsCount))));
                averageRows.add(averageMap);


            }

            // Expense maps fill the "expense" column and income maps the "income" column; the rows
            // come out in HashMap order until populateLists sorts them.
            fillRows(summaryMap, false, categoryRows);
            fillRows(incomeSummaryMap, true, incomeCategoryRows);

            fillRows(summaryPropertyMap, false, payeeRows);

            fillRows(incomePropertyMap, true, payerRows);
            fillRows(paymentMethodSummaryMap, false, paymentMethodRows);
            fillRows(statusSummaryMap, false, statusRows);
            if(summaryCursor!=null) {
                summaryCursor.close();
            }
            database.close();
        }

        /**
         * Adds one row per map entry, with the amount string passed through
         * DateUtils.formatAmount. The accountName here is the activity's static field, not the
         * local variable in computeSummary.
         */
        private void fillRows(Map<String, String> summaryMap, boolean income, List<Map<String, Object>> incomeRows) {
            for (Map.Entry<String, String> entry : summaryMap.entrySet()) {
                String elementName = entry.getKey();
                String value = entry.getValue();
                Map<String, Object> updateMap = new HashMap<String, Object>();
                updateMap.put("name", elementName);
                updateMap.put("account", accountName);
                updateMap.put((income?"income":"expense"), DateUtils.formatAmount(value));
                incomeRows.add(updateMap);
            }
        }


        /**
         * Writes a one-row header table with the title and the amount label in upper case, then a
         * table with one row per map. Each row shows the name and an amount in red when it is
         * stored as an expense or in green when it is income.
         */
        private StringBuffer appendHtmlTable(StringBuffer buffer, List<Map<String, Object>> list, String tableName) {
            String tableWidth = "50%";
            buffer.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=" + tableWidth + "><tr>");
            buffer = HtmlPageBuilder.appendCell(buffer, true, tableName.toUpperCase(), 0, "20%", "BLACK", "left");
            buffer = HtmlPageBuilder.appendCell(buffer, true, requireContext().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
            buffer.append("</tr></table>");
            buffer.append("<table cellpadding=3 cellspacing=3 style=border-collapse: collapse width=" + tableWidth + ">");
            for(int i=0; i<list.size(); i++) {
                Map<String, Object> map = list.get(i);
                // i/2*2 equals i only for even i, so rows 0, 2, 4 and so on get the tinted
                // background and odd rows are white.
                boolean isOdd = (i / 2*2 == i);
                String rowBgColor = (isOdd? "#FCF6CF":"#FFFFFF");
                buffer.append("<tr bgcolor=" + rowBgColor + " align=center>");
                String mapString = (String)map.get("expense");
                String amountColor = "#FF0000";
                // A row with no "expense" entry falls back to "income"; a negative balance is
                // stored as an expense and so prints in red.
                if(mapString == null || "".equals(mapString)) {
                    mapString = (String)map.get("income");
                    amountColor = "#088A08";
                }
                
                buffer = HtmlPageBuilder.appendCell(buffer, false, (String)map.get("name"), 0, "20%", "BLACK", "left");
                buffer = HtmlPageBuilder.appendCell(buffer, false, mapString, 0, "20%", amountColor, "right");
                buffer.append("</tr>");
            }
            buffer.append("</table><br>");
            return buffer;
        }

        /**
         * Emails the lists as last filled by populateLists, with this page's date range as the
         * period line.
         */
        private void emailReport() {
            StringBuffer htmlBuffer = new StringBuffer("<html><head><title>");
            String title = requireContext().getString(R.string.app_name);
            htmlBuffer.append(title + "</title></head>");
            htmlBuffer.append("<body style='font-family:arial'><p><b>" + requireContext().getString(R.string.account) + ": "+getAccountText().getText().toString()+"</b></p>");
            // Requires dateRanges to hold an entry at this page's position; the period shown is
            // that entry's from and to text.
            htmlBuffer.append("<p><b>" + requireContext().getString(R.string.date) + ": " + dateRanges.get(position).get("fromDate") + " - " + dateRanges.get(position).get("toDate") + "</b></p>");

            htmlBuffer = appendHtmlTable(htmlBuffer,  totalRows, requireContext().getString(R.string.total));
            htmlBuffer = appendHtmlTable(htmlBuffer, averageRows, requireContext().getString(R.string.average));
            htmlBuffer = appendHtmlTable(htmlBuffer, categoryRows, requireContext().getString(R.string.category));
            htmlBuffer = appendHtmlTable(htmlBuffer, incomeCategoryRows, requireContext().getString(R.string.income_category));
            htmlBuffer = appendHtmlTable(htmlBuffer, payeeRows, requireContext().getString(R.string.payee));
            htmlBuffer = appendHtmlTable(htmlBuffer, payerRows, requireContext().getString(R.string.payer));

            htmlBuffer = appendHtmlTable(htmlBuffer, paymentMethodRows, requireContext().getString(R.string.payment_method));
            htmlBuffer = appendHtmlTable(htmlBuffer, statusRows, requireContext().getString(R.string.status));
            htmlBuffer.append("</body></html>");
            // The timestamp pattern gives each report a file name that is unique per second and
            // sorts by time.
            String tstamp = StringUtils.formatNow("yyyy-MM-dd-HHmmss");
            String fileName = "EM-"+requireContext().getString(R.string.account_summary)+"-"+tstamp+".html";
            // The HTML is handed to StringUtils.sendEmail as the body together with the file name,
            // and the subject joins the app name and the file name.
            StringUtils.sendEmail(getContext(), requireContext().getString(R.string.app_name)+":"+fileName, requireContext().getString(R.string.report_email_msg), htmlBuffer.toString(), fileName);
        }

        /**
         * Rebuilds the same account, date and transfer filter that populateLists used, ANDs in the
         * tapped row's clause, and opens ExpenseCategoryExpandableActivities with it. Needs
         * dateRanges to hold this page's position, even though populateLists can run with an empty
         * list.
         */
        private void openActivities(String element, String whereClause) {
            String baseWhereClause = "account in (" + ExpenseUtils.toQuotedList(getAccountText().getText().toString()) + ")";
            HashMap<String, String> dateRange =  dateRanges.get(position);
            String fromDateValue = dateRange.get("fromDate");
            String toDateValue = dateRange.get("toDate");
            String dateClause = "expensed>="+ ExpenseUtils.dayStart(fromDateValue);
            baseWhereClause = baseWhereClause + " AND " + dateClause;
            dateClause = "expensed<="+ExpenseUtils.dayEnd(toDateValue);
            baseWhereClause = baseWhereClause + " AND " + dateClause;

            // The setting is read again here, so a change made after the page was built still
            // applies to the opened list.
            String excludeTransfers = ExpenseUtils.getSetting(getContext(), database,"excludeTransfer","NO");

            if("YES".equalsIgnoreCase(excludeTransfers)) {
                baseWhereClause = baseWhereClause + " and category!='Account Transfer'  and subcategory!='Account Transfer' ";
            }

            if(whereClause!=null && !"".equals(whereClause)) {
                // "NA" stands for an empty value in the summary rows
                whereClause = whereClause.replace("='NA'","=''");
                // A tap on the status row "NA" therefore queries status='' rather than a literal
                // "NA".
                baseWhereClause = baseWhereClause + " AND " + whereClause ;
            }
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this.getContext() , ExpenseCategoryExpandableActivities.class);
            // The title joins the tapped name and the page's range, as in "Food:from - to"; the
            // element still carries its doubled quotes.
            bundle.putString("title", element + ":" + fromDateValue +" - "+toDateValue);
            bundle.putString("account", getAccountText().getText().toString());
            bundle.putString("whereClause", baseWhereClause);
            // The extras are "title", "account" (the raw account text), "whereClause" and
            // "highlightId" set to 1.
            bundle.putInt("highlightId", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }



        /**
         * Handles the two items added in onCreateOptionsMenu: id 0 emails the report and id 1
         * opens ExpenseAccountListOverview for the same accounts with typeId 0 and timeMode 1. Any
         * other id returns false.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case 0:	{

                    this.emailReport();
                    return true;
                }
                case 1:	{
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(this.getContext(), ExpenseAccountListOverview.class);
                    bundle.putString("account", getAccountText().getText().toString());
                    bundle.putInt("typeId", 0);
                    bundle.putInt("timeMode", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                    return true;
                }
            }
            return false;
        }




        @Override
        public void	onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to page 1 when the fragment has no arguments.
            position = getArguments() != null ? getArguments().getInt("num") : 1;
            // Lets this page add its email and list items to the toolbar menu.
            setHasOptionsMenu(true);

        }

        @Override
        public void	onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Both items share the account summary title; only the icon and the id (0 email, 1
            // list view) tell them apart.
            menu.add(0, 0, 0, R.string.account_summary).setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
            menu.add(0, 1, 1, R.string.account_summary).setIcon(R.drawable.ic_action_view_as_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Inflates the page, makes its account TextView the shared accountText, shows the current
         * selection, then finds the eight lists and populates them. Everything after inflation
         * sits in one try block, so a failure is printed and the view comes back partly filled.
         */
        @Override
        public View	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LayoutInflater li = LayoutInflater.from(getContext());
            View dialogView = li.inflate(R.layout.summary_fragment, null);
            try {
                accountText = (TextView)dialogView.findViewById(R.id.expenseAccount);
                // A recreated page shows the stored accountName, which is how a chooser selection
                // survives notifyDataSetChanged.
                accountText.setText(accountName);
                RelativeLayout rl = (RelativeLayout) dialogView.findViewById(
                        R.id.accountLayout);
                // The comma-separated list of all configured account names, defaulting to
                // "Personal Expense"; it is the choice list for the chooser.
                final String accountNames = ExpenseUtils.getSetting(getContext(), database,"MY_ACCOUNT_NAMES","Personal Expense");

                // "All" is a marker rather than an account, so the text shows every configured
                // name instead.
                if("All".equals(getAccountName())) {
                    accountText.setText(accountNames);
                }
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] items = accountNames.split(",");
                        // The chooser writes into the shared accountText, which is the view of the
                        // most recently inflated page.
                        showAccountChooser(getContext(), items, getAccountText());
                    }
                });



            totalList = (ListView) dialogView.findViewById(R.id.totalList);
            averageList = (ListView) dialogView.findViewById(R.id.averageList);
            categoryList = (ListView) dialogView.findViewById(R.id.categoryList);
            incomeCategoryList = (ListView) dialogView.findViewById(R.id.incomeCategoryList);

            payeeList = (ListView) dialogView.findViewById(R.id.payeeList);
            payerList = (ListView) dialogView.findViewById(R.id.payerList);
            paymentMethodList = (ListView) dialogView.findViewById(R.id.paymentMethodList);
            statusList = (ListView) dialogView.findViewById(R.id.statusList);


            // Must run after the lists are found, since populateLists sets adapters on them.
            populateLists(position);
            if(dateRanges!=null && dateRanges.size()>0) {
                // Records this page's range as the shared datePeriod, so the last page inflated
                // decides its value.
                datePeriod = dateRanges.get(position).get("fromDate") + " - " + dateRanges.get(position).get("toDate");
            }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return dialogView;
        }

    }

    /**
     * Thin wrapper so pages can open the chooser through a static entry point.
     */
    static void showAccountChooser(final Context context, final String[] items, final TextView accountText) {
        showMultiChoiceDialog(context, items, accountText);
    }

    /**
     * Pre-checks the names found in the current text, lets the user toggle them, and on OK writes
     * the checked names back. It also stores the selection as accountName and resets
     * multipleAccounts before rebuilding every page.
     */
    private static void showMultiChoiceDialog(final Context context, final String[] items, final TextView accountText) {
        final boolean[] checked = new boolean[items.length];
        String selectedList = accountText.getText().toString();
        if(selectedList !=null && !"".equals(selectedList)) {
            List<String> asList = new ArrayList<String>(Arrays.asList(items));
            String[] selectedElements = selectedList.split(",");
            for(int i=0; i<selectedElements.length; i++) {
                int index = asList.indexOf(selectedElements[i]);
                // Names in the text that are not among the configured items give -1 and are
                // skipped.
                if(index<items.length && index!=-1)
                    checked[index]=true;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.please_select)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked names are joined in item order, so with items A,B,C and B and C
                        // checked the text becomes "B,C".
                        String selectedNames = "";
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                if("".equals(selectedNames))
                                    selectedNames = items[i];
                                else
                                    selectedNames = selectedNames + ","+ items[i];
                            }
                        }
                        accountText.setText(selectedNames);
                        setAccountName(selectedNames);
                        // Choosing every item, for example 3 of 3, stores "All", so recreated
                        // pages expand it back to the full list.
                        if( selectedNames!=null && selectedNames.split(",").length == items.length)
                            setAccountName("All");
                        if(selectedNames!=null && selectedNames.split(",").length>1) {
                            multipleAccounts = true;
                        } else {
                            multipleAccounts = false;
                        }
                        // Pages are rebuilt because getItemPosition returns POSITION_NONE, and the
                        // new pages read the new accountName.
                        pagerAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                    // Select-all sets the text and the account name "All". It does not update
                    // multipleAccounts, although populateLists sets multipleAccounts when the text
                    // lists several accounts.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (items.length>0) {
                            // Items are joined with commas, so the text matches the form the OK
                            // button writes for a full selection.
                            accountText.setText(StringUtils.join(items,  ","));
                            setAccountName("All");
                        }
                        pagerAdapter.notifyDataSetChanged();

                    }
                }
                ).show();
    }


    /**
     * Builds a dialog with from and to date buttons, prefilled from shared preferences, each
     * opening a date picker. On OK it makes the chosen span the only page and saves it.
     */
    private void showDateRangeDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.expense_summary_date_range_dialog, null);

        final Button fromDate = (Button)dialogView.findViewById(R.id.fromDate);
        final Button toDate = (Button)dialogView.findViewById(R.id.toDate);

        // The saved range is stored in yyyy-MM-dd form and converted to and from
        // ExpenseManager.dateFormat for display.
        final android.content.SharedPreferences expensePreferences = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        String fromDateValue = expensePreferences.getString("fromDate", null);
        String toDateValue = expensePreferences.getString("toDate", null);
        // The buttons are prefilled only when both saved dates exist and are non-empty.
        if(fromDateValue!=null && !"".equals(fromDateValue) && toDateValue!=null && !"".equals(toDateValue)) {
            fromDateValue = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, fromDateValue);
            toDateValue = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDateValue);
            fromDate.setText(fromDateValue);
            toDate.setText(toDateValue);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker starts at today unless the tapped button holds a date that parses; a
                // parse failure is printed and today is kept.
                final Calendar c = Calendar.getInstance();
                try {
                    DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
                    Date dateValue = null;
                    if(v.getId()== R.id.fromDate) {
                        if(!"".equals(fromDate.getText().toString())) {
                            dateValue = df.parse(fromDate.getText().toString());
                            c.setTime(dateValue);
                        }
                    } else {
                        if(!"".equals(toDate.getText().toString())) {
                            dateValue = df.parse(toDate.getText().toString());
                            c.setTime(dateValue);
                        }

                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker,
                                                  int selectedYear, int selectedMonth, int selectedDay) {
                                // DatePicker months start at 0, so month index 2 and day 5 become
                                // "-03-05" before conversion to the display format.
                                selectedMonth = selectedMonth + 1;
                                String month = "" + selectedMonth;
                                if(selectedMonth < 10)
                                    month = "0" + selectedMonth;
                                String day = "" + selectedDay;
                                if(selectedDay < 10)
                                    day = "0" + selectedDay;
                                // The tapped view decides which button receives the date, since
                                // one listener serves both.
                                if(v.getId() == R.id.fromDate)
                                    fromDate.setText(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, selectedYear + "-" + month + "-" +day));
                                else
                                    toDate.setText(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, selectedYear + "-" + month + "-" +day));
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        };
        fromDate.setOnClickListener(onClickListener);
        toDate.setOnClickListener(onClickListener);



        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.select_date_range).setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When either date is empty, OK writes nothing and the dialog simply closes.
                if(!"".equals(fromDate.getText().toString()) && ! "".equals(toDate.getText().toString())) {
                    HashMap<String, String> dateRange = new HashMap<String, String>();
                    // Clearing replaces every existing page with the single custom range.
                    dateRanges.clear();
                    dateRange.put("fromDate", fromDate.getText().toString());
                    dateRange.put("toDate", toDate.getText().toString());
                    if(dateRange.get("fromDate")!=null && dateRange.get("toDate")!=null)
                        dateRanges.add(dateRange);
                    // One page for the one range; setting timeMode to 4 means computeSummary adds
                    // no weekly or monthly rows.
                    pageCount = 1;
                    timeMode = 4; // custom range
                    setDatePeriod(fromDate.getText().toString()+" - "+toDate.getText().toString());
                    datePeriodLabel = getResources().getString(R.string.date) + ": " + getDatePeriod();
                    // Recreates the pages so page 0 reads the new range.
                    pagerAdapter.notifyDataSetChanged();
                    SharedPreferences.Editor editor = expensePreferences.edit();
                    String from = fromDate.getText().toString();
                    String to = toDate.getText().toString();
                    // Saved in yyyy-MM-dd so the prefill above can convert it back whatever the
                    // display format is.
                    from = DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", from);
                    to = DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", to);


                    editor.putString("fromDate", from);
                    editor.putString("toDate", to);
                    // commit writes synchronously before the handler returns.
                    editor.commit();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Serves one AccountSummaryFragment per date range, counted by the static pageCount.
     */
    public static class SummaryPagerAdapter extends FragmentPagerAdapter {

        public SummaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
            // they pick up new ranges, accounts and timeMode.
            return POSITION_NONE;
        }
        @Override
        public CharSequence getPageTitle(int position) {

            // The tab title is the page's "from - to" text, which requires dateRanges to hold an
            // entry for each counted page.
            return StringUtils.nullToEmpty(dateRanges.get(position).get("fromDate") + " - " + dateRanges.get(position).get("toDate"));
        }

        @Override
        public Fragment getItem(int position) {
            return AccountSummaryFragment.newInstance(position);
        }
    }


    /**
     * Sets a ListView's height to the total of its measured rows plus the dividers between them,
     * so every row shows at full size. Three rows of 48 px with a 1 px divider give 48 * 3 + 1 * 2
     * = 146.
     */
    public static void fitListHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();

        // Without an adapter there are no rows to measure, so the list keeps its current height.
        if (listAdapter == null) {
            // pre-condition
            return;
        }


        int totalHeight = 0;
        // Rows are measured with both dimensions unconstrained, so each reports its natural
        // height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),  View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth,  View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Dividers sit only between rows, hence the count minus one.
        params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));


        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Passes the change to the base class and rebuilds no summary state.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the theme, the database, the account and the full date range, then the pager, tabs,
     * toolbar and range spinner. The spinner listener rebuilds dateRanges and pageCount for the
     * chosen mode and refreshes the pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        ExpenseUtils.applyTheme(this);
        Resources res = appContext.getResources();
        database = new ExpenseDatabase(this);

        // A missing or empty "account" extra falls back to "Personal Expense".
        accountName = getIntent().getStringExtra("account");
        if(accountName == null || "".equals(accountName))
            accountName = "Personal Expense";

        setContentView(R.layout.fragment_pager_dropdown);

        // Filled with the full "fromDate"/"toDate" range of the data; the spinner listener
        // captures it as the bounds for splitting into weeks, months and years.
        HashMap<String, String> allDateRanges = new HashMap<String, String>();
        ExpenseAccountSummary.loadDateRange(database, allDateRanges);

        dateRanges.clear();
        // Both ends are needed; without them there are no ranges and the pager shows no pages.
        if(allDateRanges.get("fromDate")!=null && allDateRanges.get("toDate")!=null)
            dateRanges.add(allDateRanges);

        pageCount = dateRanges.size();
        if(dateRanges.size()>0) {
            datePeriod = dateRanges.get(0).get("fromDate") + " - " + dateRanges.get(0).get("toDate");
        }
        datePeriodLabel = getResources().getString(R.string.date) + ": " + datePeriod;
        pagerAdapter = new SummaryPagerAdapter(getSupportFragmentManager());


        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Read from the intent with a default of 3, the all-dates mode that matches the single
        // full range set above.
        timeMode = getIntent().getIntExtra("timeMode", 3);

        final String weeklyLabel = res.getString(R.string.weekly);
        final String monthlyLabel = res.getString(R.string.monthly);
        final String yearlyLabel = res.getString(R.string.yearly);
        final String allLabel = "All";
        final String selectRangeLabel = res.getString(R.string.select_date_range);



        // The order fixes the spinner positions the listener tests: 0 weekly, 1 monthly, 2 yearly,
        // 3 all, 4 custom range.
        String[] listItems = new String[] { weeklyLabel, monthlyLabel, yearlyLabel, allLabel, selectRangeLabel };

        ArrayList<String> dateList = new ArrayList<String>(Arrays.asList(listItems));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_actionbar_item, dateList);
        spinnerAdapter
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        NDSpinner maybeToolbarSpinner = (NDSpinner) findViewById(R.id.toolbarSpinner);
        maybeToolbarSpinner.setAdapter(spinnerAdapter);
        // Starts on "All", matching the single full-range page built above.
        maybeToolbarSpinner.setSelection(3);
        maybeToolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one branch matches a position; each branch rebuilds dateRanges, then
                // pageCount, then refreshes, in that order, so that getCount and getPageTitle
                // agree.
                if (position == 0) {
                    dateRanges.clear();
                    timeMode = 0;

                    // The full range is split into week ranges, and the page whose range holds the
                    // current week becomes the visible one.
                    ExpenseAccountSummary.addWeeklyRanges(allDateRanges, dateRanges);
                    pageCount = dateRanges.size();
                    pagerAdapter.notifyDataSetChanged();
                    String thisDate = DateUtils.getWeekRange(0);
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(ExpenseAccountSummary.indexOfDate(thisDate, dateRanges));
                    datePeriodLabel = "Weekly Period: "+getDatePeriod();
                } if (position == 1) {
                    dateRanges.clear();
                    timeMode = 1;
                    // Month ranges are built the same way, and the pager moves to the page holding
                    // the current month.
                    ExpenseAccountSummary.addMonthlyRanges(allDateRanges, dateRanges);
                    pageCount = dateRanges.size();
                    String thisDate = DateUtils.getMonthRange(0);
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(ExpenseAccountSummary.indexOfDate(thisDate, dateRanges));
                    datePeriodLabel ="Monthly Period: "+getDatePeriod();
                }  if(position == 2) {

                    dateRanges.clear();
                    timeMode = 2;
                    // Year ranges; with timeMode 2 each page also gets weekly and monthly
                    // averages.
                    ExpenseAccountSummary.addYearlyRanges(allDateRanges, dateRanges);
                    pageCount = dateRanges.size();
                    String thisDate = DateUtils.getYearRange(0);
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(ExpenseAccountSummary.indexOfDate(thisDate, dateRanges));
                    datePeriodLabel = "Yearly Period: "+getDatePeriod();
                } if(position == 3) {

                    dateRanges.clear();
                    timeMode=3;
                    // Reloads the full range from the database so rows added since onCreate are
                    // covered.
                    ExpenseAccountSummary.loadDateRange(database, allDateRanges);
                    dateRanges.clear();
                    if(allDateRanges.get("fromDate")!=null && allDateRanges.get("toDate")!=null)
                        dateRanges.add(allDateRanges);
                    pageCount = dateRanges.size();
                    pagerAdapter.notifyDataSetChanged();
                    datePeriodLabel =getResources().getString(R.string.date)+": "+getDatePeriod();
                }
                // Opens the custom range dialog, which changes the pages only when OK is pressed
                // with both dates set.
                if(position==4) {
                    ExpenseAccountSummaryNew summary = ExpenseAccountSummaryNew.this;
                    // Goes through the static helpers, passing the activity and its appContext.
                    ExpenseAccountSummaryNew.showDateRangeFor(summary, ExpenseAccountSummaryNew.contextOf(summary));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }


    static void setAccountText(TextView accountText) {
        ExpenseAccountSummaryNew.accountText = accountText;
    }

    static void setDatePeriod(String datePeriod) {
        ExpenseAccountSummaryNew.datePeriod = datePeriod;
    }

    static void setAccountName(String accountName) {
        ExpenseAccountSummaryNew.accountName = accountName;
    }

    static ViewPager getPager() {
        return pager;
    }

    static SummaryPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Returns the account view of whichever page was inflated last, as set in onCreateView.
     */
    static TextView getAccountText() {
        return accountText;
    }

    /**
     * Holds the range of whichever writer ran last: onCreate, the custom dialog or a page's
     * onCreateView.
     */
    static String getDatePeriod() {
        return datePeriod;
    }

    static String getAccountName() {
        return accountName;
    }

    /**
     * Lets the spinner listener reach the instance's date range dialog through a static call.
     */
    static void showDateRangeFor(ExpenseAccountSummaryNew summary, Context ctx) {
        summary.showDateRangeDialog(ctx);

    }

    static Context contextOf(ExpenseAccountSummaryNew summary) {
        return summary.appContext;
    }

    /**
     * On Back, returns RESULT_OK to the caller with an intent for ExpenseManager carrying the
     * original "account" extra and "tabId" (default 0), then finishes. Any other key returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            Intent intent = new Intent(appContext, ExpenseManager.class);
            Bundle bundle = new Bundle();
            // The original intent's account is sent back, not the selection made in the chooser.
            bundle.putString("account", getIntent().getStringExtra("account"));
            bundle.putInt("tabId", getIntent().getIntExtra("tabId", 0));
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow sends a Back key-down through dispatchKeyEvent, so it ends in the
        // same onKeyDown path and returns the same result.
        if(item.getItemId() == android.R.id.home) {

            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            dispatchKeyEvent(downEvent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
