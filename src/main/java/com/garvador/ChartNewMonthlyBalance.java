/*
 * Draws a combined chart for the chosen accounts and date range: balance bars coloured by sign,
 * with expense and income lines over them. onCreate picks the text colour from the theme setting,
 * then setupViews wires the account picker and the two date buttons and draws the first chart.
 * Editing the account text or picking a date calls reloadChart, which redraws through drawChart.
 * drawChart gets its rows from queryExpenses, which builds a where clause from the account text,
 * the excludeTransfer setting, the from date and a period end taken from the to date and the
 * firstDayOfMonth setting, then hands it to ExpenseUtils.loadMonthlyBalance. Options menu item 2
 * emails a bitmap of the chart.
 */
package com.garvador;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class ChartNewMonthlyBalance extends AppCompatActivity implements OnChartValueSelectedListener {

    protected CombinedChart chart;
    /**
     * Colour for axis labels, value labels and the legend; onCreate switches it to white for some
     * theme values.
     */
    private int textColor = Color.BLACK;
    private int defaultColor = Colors.expenseColor;
    private TextView accountText;
    private Button fromDateButton, toDateButton;
    private ExpenseDatabase db;
    private String account = "";
    /**
     * Gives the anonymous listeners below the activity as their Context, since inside them `this`
     * is the listener.
     */
    private Context context = this;
    /**
     * All configured account names; queryExpenses compares the number of selected names with this
     * length to decide whether every account is chosen.
     */
    String[] accountNames;
    int index = 0;
    /**
     * Set when the account text holds more than one comma-separated name, and passed to
     * loadMonthlyBalance; being static, it is shared by every instance of this activity.
     */
    static boolean multiAccount;
    /**
     * Rebuilt from scratch at the start of each queryExpenses call, then extended with the
     * transfer and date conditions.
     */
    String whereClause = "";

    @Override
    public void onNothingSelected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExpenseUtils.applyTheme(this, true);
        setTitle(getIntent().getStringExtra("title"));
        db = new ExpenseDatabase(this);
        SharedPreferences mPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        int tColor = mPrefs.getInt("THEME_COLOR", 0);
        // Theme values 1 and 4 or more get white text; 0, 2 and 3 keep the black default.
        if (tColor == 1 || tColor > 3) {
            textColor = Color.WHITE;
        }
        // The layout must be set before setupViews, because setupViews finds its views by id.
        setContentView(R.layout.chart_new_combine);

        setupViews();
    }

    private void setupViews() {

        db = new ExpenseDatabase(this);
        account = getIntent().getStringExtra("account");
        accountText = (TextView) findViewById(R.id.expenseAccount);
        // Both setText calls run before the TextWatcher is attached, so they do not trigger a
        // redraw; drawChart at the end of this method draws the first chart.
        accountText.setText(account);
        RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.accountLayout);
        String names = ExpenseUtils.getSetting(this, db,
                "MY_ACCOUNT_NAMES", "Personal Expense");
        // For "All", the label shows the full comma-separated list, so the name count in
        // queryExpenses matches accountNames and the query is treated as all accounts.
        if ("All".equals(account)) {
            accountText.setText(names);
        }
        accountNames = names.split(",");
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog writes its choice into accountText; the watcher below then reacts to
                // that change.
                AccountLoader.showAccountChoiceDialog(context, accountNames, accountText);
            }
        });
        accountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Redraws on every text change, so each account selection queries the database
                // again at once.
                reloadChart();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        fromDateButton = (Button) this.findViewById(R.id.fromDate);
        toDateButton = (Button) this.findViewById(R.id.toDate);
        final View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // The picker opens on today unless the clicked button holds a date that parses in
                // ExpenseManager.dateFormat; a parse failure is only logged and the picker still
                // opens on today.
                Calendar cal = Calendar.getInstance();
                try {
                    DateFormat formatter = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
                    Date date;
                    if (clickedView.getId() == R.id.fromDate) {
                        if (!"".equals(fromDateButton.getText().toString())) {
                            date = formatter.parse(fromDateButton.getText().toString());
                            cal.setTime(date);
                        }
                    } else {
                        if (!"".equals(toDateButton.getText().toString())) {
                            date = formatter.parse(toDateButton.getText().toString());
                            cal.setTime(date);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months are zero-based, so one is added, and month and
                                // day are padded to two digits for a yyyy-MM-dd string;
                                // monthOfYear 2 and day 5 give "03" and "05". The string is then
                                // converted into the app's display format.
                                String month = "" + (monthOfYear + 1);
                                if ((monthOfYear + 1) < 10) {
                                    month = "0" + (monthOfYear + 1);
                                }
                                String day = "" + dayOfMonth;
                                if (dayOfMonth < 10) {
                                    day = "0" + dayOfMonth;
                                }
                                if (clickedView.getId() == R.id.fromDate) {
                                    fromDateButton.setText(DateUtils.convertDate("yyyy-MM-dd",
                                            ExpenseManager.dateFormat, year + "-" + month + "-" + day));
                                } else {
                                    toDateButton.setText(DateUtils.convertDate("yyyy-MM-dd",
                                            ExpenseManager.dateFormat, year + "-" + month + "-" + day));
                                }
                                // The new date only takes effect when queryExpenses reads the
                                // button text again, so the chart is redrawn here.
                                reloadChart();
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // setFirstDayOfWeek is only available on DatePicker from API 21, so older devices
                // keep their default.
                if (Build.VERSION.SDK_INT >= 21) {
                    datePickerDialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
                }
                datePickerDialog.show();
            }
        };

        fromDateButton.setOnClickListener(dateClickListener);
        toDateButton.setOnClickListener(dateClickListener);

        chart = (CombinedChart) findViewById(R.id.chart2);
        drawChart();
    }

    private void reloadChart() {
        drawChart();
    }

    private void drawChart() {

        chart.setVisibility(View.VISIBLE);
        List<Map<String, Object>> data = new ArrayList<>();
        // If the query throws, the exception is caught inside queryExpenses and the chart is drawn
        // from whatever rows were added.
        queryExpenses(data);

        String[] xVals = new String[data.size()];
        String[] expenseVals = new String[data.size()];
        String[] incomeVals = new String[data.size()];
        String[] yVals = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> mPDeposit = data.get(i);
            String strDate = StringUtils.nullToEmpty((String) mPDeposit.get("date"));
            String expense = StringUtils.nullToEmpty((String) mPDeposit.get("expense"));
            // Commas and minus signs are stripped from the expense, and a parenthesised amount
            // becomes negative, so "(1,200.50)" ends up as "-1200.50". Income only has commas and
            // minus signs stripped, and the balance only has parentheses turned into a leading
            // minus.
            expense = expense.replaceAll(",", "").replaceAll("-", "");
            if (expense.indexOf("(") != -1) {
                expense = expense.replace("(", "-").replace(")", "");
            }
            String income = StringUtils.nullToEmpty((String) mPDeposit.get("income"));
            income = income.replaceAll(",", "").replaceAll("-", "");
            String strAmount = StringUtils.nullToEmpty((String) mPDeposit.get("subTotal"));
            if (strAmount.indexOf("(") != -1) {
                strAmount = strAmount.replace("(", "-").replace(")", "");
            }
            // The four arrays run in parallel, with index i for the same row in each, and that
            // index becomes the x position of every entry.
            xVals[i] = strDate;
            expenseVals[i] = expense;
            incomeVals[i] = income;
            yVals[i] = strAmount;
        }
        String[] labels = {getResources().getString(R.string.expense), getResources().getString(R.string.income), getResources().getString(R.string.balance)};

        chart.setDrawGridBackground(false);
        chart.setDescription("");

        chart.setHighlightEnabled(true);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);

        YAxis left = chart.getAxisLeft();
        left.setTextColor(textColor);
        // Lets the left axis fit the data range instead of always including zero, so negative
        // balances and large totals both stay readable.
        left.setStartAtZero(false);

        YAxis right = chart.getAxisRight();
        // Only the left axis is shown, so bars and lines are read against one scale.
        right.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setTextColor(textColor);

        ArrayList<String> xValsY = new ArrayList<>();
        for (int j = 0; j < xVals.length; j++) {
            xValsY.add(xVals[j]);
        }

        ArrayList lineData = new ArrayList<>();

        ArrayList<BarEntry> lineE2 = new ArrayList<>();

        // Each bar gets its own colour: a negative balance such as -50 uses the expense colour,
        // while zero or any positive value uses the income colour.
        int[] colors = new int[yVals.length];
        for (int i = 0; i < xVals.length; i++) {
            double value = StringUtils.parseDouble(yVals[i]);
            // In this chart API the second argument is the x index, which ties each bar to the
            // date label at the same position.
            lineE2.add(new BarEntry((float) value, i));
            if (value < 0) {
                colors[i] = Colors.expenseColor;
            } else {
                colors[i] = Colors.incomeColor;
            }
        }
        DataSet<BarEntry> set2 = new BarDataSet(lineE2, labels[2]);
        set2.setColors(colors);
        lineData.add(set2);

        BarData d1 = new BarData(xValsY, lineData);
        d1.setValueTextColor(textColor);

        ArrayList<LineDataSet> lineDataSet = new ArrayList<>();

        // Pass 0 builds the expense line and pass 1 the income line, matching labels[0] and
        // labels[1] and the colour chosen below.
        for (int y = 0; y < 2; y++) {

            ArrayList<Entry> lineEntries = new ArrayList<>();

            for (int j = 0; j < xVals.length; j++) {

                double value = 0;
                if (y == 0) {
                    value = StringUtils.parseDouble(expenseVals[j]);
                }
                if (y == 1) {
                    value = StringUtils.parseDouble(incomeVals[j]);
                }
                lineEntries.add(new Entry((float) value, j));
            }

            LineDataSet lineDataSet1 = new LineDataSet(lineEntries, labels[y]);
            lineDataSet1.setLineWidth(2.5f);
            lineDataSet1.setCircleSize(4f);
            lineDataSet1.setDrawCubic(true);
            int cColor = Colors.expenseColor;
            if (y == 1) {
                cColor = Colors.incomeColor;
            }
            lineDataSet1.setColor(cColor);
            lineDataSet1.setCircleColor(cColor);
            lineDataSet.add(lineDataSet1);
        }

        LineData d = new LineData(xValsY, lineDataSet);
        d.setValueTextColor(textColor);
        // Bar and line data share the xValsY labels, so a balance bar and its expense and income
        // points stand on the same date.
        CombinedData combinedData = new CombinedData(xValsY);
        combinedData.setData(d1);
        combinedData.setData(d);

        chart.setData(combinedData);
        chart.invalidate();

        // The legend is set up after the data is applied, and the second invalidate redraws with
        // these legend settings.
        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextColor(textColor);

        chart.invalidate();

    }

    private void queryExpenses(List<Map<String, Object>> data) {
        try {
            account = accountText.getText().toString();
            // When the number of selected names equals the number of configured names, the
            // selection counts as "All"; with names "A,B,C", a text of "C,A,B" gives 3 == 3.
            if (account != null && account.split(",").length == accountNames.length) {
                account = "All";
            }
            whereClause = "account"
                    + " in (" + ExpenseUtils.toQuotedList(accountText.getText().toString()) + ")";
            // For all accounts or an empty selection, the filter uses ExpenseManager.accountNames
            // instead of the text shown.
            if ("All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)) {
                whereClause = "account"
                        + " in (" + ExpenseUtils.toQuotedList(ExpenseManager.accountNames) + ")";
            }

            // Transfer rows are left out when the excludeTransfer setting is YES, and always when
            // all accounts or none are selected.
            if ("YES".equalsIgnoreCase(ExpenseUtils.getSetting(context, db,
                    "excludeTransfer", "NO"))
                    || "All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)) {
                whereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
            }
            String accountStr = accountText.getText()
                    .toString();
            if (!"".equals(accountStr) && accountStr.split(",").length > 1) {
                multiAccount = true;
            }
            String fromDate = fromDateButton.getText().toString();
            // With no from date, no lower bound is added and the query starts at the earliest row.
            if (!"".equals(fromDate)) {
                long fromDateL = ExpenseUtils.dayStart(fromDate);
                whereClause += " and expensed>=" + fromDateL;
            }
            // The upper bound starts from now, or from the end of the chosen to date.
            Calendar calendar = Calendar.getInstance();
            String toDate = toDateButton.getText().toString();
            if (!"".equals(toDate)) {
                calendar.setTimeInMillis(ExpenseUtils.dayEnd(toDate));
            }
            // The range is stretched to the end of the budget period that holds that day. With
            // firstDayOfMonth 15, a day of 20 moves to the next month and ends on its 14th, while
            // a day of 10 ends on the 14th of the same month. With the default of 1,
            // lastDayOfPeriod becomes the last day of the current month and there is no month
            // shift.
            int firstDayOfMonth = ExpenseUtils.getIntSetting(this, db,
                    "firstDayOfMonth", 1);
            // The period ends on the day before the configured first day of the month
            int lastDayOfPeriod = firstDayOfMonth - 1;
            if (lastDayOfPeriod < 1) {
                lastDayOfPeriod = calendar
                        .getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            if (calendar.get(Calendar.DAY_OF_MONTH) >= firstDayOfMonth
                    && firstDayOfMonth != 1) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, lastDayOfPeriod);
            // Moving the time to the last millisecond keeps every row of the final day inside the
            // range.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            long to = calendar.getTimeInMillis();
            whereClause += " and"
                    + " expensed<=" + to;
            // Ascending order puts the bars and points in date order from left to right.
            ExpenseUtils.loadMonthlyBalance(db, whereClause, data,
                    "expensed ASC", multiAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
        if (entry == null) {
            return;
        }
        entry.getVal();

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void shareChart() {

        // Captures the chart as it is drawn now, including any zoom or scroll.
        Bitmap bitmap = chart.getChartBitmap();
        String fileName = getIntent().getStringExtra("title") + ".png";
        // The email text names the accounts from the label, which shows the full list when "All"
        // was passed in.
        String accStr = getResources().getString(R.string.account) + ": " + accountText.getText().toString() + "\n";
        AccountLoader.emailChart(context, bitmap, fileName, accStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 2 is matched by case 2 in onOptionsItemSelected.
        menu.add(0, 2, 0, R.string.email_report).setIcon(
                R.drawable.ic_action_new_email).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // After going back, the home case breaks out of the switch and still returns through
            // super.
            case android.R.id.home:
                onBackPressed();
                break;
            case 2:
                shareChart();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
