/*
 * Draws a line chart that compares running daily totals of expenses, or of income, across months
 * the user ticks from the current month and the twelve before it. initViews wires an account
 * picker, a category picker and thirteen month checkboxes, and each change ends in updateChart.
 * updateChart calls loadData, which builds a where clause from the account and category texts and
 * fills dailyTotals through queryDailyTotals, then plots one line per entry of selectedMonths.
 * Tapping a point opens the transactions of that line's month, and the options menu switches
 * between expense and income mode, clearing the category.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartNewMonthlyCompare extends AppCompatActivity {
	/**
	 * Set true by loadData when the account text names more than one account, then passed as
	 * forAll so queryDailyTotals converts each amount by its account's currency; being static, it
	 * is shared by every instance of this activity.
	 */
	static boolean multipleAccounts;
	private TextView categoryView;
	private TextView accountView;
	private int textColor = Color.BLACK;
	private int lineColor = Colors.LINE;
	private ExpenseDatabase database;
	/**
	 * Starts as the "account" intent extra, then loadData overwrites it with the picked accounts
	 * or "All"; onValueSelected passes this value on to the opened activity.
	 */
	private String account="";
	private Context context = this;
	int selectionOffset=0;
	/**
	 * Rebuilt from scratch by loadData on every chart update.
	 */
	String whereClause="";
	
	protected LineChart chart;
	/**
	 * Keyed by "yyyy-MM-dd" day strings, holding the summed amount per day; updateChart looks days
	 * up with the same format, so both formats must stay identical.
	 */
	Map<String, Double> dailyTotals;
	/**
	 * Configured account names; loadData compares their count with the picked names to decide
	 * whether the selection means "All".
	 */
	String[] accountNames;
	/**
	 * Month labels in checkbox order, newest first; index i is both the dataset index in the chart
	 * and the index onValueSelected reads back.
	 */
	ArrayList<String> selectedMonths =new ArrayList<String>();
	/**
	 * True plots non-Income categories, false plots Income grouped by subcategory.
	 */
	boolean showExpense = true;
	private void initViews() {
		
		database = new ExpenseDatabase(this);
		
		Intent intent = getIntent();
		
		account = intent.getStringExtra("account");
		
		accountView = (TextView) findViewById(R.id.expenseAccount);
		// Text is set here before the TextWatcher below is attached, so this does not call
		// updateChart before the chart view has been found.
		accountView.setText(account);

		RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.accountLayout);
		String names = ExpenseUtils.getSetting(this,database, "MY_ACCOUNT_NAMES", "Personal Expense");
		// With "All" the view shows the full comma list, so later queries and the "All" check in
		// loadData work on concrete names.
		if("All".equals(account)) {
			accountView.setText(names);
		}
		// Split on commas with no trimming, so configured names must not carry spaces after
		// commas.
		accountNames = names.split(",");
		accountLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AccountLoader.showAccountChoiceDialog(context, accountNames, accountView);
			}
		});
		accountView.addTextChangedListener(new TextWatcher() {		
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateChart();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}   
		});

		categoryView = (TextView) findViewById(R.id.category);

		RelativeLayout categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
		
		categoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The dialog lists categories in expense mode but subcategories of Income in
				// income mode, matching the filter loadData applies later.
				String accounts = accountView.getText().toString();
				String quoted = ExpenseUtils.toQuotedList(accounts);
				String whereClause = "account in ("+quoted+") and "+(showExpense?"category!='Income'":"category='Income'");
				List<String>  categories = ExpenseUtils.getDistinctValues(database, whereClause, showExpense?"category":"subcategory");
				String[] items = categories.toArray(new String[categories.size()]);
				AccountLoader.showAccountChoiceDialog(context, items, categoryView);
			}
		});
	  
		categoryView.addTextChangedListener(new TextWatcher() {		
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateChart();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}   
		});

		final CheckBox m1 = (CheckBox)findViewById(R.id.m1);
		
		final CheckBox m2 = (CheckBox)findViewById(R.id.m2);
		

		final CheckBox m3 = (CheckBox)findViewById(R.id.m3);

		final CheckBox m4 = (CheckBox)findViewById(R.id.m4);

		final CheckBox m5 = (CheckBox)findViewById(R.id.m5);

		final CheckBox m6 = (CheckBox)findViewById(R.id.m6);

		final CheckBox m7 = (CheckBox)findViewById(R.id.m7);

		final CheckBox m8 = (CheckBox)findViewById(R.id.m8);

		final CheckBox m9 = (CheckBox)findViewById(R.id.m9);

		final CheckBox m10 = (CheckBox)findViewById(R.id.m10);

		final CheckBox m11 = (CheckBox)findViewById(R.id.m11);

		final CheckBox m12 = (CheckBox)findViewById(R.id.m12);

		final CheckBox m13 = (CheckBox)findViewById(R.id.m13);
	
        final ArrayList<String> labels = new ArrayList<String>();
		
		// the current month and the twelve before it, as "year-month"
		for(int i=0;i<13;i++)
		{
			// A fresh Calendar each pass, so each label is counted back from now; Calendar.add
			// rolls the year back when stepping past January.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -i);
			// Months are 1-based and not zero-padded, so March gives a label ending in "-3";
			// updateChart and onValueSelected split and parse this form.
			String label = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1);
			labels.add(label);
		}
		
		m1.setText(labels.get(0));
		m2.setText(labels.get(1));
		m3.setText(labels.get(2));
		m4.setText(labels.get(3));
		m5.setText(labels.get(4));
		m6.setText(labels.get(5));
		m7.setText(labels.get(6));
		m8.setText(labels.get(7));
		m9.setText(labels.get(8));
		m10.setText(labels.get(9));
		m11.setText(labels.get(10));
		m12.setText(labels.get(11));
		m13.setText(labels.get(12));
		
		// Reads the checkboxes' starting state from the layout; only m1 and m2 are read here, and
		// the click listener below rebuilds the list from all thirteen.
		if(m1.isChecked()) {
			selectedMonths.add(m1.getText().toString());
		}
		if(m2.isChecked()) {
			selectedMonths.add(m2.getText().toString());
		}

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				// Rebuilt on every click instead of adding or removing one label, so the order
				// always follows the checkboxes and stays aligned with the chart's dataset
				// indexes.
				selectedMonths =new ArrayList<String>();
				if(m1.isChecked()) {
					selectedMonths.add(labels.get(0));
				}
				if(m2.isChecked()) {
					selectedMonths.add(labels.get(1));
				}
				if(m3.isChecked()) {
					selectedMonths.add(labels.get(2));
				}
				if(m4.isChecked()) {
					selectedMonths.add(labels.get(3));
				}
				if(m5.isChecked()) {
					selectedMonths.add(labels.get(4));
				}
				if(m6.isChecked()) {
					selectedMonths.add(labels.get(5));
				}
				if(m7.isChecked()) {
					selectedMonths.add(labels.get(6));
				}
				if(m8.isChecked()) {
					selectedMonths.add(labels.get(7));
				}
				if(m9.isChecked()) {
					selectedMonths.add(labels.get(8));
				}
				if(m10.isChecked()) {
					selectedMonths.add(labels.get(9));
				}
				if(m11.isChecked()) {
					selectedMonths.add(labels.get(10));
				}
				if(m12.isChecked()) {
					selectedMonths.add(labels.get(11));
				}
				if(m13.isChecked()) {
					selectedMonths.add(labels.get(12));
				}
				updateChart();
			}
		};
		   
		m1.setOnClickListener(listener);
		m2.setOnClickListener(listener);
		m3.setOnClickListener(listener);
		m4.setOnClickListener(listener);
		m5.setOnClickListener(listener);
		m6.setOnClickListener(listener);
		m7.setOnClickListener(listener);
		m8.setOnClickListener(listener);
		m9.setOnClickListener(listener);
		m10.setOnClickListener(listener);
		m11.setOnClickListener(listener);
		m12.setOnClickListener(listener);
		m13.setOnClickListener(listener);
		
        // Must be found before updateChart runs, since updateChart and both TextWatchers use
        // chart.
        chart = (LineChart) findViewById(R.id.chart2);
        updateChart();
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onNothingSelected() {
			}
			@Override
			public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
				// Points still at a zero running total are ignored, so taps on empty early days
				// open nothing.
				if(e == null || e.getVal()==0)  return;
				
				// open the transactions of the month whose line was tapped
				String label = selectedMonths.get(dataSetIndex);
				// Appends firstDayOfMonth as the day; the lenient SimpleDateFormat accepts
				// single-digit month and day, so a label ending in "-3" with firstDayOfMonth 1
				// parses to the first of March at midnight.
				String dateString = label+"-"+ExpenseManager.firstDayOfMonth;
				try{
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date date = simpleDateFormat.parse(dateString);
		            Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					long mills1 = calendar.getTimeInMillis();
					calendar = Calendar.getInstance();
					calendar.setTime(date);
					// The end is the day before firstDayOfMonth in the next month at 23:59:59.999;
					// with firstDayOfMonth 1 and a March label this gives March 31, so the range
					// covers one billing month that may cross a calendar month.
					calendar.add(Calendar.MONTH, 1);
					calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					calendar.set(Calendar.MILLISECOND, 999);
					long millis2 = calendar.getTimeInMillis();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accountView.getText().toString())+") and category!='Income' ";
					// The expense clause is built first and replaced by an Income clause when
					// showExpense is false; the range uses >= at the start and < at the end.
					whereClause = "expensed>="+mills1 +" and expensed<"+millis2+" and "+  (!showExpense?"account in ("+ExpenseUtils.toQuotedList(accountView.getText().toString())+") and category='Income' ":whereClause);
							
					String category = categoryView.getText().toString();
					// Repeats the category filter loadData applies, so the opened list matches the
					// plotted line.
					if(!"".equals(category)) {
						if(showExpense) {
							whereClause += "and category in ("+ExpenseUtils.toQuotedList(category)+")";
						}
						else {
							whereClause += "and category='Income'";
							whereClause += "and subcategory in ("+ExpenseUtils.toQuotedList(category)+")";
						}
					}
					Intent intent = new Intent(context,ExpenseCategoryExpandableActivities.class);
					Bundle bundle = new Bundle();
					bundle.putString("account", account);
					bundle.putString("whereClause", whereClause);
					bundle.putString("title", label);
					intent.putExtras(bundle);
					startActivity(intent);
					
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        });
	}
	
	private void updateChart() {
		// Rebuilds the whole chart each call, reloading dailyTotals from the database first.
		chart.setVisibility(View.VISIBLE);
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        
    	loadData(list);
        String[] legends = selectedMonths.toArray(new String[]{});
    	chart.setDrawGridBackground(false);
        // no description text
    	chart.setDescription("");
    	// enable value highlighting
    	chart.setHighlightEnabled(true);
    	// enable touch gestures
    	chart.setTouchEnabled(true);
    	// enable drag-scaling
    	chart.setDragEnabled(true);
    	chart.setScaleEnabled(true);
    	// enable pinch zoom
    	chart.setPinchZoom(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(textColor);
        // The left axis may start above zero, so lines are scaled to their own range.
        leftAxis.setStartAtZero(false);

        
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
		xAxis.setTextColor(textColor);
        
        ArrayList<String> xVals = new ArrayList<String>();

        // X labels are 31 day-of-month numbers starting at firstDayOfMonth of the current month;
        // with firstDayOfMonth 25 they run 25, 26, ... up to the month's end, then 1, 2, and so
        // on.
        Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
		calendar.add(Calendar.DAY_OF_YEAR, -1);
        for(int i=0;i<31;i++)
        {
        	calendar.add(Calendar.DAY_OF_YEAR, 1);
        	xVals.add(""+calendar.get(Calendar.DAY_OF_MONTH));
        }
        
        // One Calendar reused for every month; year, month and day are set for each label before
        // any field is read.
        Calendar dayCalendar = Calendar.getInstance();
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        for(int i=0; i < selectedMonths.size(); i++) {
        	String label = selectedMonths.get(i);
        	String[] tokens = label.split("-");
        	
        	dayCalendar.set(Calendar.YEAR, StringUtils.parseInt(tokens[0]));
        	dayCalendar.set(Calendar.MONTH,StringUtils.parseInt(tokens[1])-1);

            ArrayList<Entry> yVals = new ArrayList<Entry>();
        
            double sum=0;
            dayCalendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
            // Length of the labelled month; the inner loop stops after this many points, so a
            // 28-day February gives 28 entries against the 31 labels.
            int lastDay = dayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        	// Steps back one day so the first add inside the loop lands on firstDayOfMonth.
        	dayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        	// running total of the month, day by day
        	for(int j=0;j<xVals.size()&&j!=lastDay;j++)
        	{
        		dayCalendar.add(Calendar.DAY_OF_YEAR, 1);
        		String key = DateUtils.formatDate(dayCalendar.getTimeInMillis(), "yyyy-MM-dd");
        		// Days with no rows count as zero, so the running sum stays flat across them.
        		double dailyTotal = nullToZero(dailyTotals.get(key));
        		sum += dailyTotal;
        		// The x index j matches the position in xVals, so day j of every month sits on the
        		// same column.
        		Entry chartEntry = new Entry((float)sum,j);
        		
        		yVals.add(chartEntry);
        	}
        
        	LineDataSet set1 = new LineDataSet(yVals, legends[i]);
        	set1.setLineWidth(2.5f);
        	set1.setCircleSize(4f);
        	set1.setColor(Colors.palette[i]);
        	dataSets.add(set1);
		}

        ChartData<LineDataSet> data = new LineData(xVals, dataSets);
        // Point values are hidden, and circles are switched off below once the data is set.
        data.setDrawValues(false);
        
        chart.setData(data);
        chart.invalidate();
        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextColor(textColor);
        
        List<LineDataSet> sets = chart.getData().getDataSets();

        for (LineDataSet set : sets)
            set.setDrawCircles(false);

        chart.invalidate();
	
        
	}
	public static double nullToZero(Double value) {
		// Turns an absent map value into zero so sums can add missing days.
		return value==null?0:value;
	}
	
    /**
     * Opens the database, walks the matching rows in the given order, adds each parsed amount to
     * its day's total and closes the database and cursor at the end.
     */
    static public void queryDailyTotals(ExpenseDatabase database, String whereClause, Map<String, Double> totals, final String order, boolean isExpense, boolean forAll) {
		database.open();
		Cursor cursor = database.queryExpenses(whereClause,order);
		if(totals == null) {
			totals= new HashMap<String, Double>();
		}
		if (cursor != null && cursor.moveToFirst()) {
			int accountColumnIndex = cursor.getColumnIndex("account");
			int amountColumnIndex = cursor.getColumnIndex("amount");
			int dateColumnIndex = cursor.getColumnIndex("expensed");
			int categoryColumnIndex = cursor.getColumnIndex("category");
			do {
				String account = cursor.getString(accountColumnIndex);
				String amountString = cursor.getString(amountColumnIndex);
				long timestamp = cursor.getLong(dateColumnIndex);
				String category = cursor.getString(categoryColumnIndex);
				HashMap<String, String> accountCurrencies = ExpenseManager.accountExchangeRates;
				// With forAll and a loaded exchange-rate map, each amount is converted using the
				// currency mapped to its account before summing.
				if (accountCurrencies != null&&forAll) {
					String currency = accountCurrencies.get(account);
					amountString = ExpenseUtils.convertAmount(amountString, currency);
				}
          
				
				String date = DateUtils.formatDate(timestamp, "yyyy-MM-dd");
				// Expense mode sums every row whose category is not Income and income mode only
				// Income rows, both compared without case, so rows outside the mode never reach
				// the map.
				if(isExpense&&!"Income".equalsIgnoreCase(category)) 
				{
					totals.put(date,nullToZero(totals.get(date))+ StringUtils.parseAmount(amountString));
				}
				if(!isExpense&&"Income".equalsIgnoreCase(category)) 
				{
					totals.put(date,nullToZero(totals.get(date))+ StringUtils.parseAmount(amountString));
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		database.close();

    	
    }
	private void loadData(List<Map<String, Object>> groupsList)
	{

		try {
			
			// Rebuilt from the account view on each call, replacing the intent value.
			account = accountView.getText().toString();

			String[] accounts = account.split(",");
			// Picking as many names as are configured counts as "All"; with configured "A,B",
			// picking "B,A" gives "All".
			if(account != null && accounts.length == accountNames.length) {
				account = "All";
			}
			
			whereClause = "account in ("+ExpenseUtils.toQuotedList(accountView.getText().toString())+")";		
			if("All".equalsIgnoreCase(account)|| "".equalsIgnoreCase(account)) {
				// "All" or an empty selection queries the account list held by ExpenseManager, not
				// the picked text.
				whereClause = "account in ("+ExpenseUtils.toQuotedList(ExpenseManager.accountNames)+")";		
			}
			String excludeTransfer = ExpenseUtils.getSetting(context,database, "excludeTransfer", "NO");

			// Account transfers are dropped when the setting is YES or when all accounts are
			// shown.
			if("YES".equalsIgnoreCase(excludeTransfer) || "All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)){
				whereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
			}
			String accountgroup = accountView.getText().toString();
			
			if(!"".equals(accountgroup) && accountgroup.split(",").length>1){
				multipleAccounts = true; 
			}
			String category = categoryView.getText().toString();
			if(!"".equals(category)) {
				if(showExpense) {
					// The clause so far ends in ")", so the appended "and" needs no leading space.
					whereClause += "and category in ("+ExpenseUtils.toQuotedList(category)+")";
				}
				else {
					whereClause = whereClause + "and category='Income'";
					whereClause += "and subcategory in ("+ExpenseUtils.toQuotedList(category)+")";
				}
			}
			dailyTotals = new HashMap<String, Double>();
			// The map is created here and passed in, so queryDailyTotals fills this field.
			queryDailyTotals(database,whereClause,dailyTotals,"expensed ASC",showExpense,multipleAccounts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A launched activity returning RESULT_OK may have changed transactions, so the chart is
		// reloaded.
		if(RESULT_OK == resultCode) {
			updateChart();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
	    setTitle(R.string.monthly_compare_chart);
		database = new ExpenseDatabase(this);
		
        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        int colorTheme = settings.getInt("THEME_COLOR", 0);	  
	   	// Theme 1 and themes above 3 get white chart text.
	   	if(colorTheme == 1 || colorTheme > 3) {
	   		textColor = Color.WHITE;
	   	}
		
		// The layout must be set before initViews, which looks up its views.
		setContentView(R.layout.chart_new_monthly_compare);
		initViews();
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the mode switch handled in onOptionsItemSelected; its title names the mode
		// it switches to.
		MenuItem item = menu.add(0, 0, 0, R.string.income);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId) {
		case 0: {
			showExpense = showExpense?false:true ;
			if(showExpense) {
				this.setTitle(R.string.monthly_expense_chart);
				item.setTitle(R.string.income);
			}
			if(!showExpense) {
				this.setTitle(R.string.monthly_income_chart);
				item.setTitle(R.string.expense);
			}
			
			// Category names differ between modes, so the filter is cleared; the category
			// TextWatcher reacts to this as well, and updateChart then runs in the new mode.
			categoryView.setText(null);
			updateChart();
			return true;
		}	
		// Home calls onBackPressed and then falls through to the default branch.
		case android.R.id.home:
			onBackPressed();
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

}
