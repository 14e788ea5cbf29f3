/*
 * Collects chart options from the user, builds a SQL where-clause from them, loads grouped totals
 * and opens ChartNewCustomChart with the result. onCreate wires the account field, a from/to date
 * range, an expense or income choice, a grouping spinner and two exclusion boxes, and reads that
 * state back when OK is tapped. The OK handler branches on the spinner position to choose the
 * grouping column and ExpenseUtils loader. Each branch then hands the rows to launchChartActivity,
 * which flattens them into comma-joined strings for the chart's intent. The two date dialogs share
 * one listener, and the dialogId field tells it which pair of fields to update.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvador.pro.R;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Define class for show chart.
 */
public class ChartNewCustom extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous listeners and the static launcher calls can use
     * it as a Context.
     */
    private Context context = this;
    /**
     * Placeholder until onCreate reads the "account" extra; a null or empty extra falls back to
     * the same default.
     */
    private String accountName = "Personal Expense";
    private RadioButton expenseRadio;
    private RadioButton incomeRadio;
    private RadioButton balanceRadio;
    private TextView accountView;
    private TextView fromDateView;
    private TextView toDateView;
    /**
     * Each end of the date range is kept as separate ints, with the month zero-based as Calendar
     * and DatePicker report it. updateDateTexts turns them into the text that the OK handler later
     * reads back.
     */
    private int fromYear;
    private int fromMonth;
    private int fromDay;
    private int toYear;
    private int toMonth;
    private int toDay;
    /**
     * Tells the shared dateSetListener which end of the range to update: 0 for from, 1 for to.
     * Both onCreateDialog and onPrepareDialog set it.
     */
    int dialogId = 0;
    ArrayList<String> pendingNames = new ArrayList<String>();
    /**
     * Created in onCreate. It is used for the account-name setting, the distinct-value lookups and
     * every totals query.
     */
    ExpenseDatabase dbHelper;
    /**
     * Set to true in the OK handler when the account text holds more than one comma-separated
     * name, and passed to each totals loader. Nothing in this class sets it back to false, so
     * later taps in the same activity keep the true value.
     */
    boolean multiAccount = false;
    private RelativeLayout categoryLayout;
    private TextView categoryView;
    private RelativeLayout subcategoryLayout;
    private TextView subcategoryView;
    /**
     * Backs the spinner adapter. The radio listeners clear and refill it in place, then notify the
     * adapter. The OK handler takes labels from the fixed categoryNamesStr array instead.
     */
    ArrayList<String> categoryNames;
    private Spinner chartTypeSpinner;
    private CheckBox excludeTransferBox;
    private CheckBox excludeInitialBalanceBox;
    /**
     * Turns grouped rows into two parallel comma-separated strings, names in xStr and amounts in
     * yStr, plus a formatted total. It puts these with the caller's title, summary, type, accounts
     * and where-clause into a Bundle and starts ChartNewCustomChart. The type string decides which
     * map key supplies each amount: "expense", "income" or "subTotal" for "balance". Otherwise
     * "amount" is used.
     */
    public static void launchChartActivity(Context context, List<Map<String, Object>> maps, String name, String type, String title, String accountNams, String whereClause, String selectedItems) {
        // Rows are sorted on "name" before flattening; the second sortByKey flag is true only for
        // income, so income and other types are ordered with different settings.
        boolean isIncome = "income".equalsIgnoreCase(type);
        if (!isIncome) {
            maps = AccountLoader.sortByKey(maps, false, "name", true);
        } else{
            maps = AccountLoader.sortByKey(maps, true, "name", true);
        }
        // These strings must stay in step, one name per amount, because the chart pairs them by
        // position.
        String nameStr = "";
        String balanceStr = "";
        double totalAmount = 0;
        for (int i = 0; i < maps.size(); i++) {
            Map<String, Object> map = maps.get(i);
            String categoryName = StringUtils.nullToEmpty((String) map.get("name"));
            String catBalance = StringUtils.nullToEmpty((String) map.get("amount"));
            // Expense and income amounts lose their thousands commas before being added to the
            // running total, e.g. "1,234.50" adds 1234.5.
            if("expense".equalsIgnoreCase(type)){
                catBalance = StringUtils.nullToEmpty((String) map.get("expense")).replaceAll(",", "");
                totalAmount = DateUtils.addAmount(totalAmount, catBalance);
            }
            if("income".equalsIgnoreCase(type)){
                catBalance = StringUtils.nullToEmpty((String) map.get("income")).replaceAll(",", "");
                totalAmount = DateUtils.addAmount(totalAmount, catBalance);
            }
            // Balance values come from "subTotal", where parentheses mark a negative: "(1,200.00)"
            // becomes "-1,200.00". This branch does not add to totalAmount, so the total sent for
            // balance stays 0.
            if("balance".equalsIgnoreCase(type)){
                catBalance = StringUtils.nullToEmpty((String) map.get("subTotal"));
                if(catBalance.indexOf("(")!=-1){
                    catBalance = catBalance.replace("(", "-").replace(")", "");
                }
            }
            // Commas are stripped because the comma is the separator between values in yStr; left
            // in, "1,234.50" would split into two entries.
            catBalance = catBalance.replaceAll(",", "");
            // Any minus sign is dropped and the number reformatted, so only magnitudes are
            // charted. Formatting can put grouping commas back, so they are stripped a second
            // time.
            if (catBalance.indexOf("-") != -1) {
                catBalance = DateUtils.formatAmount(catBalance.replace("-", ""))
                        .replaceAll(",", "");
            }
            // Empty or missing names become "NA", which keeps one name for every amount in the
            // joined strings.
            if (StringUtils.nullToEmpty(categoryName).equals("")) {
                categoryName = "NA";
            }
            // The first row sets the strings and later rows append after a comma, e.g. two rows
            // give "Food,Rent" and "120.00,800.00".
            if (i == 0) {
                nameStr = categoryName;
                balanceStr = catBalance;
            } else {
                nameStr = nameStr + "," + categoryName;

                balanceStr = balanceStr + "," + catBalance;
            }
        }
        // The running total is formatted once after the loop and sent as its own "total" extra.
        String total = DateUtils.formatAmount(totalAmount);
        Intent intent = new Intent(context, ChartNewCustomChart.class);
        Bundle bundle = new Bundle();
        bundle.putString("xStr", nameStr);
        bundle.putString("yStr", balanceStr);
        bundle.putString("total", total);
        bundle.putString("title", title);
        bundle.putString("selectedItems", selectedItems);

        bundle.putString("viewType", type);
        bundle.putString("account", accountNams);
        bundle.putString("whereClause", whereClause);
        intent.putExtras(bundle);


        // Open chart activity.
        context.startActivity(intent);
    }

    /**
     * Process to initialize chart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);
        setTitle(getResources().getString(R.string.my_chart));
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Resources resources = context.getResources();
        dbHelper = new ExpenseDatabase(this);

        Intent accountIntent = getIntent();
        // The "account" extra may hold one name, a comma list, or "All"; it seeds the account
        // field that every query reads.
        accountName = accountIntent.getStringExtra("account");
        if (accountName == null || "".equals(accountName)) {
            accountName = "Personal Expense";
        }

        // The layout must be set before any findViewById call below, or they would return null.
        setContentView(R.layout.expense_chart_custom);

        accountView = (TextView) findViewById(R.id.expenseAccount);
        accountView.setText(accountName);

        ImageButton editAccountButton = (ImageButton) findViewById(R.id.editAccount);
        String nameStr = "MY_ACCOUNT_NAMES";
        // MY_ACCOUNT_NAMES is a comma-separated setting defaulting to "Personal Expense"; its
        // split form feeds the account chooser.
        String accountNamesSettingValue = ExpenseUtils.getSetting(context,
                dbHelper, nameStr, "Personal Expense");
        final String[] accountNames = accountNamesSettingValue.split(",");
        final ArrayList<String> accountList = new ArrayList<String>(Arrays.asList(accountNames));

        // For "All" the field shows the full configured list. This matters because the OK handler
        // compares the field text with that setting to detect the all-accounts case.
        if("All".equalsIgnoreCase(accountName)){
            accountView.setText(accountNamesSettingValue);
        }
        // The chooser receives the configured names and the account field itself. Queries always
        // read the account field text, not accountName.
        editAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountLoader.showAccountChoiceDialog(context, accountNames, accountView);
            }
        });

        ImageButton fromDatePickerButton = (ImageButton) findViewById(R.id.fromDatePickerButton);
        // The ids passed to showDialog must match the 0 and 1 cases in onCreateDialog and
        // onPrepareDialog.
        fromDatePickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(0);
            }
        });
        fromDateView = (TextView) findViewById(R.id.fromDate);

        toDateView = (TextView) findViewById(R.id.toDate);
        ImageButton toDatePickerButton = (ImageButton) findViewById(R.id.toDatePickerButton);
        toDatePickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1);
            }
        });
        // get the current date
        final Calendar c = Calendar.getInstance();
        // Both ends start at today; the from year is then moved back one, so the initial range
        // covers the past year up to today.
        fromYear = c.get(Calendar.YEAR);
        fromMonth = c.get(Calendar.MONTH);
        fromDay = c.get(Calendar.DAY_OF_MONTH);
        fromYear = fromYear - 1;
        toYear = c.get(Calendar.YEAR);
        toMonth = c.get(Calendar.MONTH);
        toDay = c.get(Calendar.DAY_OF_MONTH);
        // display the date range, starting one year back
        updateDateTexts();
        // The order of these six labels fixes the spinner positions the OK handler branches on: 0
        // category, 1 subcategory, 2 to 4 payee, payment method and status, 5 tag.
        String categoryNamesStr[] = {resources.getString(R.string.category),
                resources.getString(R.string.subcategory),
                resources.getString(R.string.payee_payer),
                resources.getString(R.string.payment_method), resources.getString(R.string.status), resources.getString(R.string.tag)};
        categoryNames = new ArrayList<String>(Arrays.asList(categoryNamesStr));
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.simple_spinner_item,
                categoryNames);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chartTypeSpinner = (Spinner) this
                .findViewById(R.id.chartTypeSpinner);
        chartTypeSpinner.setAdapter(spinnerArrayAdapter);
        chartTypeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The category and subcategory filter rows appear only for the subcategory
                    // grouping while expense is checked; any other selection hides them.
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        if (position == 1 && expenseRadio.isChecked()) {
                            categoryLayout.setVisibility(View.VISIBLE);
                            subcategoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            categoryLayout.setVisibility(View.GONE);
                            subcategoryLayout.setVisibility(View.GONE);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        expenseRadio = (RadioButton) findViewById(R.id.rdExpense);
        incomeRadio = (RadioButton) findViewById(R.id.rdIncome);
        balanceRadio = (RadioButton) findViewById(R.id.rdBalance);
        // The balance choice is hidden, so in practice only the expense and income radios can be
        // picked.
        balanceRadio.setVisibility(View.GONE);
        // Refills the spinner with the same six labels. The filter rows are shown again only if
        // the subcategory grouping is already selected.
        expenseRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                categoryNames.clear();
                categoryNames.add(resources.getString(R.string.category));
                categoryNames.add(resources.getString(R.string.subcategory));
                categoryNames.add(resources.getString(R.string.payee_payer));
                categoryNames.add(resources.getString(R.string.payment_method));
                categoryNames.add(resources.getString(R.string.status));
                categoryNames.add(resources.getString(R.string.tag));
                spinnerArrayAdapter.notifyDataSetChanged();
                if (chartTypeSpinner.getSelectedItemPosition() == 1 && expenseRadio.isChecked()) {
                    categoryLayout.setVisibility(View.VISIBLE);
                    subcategoryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Switching to income hides the filter rows and clears their text. Without the clear,
        // categories chosen under expense would still reach the subcategory where-clause.
        incomeRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                categoryNames.clear();
                categoryNames.add(resources.getString(R.string.category));
                categoryNames.add(resources.getString(R.string.subcategory));
                categoryNames.add(resources.getString(R.string.payee_payer));
                categoryNames.add(resources.getString(R.string.payment_method));
                categoryNames.add(resources.getString(R.string.status));
                categoryNames.add(resources.getString(R.string.tag));
                spinnerArrayAdapter.notifyDataSetChanged();
                categoryLayout.setVisibility(View.GONE);
                subcategoryLayout.setVisibility(View.GONE);
                categoryView.setText(null);
                subcategoryView.setText(null);
            }
        });
        // Empties the spinner list entirely, leaving no grouping to select.
        balanceRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                categoryNames.clear();
                spinnerArrayAdapter.notifyDataSetChanged();
                categoryLayout.setVisibility(View.GONE);
                subcategoryLayout.setVisibility(View.GONE);
            }
        });

        categoryView = (TextView) findViewById(R.id.category);
        categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
        // Under expense, offers the distinct non-income categories of the shown accounts as a
        // multi-choice list. Under income, the category is fixed to "Income" and no dialog opens.
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (expenseRadio.isChecked()) {
                    String querySQL = "account in ("
                            + ExpenseUtils.toQuotedList(accountView.getText()
                            .toString()) + ") and category!='Income'";
                    List<String> categoryNames = ExpenseUtils.getDistinctValues(dbHelper,
                            querySQL, "category");
                    String[] items = new String[categoryNames.size()];
                    items = categoryNames.toArray(items);
                    showMultiChoiceDialog(items, categoryView);
                }
                if (incomeRadio.isChecked()) {
                    categoryView.setText("Income");
                    categoryView.setTextColor(Colors.incomeColor);
                }
            }
        });
        subcategoryView = (TextView) findViewById(R.id.subcategory);
        subcategoryLayout = (RelativeLayout) findViewById(R.id.subcategoryLayout);
        // Lists distinct non-empty subcategories for the shown accounts for the multi-choice
        // dialog. Under expense the list is narrowed to the chosen categories when there are any;
        // under income it is limited to the Income category.
        subcategoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String querySQL = "";
                if (expenseRadio.isChecked()) {
                    querySQL = "account in ("
                            + ExpenseUtils.toQuotedList(accountView.getText()
                            .toString())
                            + ") and subcategory!='' and category!='Income'";
                    String subcategoryName = categoryView.getText()
                            .toString();
                    // Builds an IN list from the comma-separated category text, e.g. "Food,Kid's"
                    // gives category IN ('Food','Kid''s'). Each name but the last is followed by
                    // "','" to start the next literal.
                    if(!"".equals(subcategoryName)){
                        String categoryNamesTemp = "account in ("
                                + ExpenseUtils.toQuotedList(accountView.getText()
                                .toString())
                                + ") and subcategory!='' and category IN ('";
                        String[] subcategorys = subcategoryName.split(",");
                        for (int i = 0; i < subcategorys.length; i++) {
                            // Quotes inside a name are doubled so the SQL literal stays intact.
                            String escapedName = subcategorys[i].replace("'", "''");
                            if ((i + 1) < subcategorys.length) {
                                categoryNamesTemp = categoryNamesTemp
                                        + escapedName + "','";
                            } else {
                                categoryNamesTemp = categoryNamesTemp
                                        + escapedName + "'";
                            }
                        }
                        categoryNamesTemp = categoryNamesTemp + ")";
                        querySQL = categoryNamesTemp;
                    }
                }
                if (incomeRadio.isChecked()) {
                    querySQL = "account in ("
                            + ExpenseUtils.toQuotedList(accountView.getText()
                            .toString())
                            + ") and subcategory!='' and category='Income'";

                }
                // The dialog writes the picked subcategories back into subcategoryView as
                // comma-joined text.
                List<String> subcategoryNames = ExpenseUtils.getDistinctValues(dbHelper,
                        querySQL, "subcategory");
                String[] items = new String[subcategoryNames.size()];
                items = subcategoryNames.toArray(items);
                showMultiChoiceDialog(items, subcategoryView);
            }
        });

        excludeTransferBox = (CheckBox) findViewById(R.id.excludeTransfer);
        excludeInitialBalanceBox = (CheckBox) findViewById(R.id.excludeInitialBalance);
        Button ok = (Button) findViewById(R.id.ok);
        StringUtils.styleButton(this, ok, Color.WHITE);
        // Reads all the form state, builds one where-clause and a readable summary, then runs
        // exactly one grouping branch chosen by the spinner position. The clause starts with the
        // account list and the inclusive day range parsed from the displayed date texts.
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String accountNamesTemp = accountView.getText().toString();
                    String whereClause = "account in ("
                            + ExpenseUtils.toQuotedList(
                            accountNamesTemp) + ")";
                    // The type starts as "balance" and is replaced by "expense" or "income" when
                    // that radio is checked; launchChartActivity uses it to pick the amount key.
                    String type = "balance";
                    if(accountNamesTemp!=null && accountNamesTemp.split(",").length>1){
                        multiAccount = true;
                    }
                    // ExpenseUtils.dayStart and dayEnd turn the displayed from and to texts into
                    // bounds for the expensed column, so both whole days are included.
                    whereClause = whereClause
                            + " and expensed>="
                            + ExpenseUtils.dayStart(fromDateView
                            .getText().toString())
                            + " and expensed<="
                            + ExpenseUtils.dayEnd(toDateView
                            .getText().toString());
                    if(expenseRadio.isChecked()){
                        whereClause = whereClause
                                + " and category!='Income'";
                        type = "expense";
                    }
                    if(incomeRadio.isChecked()){
                        whereClause = whereClause
                                + " and category='Income'";
                        type = "income";
                    }
                    // Transfers are excluded by category for expense but by subcategory for
                    // income, since income rows carry the category 'Income'.
                    if(excludeTransferBox.isChecked()){
                        if(expenseRadio.isChecked()){
                            whereClause = whereClause
                                    + " and category!='Account Transfer' ";
                        }
                        if(incomeRadio.isChecked()){
                            whereClause = whereClause
                                    + " and subcategory!='Account Transfer' ";
                        }
                    }
                    if(excludeInitialBalanceBox.isChecked()){
                        whereClause = whereClause
                                + " and subcategory!='Initial Balance' ";
                    }

                    // The label is taken from the fixed array, so it does not depend on the
                    // spinner list the radio listeners rewrite.
                    int position = chartTypeSpinner.getSelectedItemPosition();
                    String charTypeStr = categoryNamesStr[position];
                    // Builds the summary passed as selectedItems, joined with "; ": accounts, the
                    // from-to range, the chosen type, the grouping label, then any checked
                    // exclusion box labels. For subcategory the chosen category text and a colon
                    // come before the label.
                    String selectedItems=accountNamesTemp+"; " +fromDateView.getText().toString()+"-"+toDateView.getText().toString();
                    if(expenseRadio.isChecked()){
                        selectedItems=selectedItems+"; "+expenseRadio.getText();
                    }
                    else{
                        selectedItems=selectedItems+"; "+incomeRadio.getText();
                    }
                    if(position!=1){
                        selectedItems=selectedItems+"; "+categoryNamesStr[position];
                    }
                    else{
                        selectedItems=selectedItems+"; "+categoryView.getText().toString() +": "+categoryNamesStr[position];
                    }
                    if(excludeTransferBox.isChecked()){
                        selectedItems=selectedItems+"; "+excludeTransferBox.getText();
                    }
                    if(excludeInitialBalanceBox.isChecked()){
                        selectedItems=selectedItems+"; "+excludeInitialBalanceBox.getText();
                    }
                    //Expense Category
                    if (position == 0) {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        // When the account text equals the whole configured list, account
                        // transfers are excluded as well, unless a transfer condition is already
                        // present. For example, a checked transfer box has already added
                        // "!='Account Transfer'", so the indexOf check stops a second condition
                        // from being added.
                        if(accountNamesTemp.equalsIgnoreCase(accountNamesSettingValue)){
                            if(whereClause.indexOf("!='Account Transfer'")==(-1)){
                                whereClause = whereClause
                                        + " and category!='Account Transfer' ";
                            }
                        }
                        // Expense totals are grouped by category. Income rows all have category
                        // 'Income', so the else branch groups them by subcategory instead.
                        if(expenseRadio.isChecked()){
                            whereClause = whereClause
                                    + " and category!='Income' ";
                            ExpenseUtils.loadGroupedTotals(dbHelper, whereClause,
                                    list, "category", "expensed DESC", multiAccount);
                            // After loading, the clause sent to the chart ends with a bare column
                            // name, " and category" here, rather than a full condition.
                            whereClause = whereClause
                                    + " and category";
                            launchChartActivity(context, list, "0",
                                    type, charTypeStr, accountNamesTemp, whereClause, selectedItems);
                        }
                        else{
                            whereClause = whereClause
                                    + " and category='Income' ";
                            ExpenseUtils.loadGroupedTotals(dbHelper, whereClause,
                                    list, "subcategory", "expensed DESC", multiAccount);
                            whereClause = whereClause
                                    + " and subcategory";
                            launchChartActivity(context, list, "0",
                                    type, charTypeStr,  accountNamesTemp, whereClause, selectedItems);
                        }
                    }
                    //Subcategory
                    if (position == 1) {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        String categoryNamesTemp = categoryView.getText().toString();
                        // "".endsWith(x) is true only when x is empty, so this condition adds the
                        // filter only when some category text was chosen. The subcategory check
                        // below works the same way.
                        if(categoryNamesTemp!=null && !"".endsWith(categoryNamesTemp)){
                            whereClause = whereClause
                                    + " and category in ("
                                    + ExpenseUtils.toQuotedList(categoryNamesTemp
                                    .trim())
                                    + ")";
                        }
                        String subcategoryNamesTemp = subcategoryView.getText().toString();
                        if(subcategoryNamesTemp!=null && !"".endsWith(subcategoryNamesTemp)){
                            whereClause = whereClause
                                    + " and subcategory in ("
                                    + ExpenseUtils.toQuotedList(subcategoryNamesTemp
                                    .trim())
                                    + ")";
                        }

                        // Subcategory grouping applies whatever category and subcategory filters
                        // were added above; with neither chosen it covers every subcategory of the
                        // selected type.
                        ExpenseUtils.loadGroupedTotals(dbHelper, whereClause,
                                list, "subcategory", "expensed DESC", multiAccount);
                        whereClause = whereClause
                                + " and subcategory";
                        launchChartActivity(context, list, "0", type, charTypeStr, accountNamesTemp, whereClause, selectedItems);;
                    }
                    //Payee, Payment, Status
                    if (position > 1 && position < 5) {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        if(accountNamesTemp.equalsIgnoreCase(accountNamesSettingValue)){
                            if(whereClause.indexOf("!='Account Transfer'")==(-1)){
                                whereClause = whereClause
                                        + " and category!='Account Transfer' ";
                            }
                        }
                        // Maps positions 2 to 4 onto column names through position - 2: position 2
                        // reads "property", 3 "payment_method", 4 "status".
                        String categoryNamesTemp[] = new String[]{"property",
                                "payment_method", "status"};
                        ExpenseUtils.loadGroupedTotals(dbHelper, whereClause,
                                list, categoryNamesTemp[position - 2],
                                "expensed DESC", multiAccount);
                        whereClause = whereClause
                                + " and " + categoryNamesTemp[position - 2];
                        launchChartActivity(context, list, "0", type, charTypeStr,  accountNamesTemp, whereClause, selectedItems);;
                    }
                    //Tag
                    if (position == 5) {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        if(accountNamesTemp.equalsIgnoreCase(accountNamesSettingValue)){
                            if(whereClause.indexOf("!='Account Transfer'")==(-1)){
                                whereClause = whereClause
                                        + " and category!='Account Transfer' ";
                            }
                        }
                        // Only rows with a non-empty expense_tag are counted. Totals come from
                        // loadTagTotals, which takes no grouping column.
                        whereClause = whereClause
                                + " and expense_tag!='' ";
                        ExpenseUtils.loadTagTotals(dbHelper, whereClause,
                                list, "expensed DESC", multiAccount);
                        launchChartActivity(context, list, "0", type, charTypeStr,  accountNamesTemp, whereClause, selectedItems);;
                    }
                } catch (Exception e) {
                    // Any failure while building the query or loading totals is only printed, so
                    // no chart opens and the form stays as it is.
                    e.printStackTrace();
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        StringUtils.styleButton(this, cancel, Color.WHITE);
        // Returns RESULT_CANCELED with an empty intent and closes the screen without charting.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent personalIntent = new Intent();
                setResult(RESULT_CANCELED, personalIntent);
                finish();
            }
        });
    }

    /**
     * Show multiple choice dialog.
     */
    private void showMultiChoiceDialog(final String[] items, final TextView tv) {
        // The checked flags are built against items, so index i in checked matches items[i]. The
        // dialog listeners update them and read them back.
        final boolean checked[] = new boolean[items.length];
        String current = tv.getText().toString();
        // Items named in the field's current comma-separated text start checked, so reopening the
        // dialog shows the earlier choice. Names no longer in items are ignored because indexOf
        // returns -1.
        if (current != null && !"".equals(current)) {
            List<String> list = new ArrayList<String>(Arrays.asList(items));
            String ckItems[] = current.split(",");
            for (int i = 0; i < ckItems.length; i++) {
                int index = list.indexOf(ckItems[i]);
                if (index < checked.length && index != -1) {
                    checked[index] = true;
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.please_select)
                .setMultiChoiceItems(items, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // On OK, the checked items are joined with commas in list order; none
                            // checked writes an empty string.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String selectedItems = "";
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        if ("".equals(selectedItems)) {
                                            selectedItems = items[i];
                                        } else {
                                            selectedItems = selectedItems + ","
                                                    + items[i];
                                        }
                                    }
                                }
                                tv.setText(selectedItems);
                            }
                        })
                .setNegativeButton(R.string.reset,
                        new DialogInterface.OnClickListener() {
                            // Reset clears the field, which removes that filter from the later
                            // queries.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                tv.setText(null);
                            }
                        }).show();
    }

    /**
     * Update date value.
     */
    private void updateDateTexts() {
        // Months are stored zero-based, so 1 is added before the yyyy-MM-dd string is built; month
        // index 0 becomes "1". It is then converted to the app-wide ExpenseManager.dateFormat for
        // display.
        String dateStr = fromYear + "-"
                + (fromMonth + 1) + "-" + fromDay;
        dateStr = DateUtils.convertDate(
                "yyyy-MM-dd", ExpenseManager.dateFormat, dateStr);
        fromDateView.setText(dateStr);

        dateStr = toYear + "-"
                + (toMonth + 1) + "-" + toDay;
        dateStr = DateUtils.convertDate(
                "yyyy-MM-dd", ExpenseManager.dateFormat, dateStr);
        toDateView.setText(dateStr);
    }

    /**
     * Stores the picked date and refreshes the date fields.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // One listener serves both dialogs, and dialogId picks which fields the picked date
        // overwrites; any other id only refreshes the texts.
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            if (dialogId == 0) {
                fromYear = year;
                fromMonth = month;
                fromDay = day;
            } else if (dialogId == 1) {
                toYear = year;
                toMonth = month;
                toDay = day;
            }
            updateDateTexts();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity dialog manager creates a dialog only once per id and reuses it afterward,
        // so this sets dialogId on first use and onPrepareDialog sets it on later shows.
        dialogId = id;
        if (id == 0) {
            try {
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
                        dateSetListener, fromYear, fromMonth, fromDay);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DatePicker datePicker = mDatePickerDialog
                            .getDatePicker();
                    datePicker.setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                }

                return mDatePickerDialog;
            } catch (Exception e) {
                // If building the dialog from the stored fields throws, a dialog set to today is
                // returned instead. The stored fields are left unchanged until a date is picked.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
                        dateSetListener, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                return mDatePickerDialog;
            }
        }
        if (id == 1) {
            try {
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
                        dateSetListener, toYear, toMonth, toDay);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DatePicker datePicker = mDatePickerDialog
                            .getDatePicker();
                    datePicker.setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                }

                return mDatePickerDialog;
            } catch (Exception e) {
                final Calendar c = Calendar.getInstance();
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
                        dateSetListener, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                return mDatePickerDialog;
            }
        }
        // Ids other than 0 and 1 get no dialog.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs before every show of a reused dialog. It resets dialogId for the shared
        // listener and moves the picker to the currently stored date, which may have changed since
        // creation.
        dialogId = id;
        if (id == 0) {
            ((DatePickerDialog) dialog).updateDate(fromYear, fromMonth,
                    fromDay);
        }
        if (id == 1) {
            ((DatePickerDialog) dialog).updateDate(toYear, toMonth, toDay);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
