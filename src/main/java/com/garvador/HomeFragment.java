/*
 * Builds the home overview screen for one account, or for all accounts when the account is "All".
 * onCreateView reads the factory arguments into fields and inflates the layout, then calls
 * setupSummaryCards, which fills the period cards, links every card and shortcut to its screen,
 * and draws the recent transaction list, the category pie and the seven-day bar chart from one
 * shared account filter clause. The incomeMode flag, set by the radio group, switches both charts
 * between income and expense data and redraws them. buildPeriodRange writes startDateText,
 * endDateText and daysInPeriod as side effects, so it must run before the title and pie code that
 * read them. Slower balances load in BalanceLoadTask off the main thread; it first shows a value
 * cached in preferences and stores the fresh values when it finishes.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.caldroid.CaldroidActivity;
import com.garvador.pro.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Home overview page showing period summaries, charts and recent transactions.
 */

public class HomeFragment extends Fragment {

    /**
     * Static, so every instance of the fragment shares one list. Each onCreateView replaces it
     * with the list from its own arguments. The "All" filter clause and the background balance
     * query both join it into a comma-separated account list.
     */
    private static ArrayList<String> accountList = new ArrayList<String>();
    /**
     * Created in onCreateView and used on the main thread by the menu, the summaries, the list and
     * both charts. BalanceLoadTask opens its own helper for its background query instead of using
     * this one.
     */
    private ExpenseDatabase dbHelper;
    /**
     * Account name from the arguments. The value "All", in any case, switches the filters to the
     * whole accountList, excludes transfers from both charts, shows currency in the chart sums and
     * passes the shared account cache to the loaders.
     */
    String account;
    String accountWhereClause = null;
    NestedScrollView scrollView;
    /**
     * Copied into the bundles of most opened screens; defaults to 0 when the arguments lack it.
     */
    int tabId = 0;
    /**
     * Short day-and-month pattern used for range labels. onCreateView picks it from the order and
     * separator found in ExpenseManager.dateFormat, and it stays "MM-dd" when none of the six
     * patterns match.
     */
    String dateFormat = "MM-dd";
    /**
     * When it is "YES" (any case), both charts drop rows whose category or subcategory is Account
     * Transfer. It is also passed to the summary and balance loaders.
     */
    String excludeTransferFlag = "NO";
    /**
     * Written by BalanceLoadTask on its background thread and read later by the up-to-date click
     * handlers, which pass it on to the activity list. It stays null until the task has run, and
     * the task runs only when one of the balance sections is enabled.
     */
    String currentBalance = null;
    /**
     * Set by the expense/income radio group. It chooses the income or the expense side in both
     * chart queries, the pie grouping column, the bar color and the filter built when a slice is
     * tapped.
     */
    boolean incomeMode = false;
    /**
     * Output of buildPeriodRange: the formatted first and last day of the chosen period, shown as
     * the pie chart title.
     */
    String startDateText = "";
    String endDateText = "";
    /**
     * Also set by buildPeriodRange. loadCategoryPie divides the period total by it to get a daily
     * average, and a value of 0 leaves the average out. It keeps its previous value when a call
     * does not set it, for example the all-time range without a start date.
     */
    long daysInPeriod = 0;

