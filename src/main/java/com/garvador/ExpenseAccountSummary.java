/*
 * Shows income and expense summaries for one or more accounts, grouped by a field the user picks,
 * with one pager page per date period. On create, loadDateRange reads the earliest and latest
 * stored expense dates into a map. The All, Weekly, Monthly and Yearly buttons, the date pickers
 * and the saved-range restore turn that map into the static dateRanges list, update rangeCount and
 * notify SummaryPagerAdapter. Each SummaryFragment then rebuilds from static state: the account
 * label, groupBy, summaryType, multiAccount and its own range index. It uses these to build SQL
 * selections, aggregate rows through loadSummaryRows, fill the totals and add a pie chart. Any
 * change to these statics must come before pagerAdapter.notifyDataSetChanged(), because the pages
 * read them only when they rebuild.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.LetterIconAdapter;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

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
 * Most state is static so the nested static adapter and fragments can reach it without an activity
 * reference. onCreate resets dateRanges, rangeCount, dateFiltered, accountName and dateLabel, but
 * summaryType and multiAccount keep their values from an earlier instance, and summaryType is used
 * to restore the navigation selection.
 */
public class ExpenseAccountSummary extends AppCompatActivity {

    private Context context = this;

    private static TextView accountView;
    private static TextView categoryView;
    private static Spinner spinner;
    /**
     * Holds a column name used for grouping and ordering, or the literal "Income". "Income" is not
     * a column: loadSummaryRows reads the category column for it and keys rows by subcategory, and
     * loadRows orders by subcategory.
     */
    private static String groupBy = "category";
    private static String accountName = "Personal Expense";
    /**
     * Page count returned by SummaryPagerAdapter.getCount. Every path that changes dateRanges sets
     * it to dateRanges.size() before notifying the adapter, because getPageTitle indexes
     * dateRanges by position.
     */
    static int rangeCount = 1;
    static ExpenseDatabase dbHelper;
    static ViewPager viewPager;
    static ActionBar actionBar;
    SummaryPagerAdapter pagerAdapter;
    /**
     * Each entry maps "fromDate" and "toDate" to strings in ExpenseManager.dateFormat, and the
     * list index is the pager position. When this list holds one entry and dateFiltered is false,
     * fragments add no date bounds to their totals or rows.
     */
    static ArrayList<HashMap<String, String>> dateRanges = new ArrayList<HashMap<String, String>>();
    /**
     * When true, amounts are converted with ExpenseManager.accountExchangeRates, per row in
     * loadSummaryRows and through the rate map passed in updateTotals.
     */
    static boolean multiAccount = false;
    /**
     * Set only by the All button when the picker row is open and both buttons hold chosen dates.
     * It forces the single range to be applied as a date filter.
     */
    static boolean dateFiltered = false;
    /**
     * Passed as the "timeMode" extra to ExpenseAccountListOverview: 0 after Weekly, 1 after All or
     * Monthly, 2 after Yearly.
     */
    static int timeMode = 1;
    /**
     * Index 0 to 12 of the selected spinner or navigation item, in the order of spinnerItems.
     * Fragments branch on it for income versus expense rows, transfer exclusion and the category
     * filter.
     */
    static int summaryType = 0;
    /**
     * Written before the range in the emailed report; the radio buttons replace it with the date,
     * weekly, monthly or yearly string.
     */
    static String dateLabel = "Date Period:";
    private Button fromDateButton;
    private Button toDateButton;
    /**
     * 0 for the from-date picker and 1 for the to-date picker. It is set from the dialog id in
     * onCreateDialog and onPrepareDialog and read in dateListener to pick the target button.
     */
    int pickerMode = 0;

    private RadioButton allRadio;
    private RadioButton weeklyRadio;
    private RadioButton monthlyRadio;
    private RadioButton yearlyRadio;
    private TabLayout tabLayout;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a full-screen translucent overlay once per installed version code. The stored code is
     * written only when the overlay layout is tapped, so closing the dialog any other way leaves
     * the old value and the overlay shows again on the next call. Example: stored 5 and installed
     * 6 shows it; after a tap, stored 6 and installed 6 does not.
     */
    public static void showOverlayOnce(final Context _context) {
        try {

            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            final int versionCode = pInfo.versionCode;

            final SharedPreferences prefs = _context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            final int savedVersion = prefs.getInt("versionCode", -1);

            // A missing key reads as -1, so a first run always shows the overlay.
            if (savedVersion == -1 || savedVersion < versionCode) {

                final Dialog overlayDialog = new Dialog(_context, android.R.style.Theme_Translucent_NoTitleBar);
                overlayDialog.setContentView(R.layout.overlay_view);
                final LinearLayout overlayLayout = (LinearLayout)overlayDialog.findViewById(R.id.overlayLayout);

                overlayLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putInt("versionCode", versionCode);
                        prefsEditor.commit();

                        overlayDialog.dismiss();

                    }});