    /**
     * Loads category totals for the clause into the pie chart.
     */
    private void loadCategoryPie(final View rootView, final String baseWhere) {
        // Currency is shown in the sums only for the combined "All" view.
        boolean showCurrency = "All".equalsIgnoreCase(account);
        String whereClause = baseWhere;
        ArrayList<Map<String, Object>> listBeans = new ArrayList<Map<String, Object>>();

        // Account Transfer rows are dropped when the flag is YES, and also in every "All" view.
        // Both category and subcategory are checked, so a transfer tagged on either side is
        // removed.
        if ("YES".equalsIgnoreCase(excludeTransferFlag) || "All".equalsIgnoreCase(account)) {
            whereClause = whereClause + " and (category!='Account Transfer'  and subcategory!='Account Transfer' )";
        }

        // In income mode, rows are grouped by the Income column, otherwise by category.
        // buildSummaryRows fills listBeans and returns the grand total as a string, which becomes
        // the chart's center text.
        String chartColumn = incomeMode ? "Income" : "category";
        String sum = ChartNewSummary.buildSummaryRows(dbHelper, whereClause, listBeans, chartColumn, "expensed DESC", showCurrency);
        // The rows are merged by their "name" key and the list is then reversed. As a result, x
        // and y hold the grouped rows backwards, and the tap handler depends on that order when it
        // collects the names behind an Other slice.
        List<Map<String, Object>> dataList = ExpenseUtils.groupRows(listBeans, incomeMode, "name");
        Collections.reverse(dataList);
        String x[] = new String[dataList.size()];
        String y[] = new String[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            Map map = dataList.get(i);
            // Missing names and amounts become empty strings, and empty names are shown as NA, so
            // every slice has a label.
            String name = StringUtils.nullToEmpty((String) map.get("name"));
            String value = StringUtils.nullToEmpty((String) map.get("expenseAmount"));
            if (incomeMode) {
                // Income mode reads incomeAmount instead of expenseAmount from the same row.
                value = StringUtils.nullToEmpty((String) map.get("incomeAmount"));
            }
            // Thousands separators are stripped so values reach the chart as plain numbers; for
            // example, "1,234.50" becomes "1234.50".
            value = value.replaceAll(",", "");
            if ("".equals(name)) {
                name = "NA";
            }
            x[i] = name;
            y[i] = value;
        }

        // Theme 1 and any theme above 3 get white chart text, while themes 0, 2 and 3 keep black.
        // The bar chart uses the same rule.
        SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        int colorTheme = prefs.getInt("THEME_COLOR", 0);
        int textColor = Color.BLACK;
        if (colorTheme == 1 || colorTheme > 3) {
            textColor = Color.WHITE;
        }
        PieChart chart1 = (PieChart) rootView.findViewById(R.id.chart2);
        // Any existing entries are cleared before setup, because the pie is redrawn on every range
        // change and every income/expense switch.
        if (chart1 != null) {
            chart1.clear();
        }
        // The labels and values go to the chart helper as two comma-separated strings, together
        // with the formatted total.
        AccountLoader.setupPieChart(chart1, ChartNewSummary.joinReversed(x, ","), ChartNewSummary.joinReversed(y, ","), DateUtils.formatAmount(sum), textColor);

        String centerText = DateUtils.formatAmount(sum);
        // The center text shows the total and, when the period has at least one counted day, the
        // daily average. For example, a total of 300 over daysInPeriod 30 adds an average of 300 /
        // 30 = 10.
        if (daysInPeriod > 0) {
            centerText = DateUtils.formatAmount(sum) + "\nAvg: " + DateUtils.formatAmount(StringUtils.parseAmount(sum) / daysInPeriod);
        }
        chart1.setCenterText(centerText);
        // Captured so that a slice tap filters within the same accounts, period and transfer rule
        // that produced the chart.
        final String chartWhere = whereClause;
        chart1.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Taps on a missing entry or a zero-value slice open nothing.
                if (e == null || e.getVal() == 0.0) {
                    return;
                }
                String whereClause = chartWhere;
                // The tapped slice's label becomes the filter: category in expense mode,
                // subcategory in income mode. In income mode the NA placeholder is turned back
                // into an empty string so it matches rows that have no subcategory.
                String category = chart1.getXValue(e.getXIndex());
                whereClause += " and category='" + category + "'";
                if (incomeMode) {
                    if ("NA".equalsIgnoreCase(category)) {
                        category = "";
                    }
                    whereClause = chartWhere + " and subcategory='" + category + "'";
                }
                // A label that starts with "Other" and ends with "items)" stands for a bucket of
                // several names. It expands into a category IN list, a subcategory IN list in
                // income mode.
                if (category.startsWith("Other") && category.endsWith("items)")) {
                    // The names behind an Other slice are the first x.length - index entries of x,
                    // which holds the rows in reverse order. For example, with 8 names and the
                    // Other slice at index 5, the loop joins x[0], x[1] and x[2].
                    String otherCategories = "";
                    for (int i = 0; i < x.length - e.getXIndex(); i++) {
                        if ("".equals(otherCategories)) {
                            otherCategories = x[i];
                        } else {
                            otherCategories += "," + x[i];
                        }
                    }
                    // toQuotedList turns the comma list into the contents of the IN list. In
                    // income mode, the same names filter subcategory instead of category.
                    whereClause = chartWhere + " and category in (" + ExpenseUtils.toQuotedList(otherCategories) + ")";
                    if (incomeMode) {
                        whereClause = chartWhere + " and subcategory in (" + ExpenseUtils.toQuotedList(otherCategories) + ")";
                    }
                }
                // Opens the category drill-down with the narrowed clause, using the slice label as
                // the title and passing the account and tabId along.
                Intent intent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putString("whereClause", whereClause);
                bundle.putString("title", category);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    /**
     * Appends the date range chosen by index to the clause and sets the range labels and day count.
     */
    private String buildPeriodRange(int year, String clause) {
        // The index is the spinner position. Indices 0 to 8 each build their own range. Any other
        // index returns an empty string and leaves both labels empty, while daysInPeriod keeps its
        // old value.
        String range = "";
        startDateText = "";
        endDateText = "";
        if (year == 0) {
            Calendar cal = Calendar.getInstance();
            // Periods start on ExpenseManager.firstDayOfMonth. If today falls before that day, the
            // current period began last month. For example, with startDay 15 and today the 10th,
            // the range is from the 15th of the previous month up to, but not including, the 15th
            // of this month.
            if (cal.get(Calendar.DATE) < ExpenseManager.firstDayOfMonth) {
                cal.add(Calendar.MONTH, -1);
            }
            cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            long startDate = StringUtils.startOfDay(cal);
            // The end is the same day number one month later. Hours, minutes, seconds and
            // milliseconds are zeroed so the end falls at midnight, and the query uses < to keep
            // it exclusive.
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long endDate = cal.getTimeInMillis();
            range = clause + " and expensed>=" + startDate + " and expensed<" + endDate;
            startDateText = DateUtils.formatDate(startDate, dateFormat);
            // The end label is moved back just over a second from the exclusive end, so it shows
            // the last day inside the period rather than the first day of the next one.
            endDateText = DateUtils.formatDate(endDate - 1001, dateFormat);
            // For the current period, the day count runs only up to now, so the average covers
            // elapsed days. For example, ten and a half days after the start gives 10 after
            // integer division, and on the first day it gives 0, which drops the average.
            daysInPeriod = (StringUtils.nowMillis() - startDate) / (1000 * 3600 * 24);
        }
        // Index 1 is the period before the current one. It steps back two months when today is
        // before the start day, and one month otherwise. For example, with start day 15 and today
        // the 10th of March, it runs from 15 January up to 15 February.
        if (year == 1) {
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.DATE) < ExpenseManager.firstDayOfMonth) {
                cal.add(Calendar.MONTH, -2);
            } else {
                cal.add(Calendar.MONTH, -1);
            }
            cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            long startDate = StringUtils.startOfDay(cal);
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long endDate = cal.getTimeInMillis();
            range = clause + " and expensed>=" + startDate + " and expensed<" + endDate;
            startDateText = DateUtils.formatDate(startDate, dateFormat);
            endDateText = DateUtils.formatDate(endDate - 1001, dateFormat);
            // A finished period, so the day count spans the whole range; for example, 31 for 15
            // January to 15 February.
            daysInPeriod = (endDate - startDate) / (1000 * 3600 * 24);
        }
        if (year == 2) {
            // Year to date comes from the shared periodRange helper, and its endDate is treated as
            // exclusive like the ranges above.
            Map<String, Long> ytd = StringUtils.periodRange("ytd");
            range = clause + " and expensed>=" + ytd.get("startDate") + " and expensed<" + ytd.get("endDate");
            startDateText = DateUtils.formatDate(ytd.get("startDate"), dateFormat);
            endDateText = DateUtils.formatDate(ytd.get("endDate") - 1001, dateFormat);
            daysInPeriod = (ytd.get("endDate") - ytd.get("startDate")) / (1000 * 3600 * 24);
        }
        // Indices 3 to 6 cover the last 7, 30, 60 and 90 days. Each range runs from the start of
        // the day that many days back up to the current moment, both ends included, and uses a
        // fixed day count rather than elapsed time.
        if (year == 3) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -7);
            range = clause + " and expensed>=" + StringUtils.startOfDay(cal) + " and expensed<=" + StringUtils.nowMillis();
            startDateText = DateUtils.formatDate(StringUtils.startOfDay(cal), dateFormat);
            endDateText = DateUtils.formatDate(StringUtils.nowMillis(), dateFormat);
            daysInPeriod = 7;
        }
        if (year == 4) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -30);
            range = clause + " and expensed>=" + StringUtils.startOfDay(cal) + " and expensed<=" + StringUtils.nowMillis();
            startDateText = DateUtils.formatDate(StringUtils.startOfDay(cal), dateFormat);
            endDateText = DateUtils.formatDate(StringUtils.nowMillis(), dateFormat);
            daysInPeriod = 30;
        }
        if (year == 5) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -60);
            range = clause + " and expensed>=" + StringUtils.startOfDay(cal) + " and expensed<=" + StringUtils.nowMillis();
            startDateText = DateUtils.formatDate(StringUtils.startOfDay(cal), dateFormat);
            endDateText = DateUtils.formatDate(StringUtils.nowMillis(), dateFormat);
            daysInPeriod = 60;
        }
        if (year == 6) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -90);
            range = clause + " and expensed>=" + StringUtils.startOfDay(cal) + " and expensed<=" + StringUtils.nowMillis();
            startDateText = DateUtils.formatDate(StringUtils.startOfDay(cal), dateFormat);
            endDateText = DateUtils.formatDate(StringUtils.nowMillis(), dateFormat);
            daysInPeriod = 90;
        }
        // Index 7 is a twelve-month span. It starts on the start day of January of the previous
        // year and ends, exclusive, on the same day one year later.
        if (year == 7) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            long startDate = StringUtils.startOfDay(cal);
            cal.add(Calendar.YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long endDate = cal.getTimeInMillis();
            range = clause + " and expensed>=" + startDate + " and expensed<" + endDate;
            startDateText = DateUtils.formatDate(startDate, dateFormat);
            endDateText = DateUtils.formatDate(endDate - 1000, dateFormat);
            daysInPeriod = (endDate - startDate) / (1000 * 3600 * 24);
        }
        // Index 8 has no lower bound: it includes everything up to now, and its label starts with
        // "~". The day count runs from the earliest date reported by loadDateRange, parsed with
        // ExpenseManager.dateFormat in the US locale. It is left unchanged when that date is
        // missing.
        if (year == 8) {
            range = clause + " and expensed<=" + StringUtils.nowMillis();
            startDateText = "~";
            endDateText = DateUtils.formatDate(StringUtils.nowMillis(), dateFormat);
            HashMap<String, String> accountMap = new HashMap<String, String>();
            ExpenseAccountSummary.loadDateRange(dbHelper, accountMap);
            if (accountMap.get("fromDate") != null) {
                long startDate = DateUtils.parseDate(accountMap.get("fromDate"), ExpenseManager.dateFormat, Locale.US);
                daysInPeriod = (StringUtils.nowMillis() - startDate) / (1000 * 3600 * 24);
            }
        }
        return range;
    }

    /**
     * Factory that stores all setup data in the argument bundle, which onCreateView reads back.
     * The platform keeps the bundle when it recreates the fragment, so the data survives
     * recreation.
     */
    static HomeFragment newInstance(int tabId, String account, ArrayList<String> accountList, String excludeTransferFlag) {
        HomeFragment f = new HomeFragment();

        Bundle args = new Bundle();
        args.putInt("tabId", tabId);
        args.putString("account", account);
        args.putStringArrayList("accountList", accountList);
        args.putString("excludeTransferFlag", excludeTransferFlag);
        f.setArguments(args);

        return f;
    }

    /**
     * Initialize and populate all views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new database helper for each view creation; the menu, the summaries, the list and the
        // charts reuse it.
        dbHelper = new ExpenseDatabase(getActivity());

        Bundle args = getArguments();
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance. The accountList read here is also used for its size just below.
        account = args.getString("account");
        accountList = args.getStringArrayList("accountList");
        tabId = args.getInt("tabId", 0);
        excludeTransferFlag = args.getString("excludeTransferFlag");

        // The checks run in order, and each match overwrites the one before, so the last matching
        // pattern wins. For example, "dd/MM/yyyy" contains only "dd/MM" and yields that.
        if (ExpenseManager.dateFormat.indexOf("MM-dd") != -1) {
            dateFormat = "MM-dd";
        }
        if (ExpenseManager.dateFormat.indexOf("dd-MM") != -1) {
            dateFormat = "dd-MM";
        }
        if (ExpenseManager.dateFormat.indexOf("MM/dd") != -1) {
            dateFormat = "MM/dd";
        }
        if (ExpenseManager.dateFormat.indexOf("dd/MM") != -1) {
            dateFormat = "dd/MM";
        }
        if (ExpenseManager.dateFormat.indexOf("MM.dd") != -1) {
            dateFormat = "MM.dd";
        }
        if (ExpenseManager.dateFormat.indexOf("dd.MM") != -1) {
            dateFormat = "dd.MM";
        }

        // A simple equality filter on the account column, stored in accountWhereClause.
        final String accountViaWhere = "account" + "='" + account + "'";
        accountWhereClause = accountViaWhere;

        LayoutInflater localInflater = inflater;
        // The layout root is a NestedScrollView. Fill viewport lets shorter content stretch to the
        // full height of the scroll view.
        scrollView = (NestedScrollView) localInflater.inflate(R.layout.main_overview_fragment, container, false);
        scrollView.setFillViewport(true);

        final LinearLayout titleLayout = (LinearLayout) scrollView.findViewById(R.id.titleLayout2);
        // The second title layout is hidden whenever the argument list holds more than one
        // account.
        if (accountList.size() > 1) {
            titleLayout.setVisibility(View.GONE);
        }

        // All content is set up here, before the view is returned. setHasOptionsMenu makes the
        // host call onCreateOptionsMenu for this fragment.
        setupSummaryCards(scrollView);
        setHasOptionsMenu(true);

        return scrollView;
    }

    /**
     * Sets the app bar title and the mileage button
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The bar title comes from ExpenseManager.buildTitle for the current account.
        getActivity().setTitle(ExpenseManager.buildTitle(getActivity(), dbHelper, account));

        // The setting key is the account name plus "_AUTO_ACCOUNT"; for example, account Car reads
        // Car_AUTO_ACCOUNT. A value of "mi" or "km" marks a mileage account and shows the mileage
        // button, while any other value or null hides it.
        String autoAccountName = ExpenseUtils.getSetting(getActivity(), dbHelper, account + "_" + "AUTO_ACCOUNT", null);

        FloatingActionButton mileage = (FloatingActionButton) getActivity().findViewById(R.id.fab_mileage);
        // The button is looked up in the host activity's views, not in this fragment's layout. It
        // is tinted with the accent color before its visibility is set.
        mileage.setBackgroundTintList(ColorStateList.valueOf(ExpenseUtils.getAccentColor(getActivity())));
        if ("mi".equals(autoAccountName) || "km".equals(autoAccountName)) {
            mileage.setVisibility(View.VISIBLE);
        } else {
            mileage.setVisibility(View.GONE);
        }
    }

    /**
     * Populates period summary cards and auto account row
     */
    private void setupSummaryCards(final View rootView) {
        // The today, week, month and year-to-date cards are filled right away from loadSummaries.
        // The up-to-date and month-end cells are only linked to their screens here; their values
        // arrive later from BalanceLoadTask.
        TextView todayIncome = (TextView) rootView.findViewById(R.id.todayIncome);
        TextView todayExpense = (TextView) rootView.findViewById(R.id.todayExpense);
        TextView todayBalance = (TextView) rootView.findViewById(R.id.todayBalance);
        TextView thisWeekIncome = (TextView) rootView.findViewById(R.id.thisWeekIncome);
        TextView thisWeekExpense = (TextView) rootView.findViewById(R.id.thisWeekExpense);
        TextView thisWeekBalance = (TextView) rootView.findViewById(R.id.thisWeekBalance);
        TextView thisMonthIncome = (TextView) rootView.findViewById(R.id.thisMonthIncome);
        TextView thisMonthExpense = (TextView) rootView.findViewById(R.id.thisMonthExpense);
        TextView thisMonthBalance = (TextView) rootView.findViewById(R.id.thisMonthBalance);
        TextView ytdIncome = (TextView) rootView.findViewById(R.id.ytdIncome);
        TextView ytdExpense = (TextView) rootView.findViewById(R.id.ytdExpense);
        TextView ytdBalance = (TextView) rootView.findViewById(R.id.ytdBalance);
        final TextView upToDateIncome = (TextView) rootView.findViewById(R.id.upToDateIncome);
        final TextView upToDateExpense = (TextView) rootView.findViewById(R.id.upToDateExpense);
        final TextView upToDateBalance = (TextView) rootView.findViewById(R.id.upToDateBalance);
        final TextView monthEndIncome = (TextView) rootView.findViewById(R.id.monthEndIncome);
        final TextView monthEndExpense = (TextView) rootView.findViewById(R.id.monthEndExpense);
        final TextView monthEndBalance = (TextView) rootView.findViewById(R.id.monthEndBalance);

        Map<String, String> summaryMap = new HashMap<String, String>();
        // For "All", the shared ExpenseManager.extraParams map is passed to the loaders as
        // accountCache; for a single account, null is passed. The same value is handed to
        // BalanceLoadTask further down.
        HashMap<String, String> accountCache = !"All".equalsIgnoreCase(account) ? null : ExpenseManager.extraParams;
        // summaryMap is read with keys of the form period_kind, where period is daily, weekly,
        // monthly or yearly and kind is income, expense or balance.
        ExpenseUtils.loadSummaries(dbHelper, account, excludeTransferFlag, accountCache, summaryMap);

        todayIncome.setText(summaryMap.get("daily_income"));
        todayExpense.setText(summaryMap.get("daily_expense"));
        todayBalance.setText(summaryMap.get("daily_balance"));
        // Positive balances get the positive color and negative ones the negative color. A balance
        // of exactly zero keeps the layout's default color, and the same rule applies to the week,
        // month and year cards.
        if (StringUtils.parseAmount(summaryMap.get("daily_balance")) > 0) {
            todayBalance.setTextColor(Colors.positiveColor);
        } else if (StringUtils.parseAmount(summaryMap.get("daily_balance")) < 0) {
            todayBalance.setTextColor(Colors.negativeColor);
        }
        thisWeekIncome.setText(summaryMap.get("weekly_income"));
        thisWeekExpense.setText(summaryMap.get("weekly_expense"));
        thisWeekBalance.setText(summaryMap.get("weekly_balance"));
        if (StringUtils.parseAmount(summaryMap.get("weekly_balance")) > 0) {
            thisWeekBalance.setTextColor((Colors.positiveColor));
        } else if (StringUtils.parseAmount(summaryMap.get("weekly_balance")) < 0) {
            thisWeekBalance.setTextColor((Colors.negativeColor));
        }
        thisMonthIncome.setText(summaryMap.get("monthly_income"));
        thisMonthExpense.setText(summaryMap.get("monthly_expense"));
        thisMonthBalance.setText(summaryMap.get("monthly_balance"));
        if (StringUtils.parseAmount(summaryMap.get("monthly_balance")) > 0) {
            thisMonthBalance.setTextColor((Colors.positiveColor));
        } else if (StringUtils.parseAmount(summaryMap.get("monthly_balance")) < 0) {
            thisMonthBalance.setTextColor((Colors.negativeColor));
        }
        ytdIncome.setText(summaryMap.get("yearly_income"));
        ytdExpense.setText(summaryMap.get("yearly_expense"));
        ytdBalance.setText(summaryMap.get("yearly_balance"));
        if (StringUtils.parseAmount(summaryMap.get("yearly_balance")) > 0) {
            ytdBalance.setTextColor((Colors.positiveColor));
        } else if (StringUtils.parseAmount(summaryMap.get("yearly_balance")) < 0) {
            ytdBalance.setTextColor((Colors.negativeColor));
        }
        final TextView upToDateBalanceView = upToDateBalance;
        // Every amount cell opens ExpenseDetails with a typeId and a tabId. typeId is 0 for
        // balance, 1 for income and 2 for expense. tabId is 0 for today, 1 for this week, 2 for
        // this month, 3 for year to date, and 4 for both the up-to-date and month-end cells.
        upToDateBalanceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        ytdBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 3);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        monthEndBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisMonthBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisWeekBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        todayBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 0);
                bundle.putInt("tabId", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        // The income cells use typeId 1 with the same tab mapping as the balance cells.
        upToDateIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        monthEndIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        ytdIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 3);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisMonthIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        todayIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisWeekIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 1);
                bundle.putInt("tabId", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        // The expense cells use typeId 2 with the same tab mapping.
        upToDateExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        monthEndExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 4);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        ytdExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 3);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisMonthExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        todayExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        thisWeekExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("typeId", 2);
                bundle.putInt("tabId", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        // The shortcut links pass the account to their screens. Summary and budget pass only the
        // account, while repeating, transfer, chart, calendar and debt also pass tabId.
        final TextView summary = (TextView) rootView.findViewById(R.id.summary);
        summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseAccountSummary.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView repeating = (TextView) rootView.findViewById(R.id.repeating);
        repeating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseRepeatingList.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView budget = (TextView) rootView.findViewById(R.id.budget);
        budget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseBudgetFragmentList.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView transfer = (TextView) rootView.findViewById(R.id.transfer);
        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpenseRepeatingTransferList.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView chart = (TextView) rootView.findViewById(R.id.chart);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChartNewList.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView calendar = (TextView) rootView.findViewById(R.id.calendar);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaldroidActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView debt = (TextView) rootView.findViewById(R.id.debt);
        debt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DebtList.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        final TextView moreView = (TextView) rootView.findViewById(R.id.more);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built again on each tap. Each known menu id maps to one screen, and
                // all of them get the same tabId and account bundle. An id with no case leaves the
                // intent null, so nothing opens, but the click still counts as handled.
                PopupMenu popup = new PopupMenu(getActivity(), moreView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main_more_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent i = null;
                        Bundle bundle = new Bundle();
                        bundle.putInt("tabId", tabId);
                        bundle.putString("account", account);
                        switch (item.getItemId()) {
                            case R.id.account_group:
                                i = new Intent(getActivity(), ExpenseAccountGroup.class);
                                break;
                            case R.id.backup:
                                i = new Intent(getActivity(), ExpenseDataBackupNew.class);
                                break;
                            case R.id.hidden_account:
                                i = new Intent(getActivity(), ExpenseAccountHiddenList.class);
                                break;
                            case R.id.monthly_activities:
                                i = new Intent(getActivity(), ExpenseAccountActivitiesMonthly.class);
                                break;
                            case R.id.monthly_compare_chart:
                                i = new Intent(getActivity(), ExpenseAccountListOverviewMonthly.class);
                                break;
                            case R.id.activities:
                                i = new Intent(getActivity(), ExpenseAccountActivitiesBalance.class);
                                break;
                            case R.id.date_view:
                                i = new Intent(getActivity(), ExpenseAccountListOverview.class);
                                break;
                            case R.id.category_view:
                                i = new Intent(getActivity(), ExpenseAccountSummaryNew.class);
                                break;
                            case R.id.search_report:
                                i = new Intent(getActivity(), ExpenseCustomActivities.class);
                                break;
                            case R.id.displaySettings:
                                i = new Intent(getActivity(), DisplaySettingsNew.class);
                                break;
                        }
                        if (i != null) {
                            i.putExtras(bundle);
                            startActivityForResult(i, 0);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        TextView dateTodayView = (TextView) rootView.findViewById(R.id.date);
        // Today's label uses the full app date pattern followed by the abbreviated day of the
        // week.
        String dateTodayText = StringUtils.formatNow(ExpenseManager.dateFormat + " EEE");
        dateTodayView.setText(dateTodayText);
        TextView thisWeekDate = (TextView) rootView.findViewById(R.id.thisWeekDate);
        // The week, month and year-to-date labels format both ends of the periodRange result with
        // the short dateFormat. The month-end label instead shows "~" and the month's end date in
        // the full pattern.
        Map<String, Long> rangeMap = StringUtils.periodRange("thisWeek");
        thisWeekDate.setText(DateUtils.formatDate(rangeMap.get("startDate"), dateFormat) + " - " + DateUtils.formatDate(rangeMap.get("endDate"), dateFormat));
        TextView dateThisMonthView = (TextView) rootView.findViewById(R.id.thisMonthDate);
        Map<String, Long> monthRange = StringUtils.periodRange("thisMonth");
        String monthEndDate = " ~ " + DateUtils.formatDate(monthRange.get("endDate"), ExpenseManager.dateFormat);
        String thisMonthText = DateUtils.formatDate(monthRange.get("startDate"), dateFormat) + " - " + DateUtils.formatDate(monthRange.get("endDate"), dateFormat);
        dateThisMonthView.setText(thisMonthText);
        TextView ytdView = (TextView) rootView.findViewById(R.id.ytdDate);
        Map<String, Long> tr = StringUtils.periodRange("ytd");
        String dateYTDText = DateUtils.formatDate(tr.get("startDate"), dateFormat) + " - " + DateUtils.formatDate(tr.get("endDate"), dateFormat);
        ytdView.setText(dateYTDText);
        TextView dateUpToDateView = (TextView) rootView.findViewById(R.id.upToDateDate);
        // The up-to-date label is open-ended: "~" followed by today's date.
        String dateUpToDateText = " ~ " + DateUtils.formatDate(StringUtils.nowMillis(), ExpenseManager.dateFormat);
        dateUpToDateView.setText(dateUpToDateText);
        TextView dateMonthEndView = (TextView) rootView.findViewById(R.id.monthEndDate);
        dateMonthEndView.setText(monthEndDate);

        // The same AUTO_ACCOUNT setting that the menu reads decides whether the mileage link is
        // shown.
        String autoAccountName = ExpenseUtils.getSetting(getActivity(), dbHelper, account + "_" + "AUTO_ACCOUNT", null);

        TextView mileageView = (TextView) rootView.findViewById(R.id.mileage);
        if ("mi".equals(autoAccountName) || "km".equals(autoAccountName)) {
            mileageView.setVisibility(View.VISIBLE);
            mileageView.setText(R.string.mileage);
            // In this branch the setting is mi or km, so the tap opens the mileage activity list
            // with the account in its bundle.
            mileageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ExpenseAccountSummary.class);
                    if ("mi".equals(autoAccountName) || "km".equals(autoAccountName)) {
                        i = new Intent(getActivity(), ExpenseMileageActivities.class);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("account", account);
                    bundle.putInt("tadId", 0);
                    i.putExtras(bundle);
                    startActivityForResult(i, 0);
                }
            });
        } else {
            mileageView.setVisibility(View.GONE);
        }

        // Base clause shared by the list, both charts and the activity links. It selects one
        // quoted account, or for "All" the accountList joined with commas, which toQuotedList
        // turns into the IN list.
        String newWhere = "account in (" + ExpenseUtils.toQuotedList(account) + ") ";
        if ("All".equalsIgnoreCase(account)) {
            newWhere = "account in (" + ExpenseUtils.toQuotedList(StringUtils.join(accountList, ",")) + ") ";
        }
        final String newWhereClause = newWhere;

        // Each activity link computes its range when tapped, not when the view is built, so a
        // screen left open past midnight still uses the current day, week or month.
        final TextView todayView = (TextView) rootView.findViewById(R.id.todayActivity);
        todayView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Long> range = StringUtils.periodRange("today");
                // Ranges from periodRange use an inclusive start and an exclusive end here and in
                // the week, month, year-to-date and month-end links.
                final String whereClause2 = newWhereClause + " and expensed>=" + range.get("startDate") + " and expensed<" + range.get("endDate");
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.today));
                bundle.putInt("tabId", tabId);
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        final TextView thisWeekView = (TextView) rootView.findViewById(R.id.thisWeekActivity);
        thisWeekView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Long> rangeMap = StringUtils.periodRange("thisWeek");
                final String whereClause2 = newWhereClause + " and expensed>=" + rangeMap.get("startDate") + " and expensed<" + rangeMap.get("endDate");
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.this_week));
                bundle.putInt("tabId", tabId);
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        final TextView thisMonthView = (TextView) rootView.findViewById(R.id.thisMonthActivity);
        thisMonthView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Long> rangeMap = StringUtils.periodRange("thisMonth");
                final String whereClause2 = newWhereClause + " and expensed>=" + rangeMap.get("startDate") + " and expensed<" + rangeMap.get("endDate");
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.this_month));
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        final TextView ytdViewTemp = (TextView) rootView.findViewById(R.id.ytdActivity);
        ytdViewTemp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Long> rangeMap = StringUtils.periodRange("ytd");
                final String whereClause2 = newWhereClause + " and expensed>=" + rangeMap.get("startDate") + " and expensed<" + rangeMap.get("endDate");
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.year_to_date));
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        final TextView upToDateView = (TextView) rootView.findViewById(R.id.upToDateActivity);
        upToDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Up to date has no lower bound and includes everything up to the moment of the
                // tap. It passes currentBalance, which is still null if BalanceLoadTask has not
                // yet finished.
                final String whereClause2 = newWhereClause + " and expensed<=" + StringUtils.nowMillis();
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.up_to_date));
                bundle.putString("currentBalance", currentBalance);
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        final TextView monthEndView = (TextView) rootView.findViewById(R.id.monthEndActivity);
        monthEndView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Long> rangeMap = StringUtils.periodRange("monthEnd");
                final String whereClause2 = newWhereClause + " and expensed>=" + rangeMap.get("startDate") + " and expensed<" + rangeMap.get("endDate");
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.end_of_month));
                // Month end passes the text shown in its balance view rather than a field, so it
                // carries whatever BalanceLoadTask last wrote there, or the layout's initial text.
                bundle.putString("currentBalance", monthEndBalance.getText().toString());
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });
        // The current-balance header opens the same up-to-date list as the up-to-date link, with
        // the same clause and balance.
        final LinearLayout currentBalanceTopLayout = (LinearLayout) rootView.findViewById(R.id.currentBalanceTopLayout);
        currentBalanceTopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String whereClause2 = newWhereClause + " and expensed<=" + StringUtils.nowMillis();
                Intent i = new Intent(getActivity(), ExpenseAccountActivities.class);
                Bundle bundle = new Bundle();
                bundle.putString("account", account);
                bundle.putInt("tabId", tabId);
                bundle.putString("whereClause", whereClause2);
                bundle.putString("title", getResources().getString(R.string.up_to_date));
                bundle.putString("currentBalance", currentBalance);
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });

        final LinearLayout todayTopLayout = (LinearLayout) rootView.findViewById(R.id.todayTopLayout);
        final LinearLayout thisWeekTopLayout = (LinearLayout) rootView.findViewById(R.id.thisWeekTopLayout);
        final LinearLayout thisMonthTopLayout = (LinearLayout) rootView.findViewById(R.id.thisMonthTopLayout);
        final LinearLayout ytdTopLayout = (LinearLayout) rootView.findViewById(R.id.ytdTopLayout);
        final LinearLayout upToDateTopLayout = (LinearLayout) rootView.findViewById(R.id.upToDateTopLayout);
        final LinearLayout monthEndTopLayout = (LinearLayout) rootView.findViewById(R.id.monthEndTopLayout);

        // Section visibility comes from the MY_PORTFOLIO_TITLES preferences. Current balance,
        // today, week, month and year to date default to shown, while up to date and month end
        // default to hidden.
        SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        if (prefs.getBoolean("HOME_CURRENT_BALANCE", true)) {
            currentBalanceTopLayout.setVisibility(View.VISIBLE);
        } else {
            currentBalanceTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_TODAY", true)) {
            todayTopLayout.setVisibility(View.VISIBLE);
        } else {
            todayTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_THIS_WEEK", true)) {
            thisWeekTopLayout.setVisibility(View.VISIBLE);
        } else {
            thisWeekTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_THIS_MONTH", true)) {
            thisMonthTopLayout.setVisibility(View.VISIBLE);
        } else {
            thisMonthTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_YTD", true)) {
            ytdTopLayout.setVisibility(View.VISIBLE);
        } else {
            ytdTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_UP_TO_DATE", false)) {
            upToDateTopLayout.setVisibility(View.VISIBLE);
        } else {
            upToDateTopLayout.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("HOME_END_OF_MONTH", false)) {
            monthEndTopLayout.setVisibility(View.VISIBLE);
        } else {
            monthEndTopLayout.setVisibility(View.GONE);
        }

        final RadioButton rdExpense = (RadioButton) rootView.findViewById(R.id.rdExpense);
        final RadioButton rdIncome = (RadioButton) rootView.findViewById(R.id.rdIncome);
        final RadioGroup rdGroup = (RadioGroup) rootView.findViewById(R.id.rdGroup);
        // Switching between expense and income sets incomeMode and redraws both charts with the
        // same base clause. The transaction list is left as it is.
        rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int i) {
                if (rdIncome.getId() == i) {
                    HomeFragment.this.incomeMode = true;
                }
                if (rdExpense.getId() == i) {
                    HomeFragment.this.incomeMode = false;
                }
                setupCategoryChart(rootView, newWhereClause);
                setupWeekChart(rootView, newWhereClause);
            }
        });
        // First draw of the list and both charts, using the incomeMode value at the time of the
        // call.
        setupTransactionList(rootView, newWhereClause);
        setupCategoryChart(rootView, newWhereClause);
        setupWeekChart(rootView, newWhereClause);

        // The background balance load starts only when at least one section showing its result is
        // enabled, using the same preference defaults as above. Running on the thread-pool
        // executor keeps it from queuing behind other AsyncTasks on the default serial executor.
        if (prefs.getBoolean("HOME_UP_TO_DATE", false)
                || prefs.getBoolean("HOME_END_OF_MONTH", false)
                || prefs.getBoolean("HOME_CURRENT_BALANCE", true)) {
            new BalanceLoadTask(rootView, accountCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Populates recent transaction list
     */
    private void setupTransactionList(final View rootView, final String clause) {
        String whereClause = clause;
        final ListView listView = (ListView) rootView.findViewById(R.id.listviewMainPage);
        final SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        // When the VIEW_TRANSACTIONS preference is off (default on), the list is hidden and
        // nothing is queried.
        if (prefs.getBoolean("VIEW_TRANSACTIONS", true)) {
            listView.setVisibility(View.VISIBLE);
            List<Map<String, Object>> listBeans = new ArrayList<Map<String, Object>>();
            // Only rows dated up to now are listed, so future-dated entries are left out. They are
            // ordered newest first by date, then by modification time, with at most 20 rows taken
            // from the order string.
            whereClause += " and expensed<=" + StringUtils.nowMillis();
            ExpenseUtils.queryExpenses(dbHelper, whereClause, listBeans, "expensed DESC, modified DESC LIMIT 20", null);
            // With no rows the list is hidden, but the adapter, handlers and sizing still run; the
            // footer is not added.
            if (listBeans.size() == 0) {
                listView.setVisibility(View.GONE);
            }

            SimpleAdapter adapter = null;
            // Each row maps the seven bean keys, in order, to text1 through text7 of the home row
            // layout.
            adapter = new SimpleAdapter(getActivity(), listBeans, R.layout.expense_activity_row_home,
                    new String[]{"property", "dateWithDay", "expense", "income", "category", "paymentMethod", "status"}, new int[]{R.id.text1,
                    R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7});

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) adapter.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getActivity(), ExpenseNewTransaction.class);

                    String paymentMethod = map.get("paymentMethod");
                    // A payment method containing "/mi" or "/km" marks a mileage entry, which
                    // opens the mileage editor instead of the general transaction editor.
                    if (paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) {
                        intent = new Intent(getActivity(), ExpenseMileageNewEdit.class);
                    }
                    // rowId must be a numeric string, because Long.valueOf throws a
                    // NumberFormatException on anything else.
                    bundle.putLong("rowId", Long.valueOf(map.get("rowId")));
                    bundle.putString("date", map.get("date"));
                    bundle.putString("category", map.get("category"));
                    bundle.putString("account", map.get("account"));
                    bundle.putString("amount", map.get("amount"));
                    bundle.putString("description", map.get("description"));

                    bundle.putString("paymentMethod", map.get("paymentMethod"));
                    bundle.putString("referenceNumber", map.get("referenceNumber"));
                    bundle.putString("property", map.get("property"));
                    bundle.putString("status", map.get("status"));
                    bundle.putString("property2", map.get("property2"));
                    bundle.putString("tag", map.get("tag"));

                    bundle.putString("fromWhere", "EditActivity");
                    bundle.putInt("position", position);

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The footer holds a More link and a Settings link. More opens every row up to now,
            // not just the 20 shown here.
            final View footerView = inflater.inflate(R.layout.row_two_texts, null, false);
            final TextView more = (TextView) footerView.findViewById(R.id.text1);
            final TextView setting = (TextView) footerView.findViewById(R.id.text2);
            more.setText(R.string.more);
            setting.setText(R.string.settings);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String whereClause2 = clause + " and expensed<=" + StringUtils.nowMillis();
                    Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("account", account);
                    bundle.putInt("tabId", tabId);
                    bundle.putString("whereClause", whereClause2);
                    bundle.putString("title", getResources().getString(R.string.up_to_date));
                    bundle.putString("currentBalance", currentBalance);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }
            });
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent(getActivity(), DisplaySettingsNew.class);
                    startActivityForResult(intent, 0);
                }
            });

            // The footer is added only when the list has none and there are rows, so redrawing the
            // list does not stack a second footer.
            if (listView.getFooterViewsCount() == 0 && listBeans.size() > 0) {
                listView.addFooterView(footerView);
            }

            // Short lists get a fixed height: 100 dp for one row and 150 dp for two, converted to
            // pixels with the display density and rounded by adding 0.5. For example, density 2.0
            // makes one row 200 px. On large and extra-large screens, fewer than three rows get
            // 200 dp instead, and three or more rows keep the layout height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            float scale = getContext().getResources().getDisplayMetrics().density;
            if (listBeans.size() == 1) {
                params.height = (int) (100 * scale + 0.5f);
            }
            if (listBeans.size() == 2) {
                params.height = (int) (150 * scale + 0.5f);
            }
            if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ||
                    ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                if (listBeans.size() < 3) {
                    params.height = (int) (200 * scale + 0.5f);
                }
            }
            listView.setLayoutParams(params);
            // Below API level 21, the list is hidden whatever it holds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                listView.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Populates home category pie chart and date range spinner.
     */
    private void setupCategoryChart(final View rootView, final String clause) {
        // When HOME_CATEGORY_CHART is off (default on), the whole section is hidden and nothing is
        // queried.
        final SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        final LinearLayout categoryChartLayout = (LinearLayout) rootView.findViewById(R.id.categoryChartLayout);
        if (prefs.getBoolean("HOME_CATEGORY_CHART", true)) {
            categoryChartLayout.setVisibility(View.VISIBLE);
            final TextView categoryChartTitle = (TextView) rootView.findViewById(R.id.categoryChartTitle);
            // The spinner entries come from one comma-separated string resource, and their
            // positions are the indices buildPeriodRange handles. The resource order must
            // therefore match indices 0 to 8.
            String homepageDateRanges[] = getResources().getString(R.string.homepage_date_range).split(",");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, homepageDateRanges);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spinner = (Spinner) rootView.findViewById(R.id.dateSpinner);
            spinner.setAdapter(dataAdapter);
            // Restores the last saved range position, defaulting to 0, the current period.
            spinner.setSelection(prefs.getInt("HOMEPAGE_DATE_RANGE", 0));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // buildPeriodRange runs first because it also writes startDateText and
                    // endDateText, which the title below reads.
                    String dateRange = buildPeriodRange(spinner.getSelectedItemPosition(), clause);
                    String categoryClause = incomeMode ? dateRange + " and " + "category" + " ='Income'"
                            : dateRange + " and " + "category" + " !='Income'";
                    categoryChartTitle.setText(startDateText + " - " + endDateText);
                    loadCategoryPie(rootView, categoryClause);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("HOMEPAGE_DATE_RANGE", spinner.getSelectedItemPosition());
                    // commit writes the choice synchronously, so the next view creation restores
                    // the same range.
                    editor.commit();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }

            });

            // Initial draw for the restored position, made directly rather than through the
            // spinner callback.
            String range = buildPeriodRange(spinner.getSelectedItemPosition(), clause);
            loadCategoryPie(rootView, range);
        } else {
            categoryChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Populates 7-day bar chart with daily totals.
     */
    private void setupWeekChart(final View rootView, final String clause) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        final LinearLayout weekChartLayout = (LinearLayout) rootView.findViewById(R.id.weekChartLayout);
        // When HOME_WEEKLY_CHART is off (default on), the section is hidden and nothing is
        // queried.
        if (prefs.getBoolean("HOME_WEEKLY_CHART", true)) {
            weekChartLayout.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            // endDate is the last millisecond of today.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long endDate = cal.getTimeInMillis();
            // Seven days back from the end, setting milliseconds to 1000 makes the lenient
            // calendar roll over to the next second. That is midnight at the start of the sixth
            // day back, so the window covers seven calendar days, today included.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            cal.set(Calendar.MILLISECOND, 1000);
            long startDate = cal.getTimeInMillis();

            final TextView weekChartTitle = (TextView) rootView.findViewById(R.id.weekChartTitle);
            weekChartTitle.setText(DateUtils.formatDate(startDate, dateFormat) + " - " + DateUtils.formatDate(endDate, dateFormat));

            // Expense mode keeps every non-Income row, while income mode keeps only Income rows,
            // both within the seven-day window.
            String whereClause = clause + " and category!='Income' and expensed>=" + startDate + " and expensed<" + endDate;
            if (incomeMode) {
                whereClause = clause + " and category='Income' and expensed>=" + startDate + " and expensed<" + endDate;
            }
            boolean showCurrency = "All".equalsIgnoreCase(account);
            // Same transfer rule as the pie: excluded when the flag is YES, and in every "All"
            // view.
            if ("YES".equalsIgnoreCase(excludeTransferFlag) || "All".equalsIgnoreCase(account)) {
                whereClause = whereClause + " and (category!='Account Transfer'  and subcategory!='Account Transfer' )";
            }
            List<Map<String, Object>> listBeans = new ArrayList<Map<String, Object>>();
            // The returned total is used for the average, and each bean is read below for
            // expenseDate, amount and expenseFullDate.
            String sum = ExpenseUtils.sumExpenses(dbHelper, whereClause, listBeans, showCurrency);
            // The average always divides by seven days; for example, a total of 70 gives 10. A
            // zero average formats as "0.00" and is passed to the chart as null.
            double average = StringUtils.parseAmount(sum) / 7.0;
            String avgText = DateUtils.formatAmount(average);
            if ("0.00".equals(avgText)) {
                avgText = null;
            }
            String x[] = new String[listBeans.size()];
            String y[] = new String[listBeans.size()];
            for (int i = 0; i < listBeans.size(); i++) {
                Map map = listBeans.get(i);
                String name = StringUtils.nullToEmpty((String) map.get("expenseDate"));
                String value = StringUtils.nullToEmpty((String) map.get("amount"));
                value = value.replaceAll(",", "");
                if ("".equals(name)) {
                    name = "NA";
                }
                x[i] = name;
                y[i] = value;
            }
            // Same theme rule as the pie: white text for theme 1 and themes above 3.
            int colorTheme = prefs.getInt("THEME_COLOR", 0);
            int textColor = Color.BLACK;
            if (colorTheme == 1 || colorTheme > 3) {
                textColor = Color.WHITE;
            }
            // Bars are red for expenses and green (#008000) for income.
            int color = Color.RED;
            if (incomeMode) {
                color = Color.parseColor("#008000");
            }
            BarChart chart1 = (BarChart) rootView.findViewById(R.id.chart1);
            AccountLoader.setupBarChart(chart1, ChartNewSummary.joinReversed(x, ","), ChartNewSummary.joinReversed(y, ","), textColor, color, true, avgText);

            final String baseWhere = whereClause;
            chart1.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                    if (e == null || e.getVal() == 0.0) {
                        return;
                    }
                    // The bar index is mapped back to a bean by counting from the end of a
                    // seven-bean list, so bar 0 reads bean 6. This needs the day beans to come
                    // back as seven entries, one per day.
                    Map<String, Object> map = listBeans.get(6 - e.getXIndex());
                    String date = StringUtils.nullToEmpty((String) map.get("expenseFullDate"));
                    // The bean's yyyy-MM-dd date is converted to the app date pattern, which
                    // dayStart, dayEnd and the title then use.
                    date = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, date);
                    // That day's bounds are appended to the whole-week clause, so the opened list
                    // keeps the income or expense filter and the transfer rule.
                    String whereClause2 = baseWhere + " AND expensed>=" + ExpenseUtils.dayStart(date) + " AND expensed<=" + ExpenseUtils.dayEnd(date);
                    Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("account", account);
                    bundle.putString("whereClause", whereClause2);
                    bundle.putString("title", date);
                    bundle.putInt("tabId", tabId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }

                @Override
                public void onNothingSelected() {
                }
            });
        } else {
            weekChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the current, up-to-date and month-end balances in the background
     * and populates their views.
     */
    protected class BalanceLoadTask extends AsyncTask<Context, Integer, Map<String, String>> {

        /**
         * The account cache from setupSummaryCards: ExpenseManager.extraParams for "All",
         * otherwise null.
         */
        HashMap<String, String> accountMap = null;
        View rootView;
        /**
         * Initialised when the task is constructed, so the fragment must be attached to an
         * activity at that point.
         */
        final SharedPreferences prefs = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        BalanceLoadTask(final View rootView, final HashMap<String, String> accountMap) {
            this.accountMap = accountMap;
            this.rootView = rootView;
        }

        @Override
        protected void onPreExecute() {
            // Before the query runs, the view shows the balance saved by the previous run for this
            // account, under the key "current_balance_" plus the account name. With no saved
            // value, the view shows an empty string and keeps its color.
            String str = prefs.getString("current_balance_" + account, "");
            TextView currentBalance = (TextView) rootView.findViewById(R.id.currentBalance);
            currentBalance.setText(str);
            if (StringUtils.parseAmount(str) > 0) {
                currentBalance.setTextColor((Colors.positiveColor));
            } else if (StringUtils.parseAmount(str) < 0) {
                currentBalance.setTextColor((Colors.negativeColor));
            }
        }

        @Override
        protected Map<String, String> doInBackground(Context... params) {

            // Any exception is printed, and the map is returned as far as it was filled, so
            // onPostExecute still runs with the keys that were set.
            Map<String, String> balanceMap = new HashMap<String, String>();
            ExpenseDatabase dbHelper;
            try {
                // A separate database helper for the background thread.
                dbHelper = new ExpenseDatabase(getActivity());
                // When the up-to-date or month-end section is on, the full loader fills the
                // current and month-end values. Otherwise only the current balance is computed,
                // from all rows up to now for the account or the joined accountList, with "NO" as
                // the last argument.
                if (prefs.getBoolean("HOME_UP_TO_DATE", false) || prefs.getBoolean("HOME_END_OF_MONTH", false)) {
                    ExpenseUtils.loadBalances(dbHelper, account, excludeTransferFlag, accountMap, balanceMap);
                    // currentBalance is written here on the background thread and read later by
                    // the click handlers on the main thread.
                    currentBalance = balanceMap.get("current_balance");
                } else {
                    String whereClause = "expensed<=" + StringUtils.nowMillis();
                    whereClause = ExpenseUtils.buildWhereClause(whereClause, account, StringUtils.join(accountList, ","), "NO");
                    currentBalance = ExpenseUtils.getBalance(dbHelper, whereClause, accountMap);
                    balanceMap.put("current_balance", currentBalance);
                }
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return balanceMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // doInBackground returns a new map on every path, so result is not null here.
            if (result != null) {
                TextView currentBalanceView = (TextView) rootView.findViewById(R.id.currentBalance);
                TextView upToDateIncomeView = (TextView) rootView.findViewById(R.id.upToDateIncome);
                TextView upToDateExpenseView = (TextView) rootView.findViewById(R.id.upToDateExpense);
                TextView upToDateBalanceView = (TextView) rootView.findViewById(R.id.upToDateBalance);
                TextView monthEndIncomeView = (TextView) rootView.findViewById(R.id.monthEndIncome);
                TextView monthEndExpenseView = (TextView) rootView.findViewById(R.id.monthEndExpense);
                TextView monthEndBalanceView = (TextView) rootView.findViewById(R.id.monthEndBalance);

                currentBalanceView.setText(result.get("current_balance"));
                upToDateIncomeView.setText(result.get("current_income"));
                upToDateExpenseView.setText(result.get("current_expense"));
                // The up-to-date balance and the header both show current_balance and share its
                // coloring.
                upToDateBalanceView.setText(result.get("current_balance"));
                if (StringUtils.parseAmount(result.get("current_balance")) > 0) {
                    upToDateBalanceView.setTextColor(Colors.positiveColor);
                    currentBalanceView.setTextColor((Colors.positiveColor));
                } else if (StringUtils.parseAmount(result.get("current_balance")) < 0) {
                    upToDateBalanceView.setTextColor(Colors.negativeColor);
                    currentBalanceView.setTextColor((Colors.negativeColor));
                }
                monthEndIncomeView.setText(result.get("month_end_income"));
                monthEndExpenseView.setText(result.get("month_end_expense"));
                monthEndBalanceView.setText(result.get("month_end_balance"));
                // Same zero rule as the cards: a month-end balance of exactly zero keeps the
                // view's previous color.
                if (StringUtils.parseAmount(result.get("month_end_balance")) > 0) {
                    monthEndBalanceView.setTextColor((Colors.positiveColor));
                } else if (StringUtils.parseAmount(result.get("month_end_balance")) < 0) {
                    monthEndBalanceView.setTextColor((Colors.negativeColor));
                }

                // Stores the new values per account with a timestamp. The next run's onPreExecute
                // reads the stored current balance back to show a value right away.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("current_balance_" + account, result.get("current_balance"));
                editor.putString("month_end_balance_" + account, result.get("month_end_balance"));
                editor.putLong("current_balance_timestamp_" + account, System.currentTimeMillis());
                editor.commit();
            }
        }
    }

}