                overlayDialog.show();
            }
        } catch (Exception e) {
            // A failed package lookup or layout error is only logged, and no overlay is shown.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        // Theme index from preferences; in this method it only chooses the segmented-group tint at
        // the end of onCreate.
        int selectedId = settings.getInt("THEME_COLOR", 0);
        ExpenseUtils.applyTheme(this);
        Resources res = this.context.getResources();

        dbHelper = new ExpenseDatabase(this);
        // A null or empty "account" extra falls back to "Personal Expense". Later, accountView
        // text (not this field) drives every query.
        accountName = getIntent().getStringExtra("account");
        if (accountName == null || "".equals(accountName)) {
            accountName = "Personal Expense";
        }

        setContentView(R.layout.expense_account_summary);

        accountView = (TextView)findViewById(R.id.expenseAccount);
        accountView.setText(accountName);

        RelativeLayout accountLayout = (RelativeLayout)findViewById(R.id.accountLayout);
        final String accountNames = ExpenseUtils.getSetting(context, dbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
        // "All" is shown as the full comma-separated account list from the setting, so
        // ExpenseUtils.toQuotedList later quotes each account instead of the word All.
        if("All".equals(accountName)) {
            accountView.setText(accountNames);
        }

        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The setting string is split on commas at each click, and the picker preselects
                // whichever of those names the label already contains.
                String[] accountNamesArr = accountNames.split(",");
                showMultiChoice(ExpenseAccountSummary.this, accountNamesArr, accountView);
            }});

        RelativeLayout categoryLayout = (RelativeLayout)findViewById(R.id.categoryLayout);
        categoryView = (TextView)findViewById(R.id.category);
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only categories that occur in the currently selected accounts are offered, using
                // the label text at click time.
                String selection = "account in (" + ExpenseUtils.toQuotedList(accountView.getText().toString()) + ")";
                List<String> categories = ExpenseUtils.getDistinctValues(dbHelper, selection, "category");
                String[] categoryNamesArr = categories.toArray(new String[categories.size()]);
                showMultiChoice(ExpenseAccountSummary.this, categoryNamesArr, categoryView);
            }});

        HashMap<String, String> dateRange = new HashMap<String, String>();
        // The map is filled from stored expenses and captured by the radio listeners, which reuse
        // it as the full span. With no stored expenses only "toDate" is set, so no range is added,
        // rangeCount becomes 0 and the pager shows no pages.
        loadDateRange(dbHelper, dateRange);
        //Remove all date ranges if any
        dateRanges.clear();
        // Cleared because dateRanges is static and may still hold ranges from an earlier instance.
        // With dateFiltered false, the single full-span range is not applied as a filter.
        dateFiltered = false;
        if(dateRange.get("fromDate") != null && dateRange.get("toDate") != null) {
            dateRanges.add(dateRange);
        }

        rangeCount = dateRanges.size();

        fromDateButton = (Button)findViewById(R.id.fromDate);
        toDateButton = (Button)findViewById(R.id.toDate);
        final LinearLayout dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
        final TextView toSym = (TextView) findViewById(R.id.toSym);

        final TextView dateRangeView = (TextView) findViewById(R.id.dateRange);
        // The label text itself records the state: while it reads the "hide" string the pickers
        // are showing. Showing them calls refreshSummary, which restores the dates saved in
        // preferences only if both buttons still hold their placeholder text.
        dateRangeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(dateRangeView.getText().toString().equals(getResources().getString(R.string.hide))) {
                    dateRangeView.setText(getResources().getString(R.string.select_date_range));
                    getFromDateButton(ExpenseAccountSummary.this).setVisibility(View.GONE);
                    getToDateButton(ExpenseAccountSummary.this).setVisibility(View.GONE);
                    toSym.setVisibility(View.GONE);
                } else {
                    dateRangeView.setText(getResources().getString(R.string.hide));
                    getFromDateButton(ExpenseAccountSummary.this).setVisibility(View.VISIBLE);
                    getToDateButton(ExpenseAccountSummary.this).setVisibility(View.VISIBLE);
                    toSym.setVisibility(View.VISIBLE);

                    refreshSummary(ExpenseAccountSummary.this);

                    // Switches the report label to the date string only in All mode, and only when
                    // the from button has some text.
                    if(getAllRadio(ExpenseAccountSummary.this).isChecked()
                            && !"".equals(getFromDateButton(ExpenseAccountSummary.this).getText().toString())) {
                        dateLabel = getResources().getString(R.string.date);
                    }
                }
            }});

        // showDialog(0) runs onCreateDialog the first time for this id and onPrepareDialog on
        // every show; the id becomes pickerMode, which routes the chosen date to this button.
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Call to onCreateDialog
                showDialog(0);
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Call to onCreateDialog
                showDialog(1);
            }
        });

        allRadio = (RadioButton)findViewById(R.id.rdAll);
        weeklyRadio = (RadioButton)findViewById(R.id.rdWeekly);
        monthlyRadio = (RadioButton)findViewById(R.id.rdMonthly);
        yearlyRadio = (RadioButton)findViewById(R.id.rdYearly);

        // Rebuilds a single range: the stored full span by default. If the picker row is open and
        // neither button shows its placeholder, it uses the chosen dates instead and sets
        // dateFiltered so fragments filter by them.
        allRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remove all date ranges if any
                dateRanges.clear();
                dateFiltered = false;

                if(dateRange.get("fromDate") != null && dateRange.get("toDate") != null) {
                    dateRanges.add(dateRange);
                }

                // Override date range from labels
                if(dateRangeView.getText().toString().equals(getResources().getString(R.string.hide))
                        && !getResources().getString(R.string.to_date).equals(getToDateButton(ExpenseAccountSummary.this).getText().toString())
                        && !getResources().getString(R.string.from_date).equals(getFromDateButton(ExpenseAccountSummary.this).getText().toString())
                        ) {
                    dateRanges.clear();
                    dateFiltered = true;
                    // put writes into the same map the Weekly, Monthly and Yearly listeners read.
                    // After an override here, their period lists start and end at the chosen dates
                    // instead of the stored span.
                    dateRange.put("fromDate", getFromDateButton(ExpenseAccountSummary.this).getText().toString());
                    dateRange.put("toDate", getToDateButton(ExpenseAccountSummary.this).getText().toString());
                    if(dateRange.get("fromDate") != null && dateRange.get("toDate") != null) {
                        dateRanges.add(dateRange);
                    }
                }

                // rangeCount is updated before notifyDataSetChanged so getCount and getPageTitle
                // agree with the new list.
                rangeCount = dateRanges.size();
                pagerAdapter.notifyDataSetChanged();
                dateLayout.setVisibility(View.VISIBLE);
                timeMode = 1;
                dateLabel = getResources().getString(R.string.date);
            }});

        // Replaces the list with consecutive seven-day periods over the stored span, limited to
        // the last five years, then opens the page whose start matches the current week.
        weeklyRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remove all date ranges
                dateRanges.clear();

                addWeeklyRanges(dateRange, dateRanges);

                rangeCount = dateRanges.size();
                pagerAdapter.notifyDataSetChanged();

                String searchByFrmDate  = DateUtils.getWeekRange(0);
                // indexOfDate compares only the text before the first space of this value with
                // each range's fromDate, and returns 0 when nothing matches.
                int index = indexOfDate(searchByFrmDate, dateRanges);

                // Posted 100 ms later on the main thread; if the tab is still missing at that
                // time, selectPageDelayed does nothing.
                selectPageDelayed(index, 100);

                // Hide date layout
                dateLayout.setVisibility(View.GONE);
                timeMode = 0;
                dateLabel = getString(R.string.weekly);
            }});

        monthlyRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Remove all date ranges
                    dateRanges.clear();

                    // Period starts come from ExpenseManager.firstDayOfMonth, and the span is
                    // limited to the last ten years.
                    addMonthlyRanges(dateRange, dateRanges);

                    rangeCount = dateRanges.size();
                    pagerAdapter.notifyDataSetChanged();

                    String searchByFrmDate  = DateUtils.getMonthRange(0);
                    int index = indexOfDate(searchByFrmDate, dateRanges);

                    selectPageDelayed(index, 100);

                    // Hide date layout
                    dateLayout.setVisibility(View.GONE);
                    timeMode = 1;
                    dateLabel = getString(R.string.monthly);
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }});

        yearlyRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remove all date ranges
                dateRanges.clear();

                // Yearly periods have no age limit, so they cover the whole stored span.
                addYearlyRanges(dateRange, dateRanges);

                rangeCount = dateRanges.size();
                pagerAdapter.notifyDataSetChanged();

                String searchByFrmDate  = DateUtils.getYearRange(0);
                int index = indexOfDate(searchByFrmDate, dateRanges);

                selectPageDelayed(index, 100);

                // Hide date layout
                dateLayout.setVisibility(View.GONE);
                timeMode = 2;
                dateLabel = getString(R.string.yearly);
            }});

        // Extra values 0 to 3 check All, Weekly, Monthly or Yearly. Any other value checks none of
        // them. setChecked does not invoke the click listeners set above.
        int tabId = getIntent().getIntExtra("tabId", 0);
        if(tabId == 0) {
            allRadio.setChecked(true);
        }

        if(tabId == 1) {
            weeklyRadio.setChecked(true);
        }

        if(tabId == 2) {
            monthlyRadio.setChecked(true);
        }

        if(tabId == 3) {
            yearlyRadio.setChecked(true);
        }

        // The order of these labels defines summaryType 0 to 12. Both if-chains below and the
        // fragment branches depend on it, so inserting or reordering an item must be mirrored
        // there.
        String[] spinnerItems = {
                res.getString(R.string.category),
                res.getString(R.string.income),
                res.getString(R.string.payee_payer),
                res.getString(R.string.payment_method),
                res.getString(R.string.status),
                res.getString(R.string.tag) + " - " + res.getString(R.string.expense),
                res.getString(R.string.subcategory),
                res.getString(R.string.category_no_transfer),
                res.getString(R.string.income_no_transfer),
                res.getString(R.string.tag) + " - " + res.getString(R.string.income),
                res.getString(R.string.payer) +  " - " + res.getString(R.string.income),
                res.getString(R.string.status) + " - " + res.getString(R.string.income),
                res.getString(R.string.payment_method) + " - " + res.getString(R.string.income),
        };
        ArrayList<String> spinnerList = new ArrayList<String>(Arrays.asList(spinnerItems));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // This spinner and the action bar list share spinnerList, and their listeners map
        // positions to groupBy in the same way. Only the action bar listener also toggles the
        // category filter row.
        spinner = (Spinner) findViewById(R.id.summarySpinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Positions pair up on one grouping column: 0 and 7 use category, 1 and 8 use
                // Income, 2 and 10 use property, 3 and 12 use payment_method, 4 and 11 use status,
                // and 5 and 9 use expense_tag. Only summaryType tells the pair apart in the
                // fragments. For example, 7 excludes account transfers and 9 restricts to income
                // rows.
                summaryType = position;
                if(getSpinner().getSelectedItemPosition() == 0) {
                    setGroupBy("category");
                } else if(getSpinner().getSelectedItemPosition() == 1) {
                    setGroupBy("Income");
                } else if(getSpinner().getSelectedItemPosition() == 2) {
                    setGroupBy("property");
                } else if(getSpinner().getSelectedItemPosition() == 3) {
                    setGroupBy("payment_method");
                } else if(getSpinner().getSelectedItemPosition() == 4) {
                    setGroupBy("status");
                } else if(getSpinner().getSelectedItemPosition() == 5) {
                    setGroupBy("expense_tag");
                } else if(getSpinner().getSelectedItemPosition() == 6) {
                    setGroupBy("subcategory");
                } else if(getSpinner().getSelectedItemPosition() == 7) {
                    setGroupBy("category");
                } else if(getSpinner().getSelectedItemPosition() == 8) {
                    setGroupBy("Income");
                } else if(getSpinner().getSelectedItemPosition() == 9) {
                    setGroupBy("expense_tag");
                } else if(getSpinner().getSelectedItemPosition() == 10) {
                    setGroupBy("property");
                } else if(getSpinner().getSelectedItemPosition() == 11) {
                    setGroupBy("status");
                } else if(getSpinner().getSelectedItemPosition() == 12) {
                    setGroupBy("payment_method");
                }

                ExpenseAccountSummary.this.pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sets the Adapter that will have all ViewPages for Summary
        pagerAdapter = new SummaryPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Initiate the Tabs for each page
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // Creates one tab per adapter page, titled by getPageTitle. The tabs are rebuilt whenever
        // the adapter is notified, which is what selectPageDelayed later indexes into.
        tabLayout.setupWithViewPager(viewPager);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtils.getThemeColor(ExpenseAccountSummary.this));
        ((AppBarLayout) findViewById(R.id.appbar)).setBackgroundColor(ExpenseUtils.getThemeColor(ExpenseAccountSummary.this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_actionbar_item, spinnerList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Setup navigation
        ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The category filter row is hidden for every item except 6, the subcategory
                // grouping, where updateTotals and loadRows read its text.
                categoryLayout.setVisibility(View.GONE);
                summaryType = itemPosition;
                if(itemPosition == 0) {                    
                    setGroupBy("category");
                } else if(itemPosition == 1) {
                    setGroupBy("Income");
                } else if(itemPosition == 2) {
                    setGroupBy("property");
                } else if(itemPosition == 3) {
                    setGroupBy("payment_method");
                } else if(itemPosition == 4) {
                    setGroupBy("status");
                } else if(itemPosition == 5) {
                    setGroupBy("expense_tag");
                } else if(itemPosition == 6) {
                    setGroupBy("subcategory");
                    categoryLayout.setVisibility(View.VISIBLE);
                } else if(itemPosition == 7) {
                    setGroupBy("category");
                } else if(itemPosition == 8) {
                    setGroupBy("Income");
                } else if(itemPosition == 9) {
                    setGroupBy("expense_tag");
                } else if(itemPosition == 10) {
                    setGroupBy("property");
                } else if(itemPosition == 11) {
                    setGroupBy("status");
                } else if(itemPosition == 12) {
                    setGroupBy("payment_method");
                }

                ExpenseAccountSummary.this.pagerAdapter.notifyDataSetChanged();

                return true;
            }
        };

        // List navigation turns the action bar title area into a drop-down of spinnerList. The
        // title is hidden so the drop-down takes its place.
        getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setListNavigationCallbacks(adapter,
                onNavigationListener);

        // Restores the previous summaryType because the static field survives across instances. On
        // a first run it is 0, the category grouping.
        getSupportActionBar().setSelectedNavigationItem(summaryType);
        actionBar = getSupportActionBar();
        dateLabel = getResources().getString(R.string.date);

        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.rdGroup);
        // Theme ids 1 and anything above 3 take the lighter tint, and 0, 2 and 3 take the darker
        // one. The fragment pie chart uses the same split to choose white or black text.
        segmented.setTintColor(selectedId == 1 || selectedId > 3 ? 0xFF1DE9B6  :  0xFF009688);
        showOverlayOnce(context);
        
    }

    /**
     * Builds pages from static state only. Each page is a SummaryFragment that knows just its
     * index, and the title is the range's from and to dates joined by " - ".
     */
    public static class SummaryPagerAdapter extends FragmentPagerAdapter {
        public SummaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Relies on rangeCount never exceeding dateRanges.size(); every update sets both
            // together.
            String frmDate = dateRanges.get(position).get("fromDate");
            String toDate = dateRanges.get(position).get("toDate");

            return StringUtils.nullToEmpty(frmDate + " - " + toDate);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager detach and reattach every page on
            // notifyDataSetChanged. That reruns each fragment's onCreateView, so the pages pick up
            // new statics such as groupBy or a changed account selection.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Only the index is passed. Account, grouping and dates are read from the activity's
            // statics when the view is built.
            return SummaryFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return rangeCount;
        }

    }

    /**
     * Returns the first index whose fromDate equals the part of searchByFrmDate before its first
     * space, or 0 when none matches. The argument must contain a space, or substring(0, -1)
     * throws. Example: a value "X Y" matches the range whose fromDate is "X".
     */
    public static int indexOfDate(String searchByFrmDate, ArrayList<HashMap<String, String>> dateRanges) {

        int index = 0;
        int spacePosition = searchByFrmDate.indexOf(" ");
        searchByFrmDate = searchByFrmDate.substring(0, spacePosition);

        for(int i=0; i<dateRanges.size(); i++) {
            HashMap<String, String> dateRange = dateRanges.get(i);
            String frmDate = dateRange.get("fromDate");

            if(searchByFrmDate != null && searchByFrmDate.equals(frmDate)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds month-long periods starting on ExpenseManager.firstDayOfMonth. The start is clamped
     * so it is no earlier than ten years ago, and ranges are added until the next period start
     * passes toDate, so at least one range is added when both dates parse. A null or unparsable
     * date is swallowed by the catch, leaving the list with whatever was added so far.
     */
    public static void addMonthlyRanges(Map<String, String> dateRange,
                                        ArrayList<HashMap<String, String>> dateRanges) {
        try {

            String frmDate = dateRange.get("fromDate");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -10);

            if(cal.getTimeInMillis() > DateUtils.parseDate(frmDate, ExpenseManager.dateFormat, Locale.US)) {
                frmDate = DateUtils.formatDate(cal.getTimeInMillis(), ExpenseManager.dateFormat);
            }

            String toDate = dateRange.get("toDate");

            SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
            Date parseFrmDt = sdf.parse(frmDate);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(parseFrmDt);
            // With a start day above 1, the loop begins one month before the start date so the
            // period containing it is included. Example: with day 15 and a start on the 10th, the
            // first period runs from the 15th of the previous month to the 14th of the start
            // month. With a start on the 20th, the first period ends before the start date.
            if(ExpenseManager.firstDayOfMonth > 1) {
                cal2.add(Calendar.MONTH, -1);
            }
            Date parseToDt = sdf.parse(toDate);

            while(true) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                cal2.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
                map1.put("fromDate", sdf.format(cal2.getTime()));
                // Adding a month and subtracting a day gives the period's last day, for example
                // the 15th to the 14th. Adding the day back leaves cal2 on the next period start,
                // which is the value tested against toDate.
                cal2.add(Calendar.MONTH, 1);
                cal2.add(Calendar.DATE, -1);
                map1.put("toDate", sdf.format(cal2.getTime()));
                dateRanges.add(map1);
                cal2.add(Calendar.DATE, 1);
                if(cal2.getTime().after(parseToDt)) {
                    break;
                }
            }
        } catch (Exception e){}
    }

    /**
     * Builds seven-day periods that start on ExpenseManager.firstDayOfWeek. The start is clamped
     * so it is no earlier than five years ago, and periods are added until the next start passes
     * toDate. Exceptions from null or unparsable dates are swallowed, as in the monthly builder.
     */
    public static void addWeeklyRanges(Map<String, String> dateRange,
                                       ArrayList<HashMap<String, String>> dateRanges) {
        try {

            String frmDate = dateRange.get("fromDate");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -5);

            if(cal.getTimeInMillis() > DateUtils.parseDate(frmDate, ExpenseManager.dateFormat, Locale.US)) {
                frmDate = DateUtils.formatDate(cal.getTimeInMillis(), ExpenseManager.dateFormat);
            }

            String toDate = dateRange.get("toDate");

            SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
            Date parseFrmDt = sdf.parse(frmDate);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(parseFrmDt);
            Date parseToDt = sdf.parse(toDate);
            while(true) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                // set(DAY_OF_WEEK) moves to that weekday within cal2's current week, as the
                // Calendar's own first-day-of-week defines it. The from date and the following six
                // days form one range, and adding one more day gives the next start.
                cal2.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
                map1.put("fromDate", sdf.format(cal2.getTime()));
                cal2.add(Calendar.DATE, 6);
                map1.put("toDate", sdf.format(cal2.getTime()));
                dateRanges.add(map1);
                cal2.add(Calendar.DATE, 1);
                if(cal2.getTime().after(parseToDt)) {
                    break;
                }
            }
        } catch (Exception e){}
    }

    /**
     * Appends year periods that start at firstMonthOfYear and firstDayOfMonth, from the last such
     * start on or before the start date until the next start passes toDate. There is no year
     * limit here, so the whole stored span is covered. Calendar months are zero-based:
     * firstMonthOfYear 3 with day 1 gives April 1 – March 31 periods.
     */
    public static void addYearlyRanges(Map<String, String> dateRange,
                                       ArrayList<HashMap<String, String>> dateRanges) {
        try {

            String frmDate = dateRange.get("fromDate");
            String toDate = dateRange.get("toDate");

            SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
            Date parseFrmDt = sdf.parse(frmDate);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(parseFrmDt);
            Date parseToDt = sdf.parse(toDate);
            // Moves to this year's period start. The check below steps back a year when that start
            // is after the start date, so the first period always contains it.
            cal2.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
            cal2.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            if(cal2.getTime().after(parseFrmDt)) {
                cal2.add(Calendar.YEAR, -1);
            }

            while(true) {
                HashMap<String, String> map1 = new HashMap<String, String>();
                cal2.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
                cal2.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
                map1.put("fromDate", sdf.format(cal2.getTime()));
                cal2.add(Calendar.YEAR, 1);
                cal2.add(Calendar.DAY_OF_YEAR, -1);
                map1.put("toDate", sdf.format(cal2.getTime()));
                dateRanges.add(map1);
                cal2.add(Calendar.DAY_OF_YEAR, 1);
                if(cal2.getTime().after(parseToDt)) {
                    break;
                }
            }
        } catch (Exception e){}
    }

    /**
     * The DatePicker month is zero-based, so month 0 and day 5 become the text year-1-5 before
     * conversion to the display format. The preference stores the yyyy-MM-dd form under "toDate"
     * or "fromDate" according to the button's id.
     */
    private void saveDate(int year, int month, int day, Button btn) {
        final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String date1 = year + "-" + (month + 1) + "-" + day;
        date1 = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, date1);
        editor.putString(btn.getId() == R.id.toDate ?
                "toDate" : "fromDate", DateUtils.convertDate(ExpenseManager.dateFormat, "yyyy-MM-dd", date1));
        editor.commit();

        // Choosing the date a button already shows returns before any range is added, so repeating
        // a pick does not add a duplicate page.
        if(!btn.getText().toString().equals(date1)) {
            btn.setText(date1);
        }  else {
            return;
        }

        // Nothing is added while either button still shows its placeholder; a range needs both
        // ends chosen.
        if(getResources().getString(R.string.to_date).equals(toDateButton.getText().toString())
                || getResources().getString(R.string.from_date).equals(fromDateButton.getText().toString())) {
            return;
        }

        // A new range is appended and earlier ones are kept, so each completed pick adds one page,
        // and the newest page is selected.
        HashMap<String, String> dateRange = new HashMap<String, String>();
        dateRange.put("fromDate", fromDateButton.getText().toString());
        dateRange.put("toDate", toDateButton.getText().toString());
        if(dateRange.get("fromDate") != null && dateRange.get("toDate") != null) {
            dateRanges.add(dateRange);
        }

        rangeCount = dateRanges.size();
        pagerAdapter.notifyDataSetChanged();

        selectPageDelayed(dateRanges.size() - 1, 100);
    }

    /**
     * Receives the picked date for whichever picker was shown last, as recorded in pickerMode.
     */
    private DatePickerDialog.OnDateSetListener dateListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view,
                                      int year, int month,
                                      int day) {

                    // Only the from/to date pickers are handled
                    if(pickerMode != 0
                            && pickerMode != 1) {
                        return;
                    }

                    // Save date
                    saveDate(year, month, day, (pickerMode == 0 ?
                            getFromDateButton(ExpenseAccountSummary.this) : getToDateButton(ExpenseAccountSummary.this)));
                }
            };

    /**
     * Called once per id by the managed-dialog mechanism, with both pickers opening on today. On
     * API 21 and above the picker's first weekday follows ExpenseManager.firstDayOfWeek. If
     * building or configuring the dialog throws, a plain picker without that setting is returned.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        pickerMode = id;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        switch (id) {
            case 0: 

                DatePickerDialog dlg;
                try {
                    dlg = new DatePickerDialog(this,
                            dateListener,
                            year, month, day);
                    if(android.os.Build.VERSION.SDK_INT >= 21) {
                        dlg.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                    }
                    return dlg;
                } catch (Exception e) {
                }

                return new DatePickerDialog(this,
                        dateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE));

            case 1: 

                DatePickerDialog dlg1;
                try {
                    dlg1 = new DatePickerDialog(this,
                            dateListener,
                            year, month, day);
                    if(android.os.Build.VERSION.SDK_INT >= 21) {
                        dlg1.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                    }
                    return dlg1;
                } catch (Exception e) {
                }

                return new DatePickerDialog(this,
                        dateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE));
        }
        return null;
    }

    /**
     * Runs on every show, including reuse of a cached dialog, so this is where pickerMode and the
     * reset to today are kept current; onCreateDialog does not run again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        pickerMode = id;

        switch (id) {
            case 0:
                ((DatePickerDialog) dialog).updateDate(year, month, day);
                break;
            case 1:
                ((DatePickerDialog) dialog).updateDate(year, month, day);
                break;
        }
    }

    /**
     * One page of the pager: totals, a grouped list for the page's date range and a pie chart
     * footer. position is the index into the static dateRanges list.
     */
    public static class SummaryFragment extends Fragment {

        int position;
        private ListView listView;

        private TextView incomeTotal;
        private TextView expenseTotal;
        private TextView balanceTotal;
        private TextView balanceLabel;

        List<Map<String, Object>> rows;

        /**
         * Builds a selection for the accounts in the label and adds the summaryType rules and date
         * bounds. It then sums income (category 'Income') and everything else as expense. Example:
         * income 2000 and expense 500 give balance 1500 and rate 500*100/2000 = 25, shown after
         * the balance as 25%.
         */
        private void updateTotals() {
            String selection = "account in (" + ExpenseUtils.toQuotedList(getAccountView().getText().toString()) + ")";

            // Summary type
            if(summaryType == 7) {
                selection += " and category!='Account Transfer' ";
                selection += " and subcategory!='Account Transfer' ";
            }

            // Summary type
            if(summaryType == 8) {
                selection += " and category!='Account Transfer' ";
                selection += " and subcategory!='Account Transfer' ";
            }

            // Summary type
            if(summaryType == 6) {
                // For subcategory grouping, totals are limited to the categories chosen in the
                // category row. An empty row applies no limit.
                String cat = getCategoryView().getText().toString();
                if(cat != null && !"".equals(cat)) {
                    cat = cat.trim();
                    selection += " and category in (" + ExpenseUtils.toQuotedList(cat) + ")";
                }
            }

            // With a single loaded range no date filter is added, so the totals cover every date.
            if(dateRanges.size() > 1 || dateFiltered) {
                // If position is out of range, the catch leaves the selection without date bounds.
                try {
                    HashMap<String, String> map1 = dateRanges.get(position);
                    String frmDate = map1.get("fromDate");
                    String toDate = map1.get("toDate");
                    selection += " AND expensed>=" + ExpenseUtils.dayStart(frmDate);
                    selection += " AND expensed<=" + ExpenseUtils.dayEnd(toDate);
                } catch(Exception e){}
            }

            HashMap<String, String> _accountRates = null;
            // Rates are passed only when more than one account is selected. Otherwise null is
            // passed and amounts are summed as stored.
            if(multiAccount) {
                _accountRates = ExpenseManager.accountExchangeRates;
            }

            String _selection = selection + " AND category='Income'";
            String incomeText = ExpenseUtils.getTotalAmount(dbHelper, _selection, _accountRates);
            incomeTotal.setText(incomeText);

            _selection = selection + " AND category!='Income'";
            String expenseText = ExpenseUtils.getTotalAmount(dbHelper, _selection, _accountRates);
            expenseTotal.setText(expenseText);

            double balance = StringUtils.parseAmount(incomeText) -
                    StringUtils.parseAmount(expenseText);

            String balanceText =  DateUtils.formatAmount(balance);
            // The percentage is only computed when income is positive, which avoids a division by
            // zero. Zero or negative income shows only the balance.
            if(StringUtils.parseAmount(incomeText) > 0) {
                double rate = (StringUtils.parseAmount(expenseText) * 100 / StringUtils.parseAmount(incomeText));
                balanceText += " (" + DateUtils.formatAmount(rate) + "%)";
                balanceLabel.setText(getString(R.string.balance) + " (-/+)");
            }

            balanceTotal.setText(balanceText);

            // A balance of exactly zero keeps the view's existing text color.
            if(balance < 0) {
                balanceTotal.setTextColor(Colors.negativeColor);
            }

            if(balance > 0) {
                balanceTotal.setTextColor(0xFF088A08);
            }
        }

        /**
         * Builds comma-joined names and amounts for AccountLoader.setupPieChart. Types 1 and 8 to
         * 12 use the income column, and the rest use expense.
         */
        private void showPieChart(ListView listView, List<Map<String, Object>> rows) {
            String[] categories = new String[rows.size()];
            String[] amounts = new String[rows.size()];
            for(int i=0; i<rows.size(); i++) {
                Map<String, Object> map = rows.get(i);

                String _name =  StringUtils.nullToEmpty((String)map.get("name"));
                String _amount =  StringUtils.nullToEmpty((String)map.get("expense"));
                if(summaryType == 1 || summaryType > 7) {
                    _amount =  StringUtils.nullToEmpty((String)map.get("income"));
                }
                // Thousands separators are removed so they are not taken as list separators when
                // the amounts are joined with commas.
                _amount = _amount.replaceAll(",", "");
                if("".equals(_name)) {
                    _name = "NA";
                }
                categories[i] =  _name;
                amounts[i] = _amount;
            }

            SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            int selectedId = settings.getInt("THEME_COLOR", 0);
            // Theme ids 0, 2 and 3 get black label text, and 1 and ids above 3 get white, matching
            // the tint split in the activity.
            int tc = selectedId != 1 && selectedId <= 3 ? Color.BLACK : Color.WHITE;

            String centerText = expenseTotal.getText().toString();
            if(summaryType == 1 || summaryType > 7) {
                centerText = incomeTotal.getText().toString();
            }

            PieChart pieChart = new PieChart(getActivity());
            AccountLoader.setupPieChart(pieChart, StringUtils.join(categories, ","),
                    StringUtils.join(amounts, ","), centerText, tc);

            // The chart is added as a footer only when there are rows and no footer exists yet.
            // onCreateView makes a new ListView each time, so each rebuild adds one chart.
            if(listView.getFooterViewsCount() == 0 && rows.size() > 0) {
                listView.addFooterView(pieChart);
            }

            pieChart.setMinimumHeight(650);
        }

        /**
         * Builds the WHERE clause for this page, and chooses an ORDER BY so that the first-seen
         * order in loadSummaryRows follows the grouping column. It then loads and sorts the rows
         * and binds them to the list with a click handler that opens the matching transactions.
         */
        private void loadRows(String groupBy, final int position) {

            dbHelper = new ExpenseDatabase(getActivity());
            rows = new ArrayList<Map<String, Object>>();

            // The default is expense rows only. The income grouping and types 9 to 12 switch to
            // income rows, and type 6 switches back to expense rows limited to the chosen
            // categories.
            String accountsList = "account in (" + ExpenseUtils.toQuotedList(getAccountView().getText().toString()) + ") and category!='Income' ";

            if("Income".equalsIgnoreCase(groupBy) || summaryType == 9 || summaryType == 10
                    || summaryType == 11 || summaryType == 12) {
                accountsList = "account in (" + ExpenseUtils.toQuotedList(getAccountView().getText().toString()) + ") and category='Income' ";
            }

            if(summaryType == 6) {
                accountsList = "account in (" + ExpenseUtils.toQuotedList(getAccountView().getText().toString()) + ") and category!='Income' ";
                String cat = getCategoryView().getText().toString();
                if(cat != null && !"".equals(cat)) {
                    cat = cat.trim();
                    accountsList += " and category in (" + ExpenseUtils.toQuotedList(cat) + ")";
                }
            }

            // The page's date bounds are applied only when there are several pages or the All-mode
            // dates were chosen. A single stored-span page lists every date.
            if(dateRanges.size() > 1 || dateFiltered) {
                try {
                    HashMap<String, String> map1 = dateRanges.get(position);
                    String frmDate = map1.get("fromDate");
                    String toDate = map1.get("toDate");
                    accountsList += " AND expensed>=" + ExpenseUtils.dayStart(frmDate);
                    accountsList += " AND expensed<=" + ExpenseUtils.dayEnd(toDate);
                } catch(Exception e){}
            }

            // Exclude account transfers
            if(summaryType == 7) {
                accountsList += " and category!='Account Transfer' ";
            }

            if(summaryType == 8) {
                accountsList += " and subcategory!='Account Transfer' ";
            }

            // The order decides the order of first appearance in loadSummaryRows. Income is
            // ordered by subcategory, the key it groups on, and subcategory grouping by category
            // so keys of one category stay together.
            String orderBy = groupBy + " COLLATE NOCASE ASC";

            if("Income".equalsIgnoreCase(groupBy)) {
                orderBy = "subcategory COLLATE NOCASE ASC";
            }

            if("subcategory".equalsIgnoreCase(groupBy)) {
                orderBy = "category COLLATE NOCASE ASC";
            }

            String _account = getAccountView().getText().toString();
            // Only ever sets multiAccount to true, when the label lists two or more accounts.
            // Clearing it happens in the account picker.
            if(!"".equals(_account) && _account.split(",").length > 1) {
                multiAccount = true;
            }

            loadSummaryRows(dbHelper, accountsList, rows, groupBy, orderBy, multiAccount);

            if(summaryType == 8 || summaryType == 1 || summaryType == 9
                    || summaryType == 10
                    || summaryType == 11
                    || summaryType == 12
                    ) {
                // Income-based types (1, 8 to 12) sort by name with the flag true and every other
                // type with false.
                rows = ExpenseUtils.sortRows(rows, true, "name");
            } else {
                rows = ExpenseUtils.sortRows(rows, false, "name");
            }

            // Binds the name, expense and income keys of each row map to text1, text2 and text3 of
            // the row layout.
            LetterIconAdapter simpleAdapter = new LetterIconAdapter(getActivity(), rows, 
                    R.layout.expense_summary_category_row, new String[] {"name", "expense", "income"},
                    new int[] {R.id.text1, R.id.text2, R.id.text3});

            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                    Map<?, ?> map = (Map<?, ?>)adapter.getItemAtPosition(pos);
                    String item = (String)map.get("name");
                    if(item != null) {
                        item = item.replace("'", "''");
                    }

                    try {
                        String selection = "account in (" + ExpenseUtils.toQuotedList(getAccountView().getText().toString()) + ")";

                        // The order of branches matters. The income grouping (types 1 and 8) is
                        // checked first, then types 9 to 12, then subcategory grouping, and
                        // finally the generic column match restricted to expense rows.
                        if("Income".equalsIgnoreCase(getGroupBy())) {
                            selection += " AND subcategory='" + item
                                    + "' AND category='Income'";
                        } else if(summaryType == 9) {
                            selection += " AND expense_tag='" + item
                                    + "' AND category='Income'";
                        }  else if(summaryType == 10) {
                            selection += " AND property='" + item
                                    + "' AND category='Income'";
                        } else if(summaryType == 11) {
                            selection += " AND status='" + item
                                    + "' AND category='Income'";
                        } else if(summaryType == 12) {
                            selection += " AND payment_method='" + item
                                    + "' AND category='Income'";
                        }  else if("subcategory".equalsIgnoreCase(getGroupBy())) {
                            // Subcategory rows are named category:subcategory. "Food:Lunch" adds
                            // both conditions, and "Food:" splits to just "Food", so only the
                            // category condition is added.
                            String[] categorySubcategory = item.split(":");
                            if(categorySubcategory.length > 0) {
                                selection += " AND category='" + categorySubcategory[0] + "'";
                            }
                            if(categorySubcategory.length > 1 && !"".equals(categorySubcategory[1].trim())) {
                                selection += " AND subcategory='" + categorySubcategory[1]  + "'";
                            }
                        } else {
                            selection += " AND " + getGroupBy() + "='" + item
                                    + "' AND category!='Income' ";
                        }

                        // Unlike loadRows, the page's range is always applied here, even for a
                        // single full-span page.
                        HashMap<String, String> map1 = dateRanges.get(position);
                        String frmDate = map1.get("fromDate");
                        String toDate = map1.get("toDate");
                        selection += " AND expensed>=" + ExpenseUtils.dayStart(frmDate);
                        selection += " AND expensed<=" + ExpenseUtils.dayEnd(toDate);

                        Bundle bundle = new Bundle();

                        Intent intent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);

                        // The target screen gets a title of the form name:from - to, the account
                        // list and the finished WHERE clause.
                        bundle.putString("title", item + ":" + frmDate + " - " + toDate);
                        bundle.putString("account", getAccountView().getText().toString());
                        bundle.putString("whereClause", selection);
                        bundle.putInt("highlightId", 1);

                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }});

            dbHelper.close();

            registerForContextMenu(listView);
        }

        /**
         * The page index is stored in the arguments so it is available again when the fragment is
         * recreated, and onCreate reads it back.
         */
        static SummaryFragment newInstance(int num) {
            SummaryFragment f = new SummaryFragment();

            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            return f;
        }

        private void emailReport() {
            // The range comes from the pager's current page, not this fragment's position.
            String dateRange = dateRanges.get(viewPager.getCurrentItem()).get("fromDate") + " - " + dateRanges.get(viewPager.getCurrentItem()).get("toDate");
            StringBuffer reportBuffer = new StringBuffer("<html><head><title>")
                    .append(requireContext().getString(R.string.app_name) + "</title></head>")
                    .append("<body style='font-family:arial'><p><b>" + requireContext().getString(R.string.account) + ": " + getAccountView().getText().toString() + "</b></p>")
                    .append("<p><b>" + dateLabel + ": " + dateRange + "</b></p>")
                    .append("<p><b>Income: " + incomeTotal.getText().toString() + "</b></p>")
                    .append("<p><b>Expense: " + expenseTotal.getText().toString() + "</b></p>")
                    .append("<p><b>Balance: " + balanceTotal.getText().toString() + "</b></p>")
                    .append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse")
                    .append(" width=50%><tr>");

            // Builds a header table with the grouping name and an amount column, and then a second
            // table with one row per summary row.
            reportBuffer = HtmlPageBuilder.appendCell(reportBuffer, true,
                    getGroupBy().toUpperCase(), 0, "20%", "BLACK", "left");
            reportBuffer = HtmlPageBuilder.appendCell(reportBuffer, true,
                    requireContext().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");

            reportBuffer.append("</tr></table>");
            reportBuffer.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse")
                    .append(" width=50%>");

            for(int i=0; i<rows.size(); i++) {
                Map<String, Object> map = rows.get(i);
                // Even indexes get the #FCF6CF background and odd ones white. For example, i = 3
                // gives 3/2*2 = 2, which differs from 3, so that row is white.
                reportBuffer.append("<tr bgcolor=" + (i / 2 * 2 != i ? "#FFFFFF" : "#FCF6CF") + " align=center>");

                String amount = (String)map.get("expense");
                String category = (String)map.get("name");
                // Income rows have an empty expense value, so the income amount is used instead.
                if(amount == null || "".equals(amount)) {
                    amount = (String)map.get("income");
                }

                reportBuffer = HtmlPageBuilder.appendCell(reportBuffer,
                        false, category, 0, "20%", "BLACK", "left");
                reportBuffer = HtmlPageBuilder.appendCell(reportBuffer, 
                        false, amount, 0, "20%", "BLACK", "right");

                reportBuffer.append("</tr>");
            }

            reportBuffer.append("</table></body></html>");

            String fileNameFormat = "yyyy-MM-dd-HHmmss";
            String tstamp = StringUtils.formatNow(fileNameFormat);

            // The file name is "EM-", the account summary string, a yyyy-MM-dd-HHmmss timestamp
            // and ".html". The same name is used in the mail subject.
            String fileName = "EM-" + requireContext().getString(R.string.account_summary) + "-" + tstamp + ".html";
            StringUtils.sendEmail(getActivity(),
                    requireContext().getString(R.string.app_name) + ":" + fileName,
                    requireContext().getString(R.string.report_email_msg),
                    reportBuffer.toString(),
                    fileName);
        }

        /**
         * Handles ids 0 to 2 added in onCreateOptionsMenu: email the report, open the list
         * overview with typeId 0 and the current timeMode, or open the other summary screen. Home
         * is turned into a back key press, which the activity's onKeyDown handles.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Handle item selection
            switch (item.getItemId()) {
                case 0:
                    emailReport();
                    return true;
                case 1:
                    Bundle bundle = new Bundle(); 

                    Intent i = new Intent(getActivity(),
                            ExpenseAccountListOverview.class);
                    bundle.putString("account", getAccountView().getText().toString());
                    bundle.putInt("typeId", 0);
                    bundle.putInt("timeMode", timeMode);

                    i.putExtras(bundle);

                    startActivityForResult(i, 0);
                    return true;
                case 2:
                    Bundle bundle1 = new Bundle(); 

                    Intent i2 = new Intent(getActivity(), ExpenseAccountSummaryNew.class);
                    bundle1.putString("account", getAccountView().getText().toString());

                    i2.putExtras(bundle1);

                    startActivityForResult(i2, 0);
                    return true;
                case android.R.id.home:
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    return true;
            }

            return false;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Context-menu selections are offered to every attached fragment in turn, so only the
            // visible page acts on them. The others fall through to the default handling.
            if (getUserVisibleHint()) {
                if(item.getItemId() == 1) {
                    // Types 7 and 8 are sent as 0 and 1, the plain expense and income types,
                    // because transfer exclusion is a choice of this screen only.
                    int _summaryType = summaryType;
                    if(summaryType == 7) {
                        _summaryType = 0;
                    }

                    if(summaryType == 8) {
                        _summaryType = 1;
                    }

                    Bundle bundle = new Bundle(); 

                    // Open the time summary for the selected item
                    Intent intent = new Intent(getActivity(), ExpenseAccountListOverview.class);
                    bundle.putString("name", item.getTitle().toString());
                    bundle.putString("account", getAccountView().getText().toString());
                    bundle.putInt("typeId", _summaryType);
                    bundle.putInt("timeMode", timeMode);

                    intent.putExtras(bundle);

                    startActivity(intent);
                }
                if(item.getItemId() == 2) {
                    // Item 2's title is "name: subcategory-label", so the text before the first
                    // colon is the category. Selecting navigation item 6 then runs the navigation
                    // listener, which switches to subcategory grouping, shows the category row and
                    // rebuilds the pages.
                    String title = item.getTitle().toString();
                    title = title.substring(0, title.indexOf(":"));
                    getCategoryView().setText(title);
                    actionBar.setSelectedNavigationItem(6);
                }

                return true;
            }
            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page index falls back to 1.
            position = getArguments() != null ? getArguments().getInt("num") : 1;
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // info.position indexes rows directly, so long-presses map to the summary row at that
            // list position.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Map<?, ?> map = rows.get(info.position);
            String name = (String)map.get("name");  
            menu.setHeaderTitle(getActivity().getResources().getString(R.string.weekly)
                    + "/" + getActivity().getResources().getString(R.string.monthly)
                    + "/" + getActivity().getResources().getString(R.string.yearly));
            // Item 1 is always offered with the row name as its title. Item 2, which drills into
            // subcategories, is only offered while grouping by category (summaryType 0).
            menu.add(0, 1, 0, name);
            if(summaryType == 0) {
                menu.add(0, 2, 0, name + ": " + getString(R.string.subcategory));
            }            
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            // Ids 0, 1 and 2 must match the switch in onOptionsItemSelected.
            menu.add(0, 0, 0, R.string.email_report).setIcon(R.drawable.ic_action_new_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 1, 1, R.string.account_summary).setIcon(R.drawable.ic_action_view_as_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 2, 2, R.string.account_summary).setIcon(R.drawable.ic_action_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.listview_summary, null);
            listView = (ListView) v.findViewById(R.id.listview);
            // Rows are loaded before the total views are looked up. updateTotals needs those
            // views, and showPieChart reads their text for the chart center, so it must run after
            // updateTotals.
            loadRows(getGroupBy(), position);

            expenseTotal = (TextView)v.findViewById(R.id.expenseTotal);
            incomeTotal = (TextView)v.findViewById(R.id.incomeTotal);
            balanceTotal = (TextView)v.findViewById(R.id.balanceTotal);
            balanceLabel = (TextView)v.findViewById(R.id.balanceLabel);
            updateTotals();

            showPieChart(listView, rows);

            return v;
        }

    }

    /**
     * The Handler is created on the calling thread, the UI thread for every caller here, and the
     * selection runs after the delay. TabLayout.getTabAt returns null for an index outside the
     * tabs, so a page of -1 from an empty list does nothing.
     */
    public void selectPageDelayed(final int page, final int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                TabLayout.Tab tab = getTabLayout(ExpenseAccountSummary.this).getTabAt(page);
                if(tab != null) {
                    tab.select();
                }
            }
        }, delay);
    }

    static void refreshSummary(ExpenseAccountSummary account) {
        account.restoreSavedRange();
    }

    /**
     * Used when the picker row is opened. It acts only while both buttons still show their
     * placeholder text, and reads the yyyy-MM-dd dates saved by saveDate, converting them to the
     * display format. If either saved date is missing, nothing changes. Otherwise the range is
     * appended and its page selected.
     */
    private void restoreSavedRange() {
        if(!fromDateButton.getText().equals(getResources().getString(R.string.from_date))) {
            return;
        }

        if(!toDateButton.getText().equals(getResources().getString(R.string.to_date))) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        String frmDate = prefs.getString("fromDate", null);
        String toDate = prefs.getString("toDate", null);

        frmDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, frmDate);
        toDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDate);
        if (frmDate == null || "".equals(frmDate)) {
            return;
        }

        if (toDate == null || "".equals(toDate)) {
            return;
        }

        fromDateButton.setText(frmDate);
        toDateButton.setText(toDate);

        HashMap<String, String> dateRange = new HashMap<String, String>();
        dateRange.put("fromDate", fromDateButton.getText().toString());
        dateRange.put("toDate", toDateButton.getText().toString());
        if(dateRange.get("fromDate") != null && dateRange.get("toDate") != null) {
            dateRanges.add(dateRange);
        }

        rangeCount = dateRanges.size();
        pagerAdapter.notifyDataSetChanged();

        selectPageDelayed(dateRanges.size() - 1, 100);
    }

    /**
     * Preselects the labels already named in the text view, then writes the checked labels back as
     * a comma list in label order. Example: labels A, B, C with text "A,C" check indexes 0 and 2.
     */
    private void showCategoryPicker(final String[] labels, final TextView labelTxt) {
        final boolean[] catSelection = new boolean[labels.length];

        String categories = labelTxt.getText().toString();

        if(categories != null && !"".equals(categories)) {
            List<String> categoriesList = new ArrayList<String>(Arrays.asList(labels));
            String[] categorySelectionArray = categories.split(",");

            for(int i=0; i<categorySelectionArray.length; i++) {
                int index = categoriesList.indexOf(categorySelectionArray[i]);
                if(index < catSelection.length && index != -1) {
                    catSelection[index] = true;
                }
            }
        }

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.please_select)
                .setMultiChoiceItems(labels, catSelection, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        catSelection[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        String selectedItems = "";
                        for(int i=0; i<catSelection.length; i++) {
                            if(catSelection[i]) {
                                if("".equals(selectedItems)) {
                                    selectedItems = labels[i];
                                } else {
                                    selectedItems += "," + labels[i];
                                }
                            }
                        }

                        labelTxt.setText(selectedItems);
                        // For the account label, choosing every account stores "All" as the
                        // account name, and more than one choice turns on multiAccount. Example:
                        // picking all of A, B and C gives the text "A,B,C", the name "All" and
                        // multiAccount true.
                        if(labelTxt == accountView) {
                            // Set current account name
                            setAccountName(selectedItems);

                            // Check to see if all accounts have been selected
                            if(selectedItems != null && selectedItems.split(",").length == labels.length) {
                                setAccountName("All");
                            }

                            if(selectedItems != null && selectedItems.split(",").length > 1) {
                                multiAccount = true;
                            } else {
                                multiAccount = false;
                            }
                        }

                        // Every page is rebuilt from the new label text, even if the selection did
                        // not change.
                        pagerAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                    // Select all writes every label into the text view and rebuilds the pages
                    // without going through the OK branch above.
                    public void onClick(DialogInterface dialog, int which) {
                        if(labels.length > 0) {
                            labelTxt.setText(StringUtils.join(labels, ","));
                        }

                        pagerAdapter.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * A static entry point so the click listeners can open the picker on a given activity
     * instance.
     */
    static void showMultiChoice(ExpenseAccountSummary summary, String[] labels, TextView label) {
        summary.showCategoryPicker(labels, label);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with the account and tabId extras this screen was started with,
        // and then finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent(context,
                    ExpenseManager.class);

            Bundle bundle = new Bundle();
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

        switch (item.getItemId()) {
            case android.R.id.home:

                // Home is handled as a back key press, so it takes the same result-and-finish path
                // as onKeyDown.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the first non-zero expensed date as "fromDate". "toDate" becomes today, unless the last
     * stored date is later than today, in which case that later date is used. With no stored
     * expenses only "toDate" is set, to today. Exceptions are logged and leave the map as filled
     * so far.
     */
    public static void loadDateRange(ExpenseDatabase dbHelper, Map<String, String> dateRange) {

        try {
            String frmDate = "";
            if(!dbHelper.isOpen()) {
                dbHelper.open();
            }
            Cursor cur = dbHelper.queryExpenses(null,
                    "expensed ASC");
            int i = 0;
            if(cur != null && cur.moveToFirst()) {
                int col = cur.getColumnIndex("expensed");

                do {
                    long expensedAt = cur.getLong(col);
                    // Zero timestamps are skipped and do not trigger the jump, so leading zero
                    // rows are read one by one.
                    if(expensedAt != 0) {
                        frmDate = DateUtils.formatDate(expensedAt, ExpenseManager.dateFormat);
                        if(i == 0) {
                            dateRange.put("fromDate", frmDate);
                        }
                        i++;

                        // Jump ahead so only the last rows are read
                        if(cur.getPosition() < cur.getCount() - 2) {
                            cur.moveToPosition(cur.getCount() - 2);
                        }
                    }
                } while (cur.moveToNext());
            }

            SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
            Date parseFromDt;

            if(frmDate != null && !"".equals(frmDate)) {
                parseFromDt = sdf.parse(frmDate);
            } else {
                parseFromDt = new Date();
            }
            // If the last date is in the future, new Date() is not after it and that date is kept
            // as the end.
            dateRange.put("toDate", new Date().after(parseFromDt) ? sdf.format(new Date()) : frmDate);
            if(cur != null) {
                cur.close();
            }
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums amounts per grouping key into expense and income maps, in one pass over rows ordered by
     * orderBy. mapKeys keeps each key once, in first-seen order, which becomes the output order.
     * Example: grouping by category with rows Food 10, Food 5 and Rent 100 gives rows Food 15 and
     * Rent 100. Each output row has name, account, expense and income, with empty strings where a
     * key had no amounts of that kind.
     */
    public static void loadSummaryRows(ExpenseDatabase dbHelper, String selection,
                                       List<Map<String, Object>> rows, String groupBy,
                                       String orderBy, boolean multiAccount) {
        dbHelper.open();
        Cursor cur = dbHelper.queryExpenses(selection, orderBy);
        Map<String, String> categoryMap = new HashMap<String, String>();
        Map<String, String> incomeMap = new HashMap<String, String>();
        List<String> mapKeys = new ArrayList<String>();
        String account = "";
        if(cur != null && cur.moveToFirst()) {

            int accountCol = cur.getColumnIndex("account"),
                    amountCol = cur.getColumnIndex("amount"),
                    categoryCol = cur.getColumnIndex("category"),
                    subcatCol = cur.getColumnIndex("subcategory"),
                    groupCol = cur.getColumnIndex(groupBy);

            // "Income" is not a column, so the category column is read; the keys for this grouping
            // come from subcategory instead.
            if("Income".equalsIgnoreCase(groupBy)) {
                groupCol = cur.getColumnIndex("category");
            }

            do {
                account = cur.getString(accountCol);
                String amount = cur.getString(amountCol);
                // Conversion uses the rate of each row's own account, and only when several
                // accounts are summed.
                if(ExpenseManager.accountExchangeRates != null && multiAccount) {
                    amount = ExpenseUtils.convertAmount(amount, ExpenseManager.accountExchangeRates.get(account));
                }
                String category = cur.getString(categoryCol);
                String subcategory = cur.getString(subcatCol),
                        group = StringUtils.nullToEmpty(cur.getString(groupCol));

                // Keys are subcategory for the income grouping, "category:subcategory" for
                // subcategory grouping, and the grouping column's value otherwise. A null value
                // becomes the empty key.
                if("Income".equalsIgnoreCase(groupBy)) {
                    if(!mapKeys.contains(subcategory)) {
                        mapKeys.add(subcategory);
                    }
                } else { 
                    if(groupBy.equalsIgnoreCase("subcategory")) {
                        if(!mapKeys.contains(category + ":" + subcategory)) {
                            mapKeys.add(category + ":" + subcategory);
                        }
                    } else {
                        if(!mapKeys.contains(group)) {
                            mapKeys.add(group);
                        }
                    }
                }

                // Income rows go to incomeMap keyed by subcategory, except under the tag,
                // property, status and payment-method groupings, where they are keyed by the
                // grouping value so they line up with mapKeys.
                if("Income".equalsIgnoreCase(category)
                        && !groupBy.equalsIgnoreCase("expense_tag")
                        && !groupBy.equalsIgnoreCase("property")
                        && !groupBy.equalsIgnoreCase("status")
                        && !groupBy.equalsIgnoreCase("payment_method")) {
                    incomeMap.put(subcategory, incomeMap.get(subcategory) == null ? 
                            StringUtils.nullToEmpty(amount)
                            : ""
                            + DateUtils.addAmounts(incomeMap.get(subcategory), amount));
                } else if("Income".equalsIgnoreCase(category)
                        && (groupBy.equalsIgnoreCase("expense_tag")
                        || groupBy.equalsIgnoreCase("property")
                        || groupBy.equalsIgnoreCase("status")
                        || groupBy.equalsIgnoreCase("payment_method"))) {
                    incomeMap.put(group, incomeMap.get(group) == null ? StringUtils.nullToEmpty(amount)
                            : "" + DateUtils.addAmounts(incomeMap.get(group), amount));
                } else if(groupBy.equalsIgnoreCase("subcategory")) {

                    // The first amount for a key is stored as is, and later ones are added with
                    // DateUtils.addAmounts and stored back as text.
                    if(categoryMap.get(category + ":" + subcategory) == null) {
                        categoryMap.put(category + ":" + subcategory, StringUtils.nullToEmpty(amount));
                    } else {
                        double total = DateUtils.addAmounts(categoryMap.get(category + ":" + subcategory), amount);
                        categoryMap.put(category + ":" + subcategory, "" + total);
                    }
                } else {
                    categoryMap.put(group, categoryMap.get(group) == null	? StringUtils.nullToEmpty(amount)
                            : "" + DateUtils.addAmounts(categoryMap.get(group), amount));
                }
            } while (cur.moveToNext());
        }

        for(int i=0; i<mapKeys.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String category = mapKeys.get(i);
            String amount = categoryMap.get(category);
            String incomeAmount = incomeMap.get(category);
            amount =  StringUtils.nullToEmpty(amount);
            incomeAmount =  StringUtils.nullToEmpty(incomeAmount);
            map.put("name", category);
            // account is the last row's account, so every output row carries the same value.
            map.put("account", account);
            map.put("expense", "".equals(amount) ? "" :  DateUtils.formatAmount(amount));
            map.put("income", "".equals(incomeAmount) ? "" :  DateUtils.formatAmount(incomeAmount));

            rows.add(map);
        }

        if(cur != null) {
            cur.close();
        }
        dbHelper.close();
    }

    static TextView getAccountView() {
        return accountView;
    }

    static TextView getCategoryView() {
        return categoryView;
    }

    static Spinner getSpinner() {
        return spinner;
    }

    /**
     * Changes only the static name; the caller sets the label text itself.
     */
    static void setAccountName(String name) {
        accountName = name;
    }

    static String getGroupBy() {
        return groupBy;
    }

    /**
     * Fragments read this when their views are rebuilt, so it must be set before
     * pagerAdapter.notifyDataSetChanged(), as both selection listeners do.
     */
    static void setGroupBy(String _groupBy) {
        groupBy = _groupBy;
    }

    /**
     * Static accessors that give the anonymous listeners and nested classes access to the
     * instance's buttons and tabs.
     */
    static Button getFromDateButton(ExpenseAccountSummary summary) {
        return summary.fromDateButton;
    }

    static Button getToDateButton(ExpenseAccountSummary summary) {
        return summary.toDateButton;
    }

    static RadioButton getAllRadio(ExpenseAccountSummary summary) {
        return summary.allRadio;
    }

    static TabLayout getTabLayout(ExpenseAccountSummary summary) {
        return summary.tabLayout;
    }

}
