/*
 * Lets the user choose accounts, a date range, a period (weekly, monthly or yearly) and a grouping
 * with optional filter values, then loads grouped rows from ExpenseDatabase and opens
 * ChartNewPeriodChart. onCreate looks up the views and wires their listeners. The OK handler
 * builds one SQL where clause from the account text, the two date labels and the spinner position,
 * and fills a list through an ExpenseUtils loader. startChart then flattens that list into
 * comma-joined strings inside a Bundle. The date pickers share one listener steered by dialogId.
 * The selection dialogs write comma-separated choices into text views, and later queries read
 * those choices back from the views.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.ExpenseDatabase;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.ui.StringUtils;
import app.ui.DateUtils;

public class ChartNewPeriod extends AppCompatActivity {
	
	/**
	 * Views are looked up in onCreate. The listeners read their current text instead of keeping
	 * copies, so the text on screen is the state each query uses.
	 */
	private TextView fromDateView;
	private TextView toDateView;
	private TextView accountView;
	private RadioButton weeklyButton;
	private RadioButton monthlyButton;
	private RadioButton yearlyButton;
	private TextView categoryLabelView;
	private Spinner chartTypeSpinner;
	private TextView categoryView;
	private TextView subcategoryView;
	private RelativeLayout subcategoryLayout;
	private RelativeLayout categoryLayout;
	private Context context = this;

	/**
	 * Replaced in onCreate by the intent's "account" extra; this default is used again when that
	 * extra is null or empty.
	 */
	private String accountName = "Personal Expense";
	
	/**
	 * Months here are 0-based, as Calendar and DatePicker give them; updateDateFields adds one
	 * before formatting.
	 */
	private int fromYear;
	private int fromMonth;
	private int fromDay;

	private int toYear;
	private int toMonth;
	private int toDay;
	
	
	ExpenseDatabase dbHelper;
	ArrayList<String> chartTypes;
	
	
	/**
	 * Tells the shared listener which date to write: 0 for the from date, 1 for the to date. It is
	 * set by onCreateDialog and onPrepareDialog each time a picker is prepared.
	 */
	int dialogId=0;
	
	ArrayList<String> selectedOptions = new ArrayList<String>();
	/**
	 * Set to true by the OK handler when the account text holds more than one comma-separated
	 * name, and passed to every ExpenseUtils loader.
	 */
	boolean multiAccount = false;
	
	/**
	 * Static, so every instance of this activity shares it. The OK handler adds the from/to map,
	 * then clears the list and refills it with period ranges when a period button is checked. Its
	 * size goes to the chart as the row count.
	 */
	static ArrayList<HashMap<String,String>> summaryRows = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Both date pickers use this listener. dialogId decides whether the chosen date becomes the
	 * from or the to date, and the labels are then redrawn from the stored parts.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if(dialogId==0){
				fromYear = year;
				fromMonth = monthOfYear;
				fromDay = dayOfMonth;
				
			}else if(dialogId==1){
				toYear = year;
				toMonth = monthOfYear;
				toDay = dayOfMonth;				
			}
			
			updateDateFields();
		}
	};
	
	/**
	 * Does nothing when list is null or empty, so no chart opens. Otherwise each row adds one x
	 * value (a date) and one y value (an amount) to two parallel comma-joined strings. These go
	 * into the chart's bundle with the titles, where clause and period.
	 */
	public static void startChart(Context ctx, List<Map<String, Object>> list, String title2,
			String viewType,String title,String accounts, String whereClause,String dateType,String category,int totalRows ) {
		
		if((list!=null)&&(list.size()!=0)){
			String xStr = "";
			String yStr = "";
			String[] dateRangeArray = new String[list.size()];
			String date = "";
			String amount = "0";
			double total = 0;
			for(int i=0;i<list.size();i++){
				Map<String, Object> map = list.get(i);				
				// This amount is kept only when viewType is none of expense, income or balance,
				// because each of those branches replaces it.
				amount = StringUtils.nullToEmpty((String) map.get("amount"));
				date = StringUtils.nullToEmpty((String) map.get("expenseDate"));
				
				// CATEGORY_VIEW rows carry their date under expenseDate; every other view type
				// reads the date key.
				if(viewType.equals("CATEGORY_VIEW")){
					date = StringUtils.nullToEmpty((String) map.get("expenseDate"));
				}else{
					date = StringUtils.nullToEmpty((String) map.get("date"));
				}
				
				// Only expense and income rows add to total, so a balance chart's total stays
				// zero. Commas are stripped first so the amount can be parsed, e.g. "1,250.00"
				// becomes "1250.00".
				if("expense".equalsIgnoreCase(viewType)){
					amount = StringUtils.nullToEmpty((String) map.get("expense"));
					amount = amount.replaceAll(",", "");
					total = DateUtils.addAmount(total, amount);						
				}
				if("income".equalsIgnoreCase(viewType)){
					amount = StringUtils.nullToEmpty((String) map.get("income"));
					amount = amount.replaceAll(",", "");
					total = DateUtils.addAmount(total, amount);						
				}
				if("balance".equalsIgnoreCase(viewType)){
					amount = StringUtils.nullToEmpty((String) map.get("subTotal"));
					// balances in parentheses are negative
					if(amount.indexOf("(")!=-1){
						amount = amount.replace("(", "-").replace(")", "");
					}
				}
			
			
				// Commas are removed for every view type, and any minus sign is dropped so the
				// plotted value is a magnitude. A balance of "(1,200)" becomes "-1,200", then
				// "-1200", then the formatted 1200 with its grouping commas stripped again.
				amount = amount.replaceAll(",", "");	
				if(amount.indexOf("-")!=-1){
					amount = DateUtils.formatAmount(amount.replace("-", "")).replaceAll(",", "");
				}
				
				// The first row starts both strings without a leading comma. Rows with dates d1,
				// d2 and amounts 1200, 300 give xStr "d1,d2" and yStr "1200,300".
				if(i==0){
					xStr = date;
					yStr = amount;
				}else{			
					xStr = xStr+","+date;
					yStr = yStr +","+amount;
				}
			
				// Only weekly charts fill dateRangeArray. For other periods every slot stays null,
				// and the array is still put in the bundle.
				if("weekly".equalsIgnoreCase(dateType)){					
					dateRangeArray[i] = StringUtils.nullToEmpty((String) map.get("dateRange"));				
				}
			}
		
			String totalText = DateUtils.formatAmount(total);
		
			// The chart activity reads the keys set below. "title" holds the short title the
			// caller passed as title, while "selectedItems" receives the full composed title the
			// caller passed as category.
			Intent intent = new Intent(ctx, ChartNewPeriodChart.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("xStr", xStr);
			bundle.putString("yStr", yStr);		
			bundle.putString("total", totalText);
			bundle.putString("title", title);
			bundle.putString("viewType", viewType);
			bundle.putString("dateType", dateType);
			bundle.putString("account", accounts);
			bundle.putString("whereClause", whereClause);
			bundle.putStringArray("dateRange", dateRangeArray);
			bundle.putString("selectedItems", category);
			bundle.putInt("count", totalRows);
			
			intent.putExtras(bundle);

			ctx.startActivity(intent);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this,true);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		setTitle(title);
		
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			);
		
		final Resources resources = context.getResources();
		
		// This one helper serves every distinct-value lookup and every chart loader the listeners
		// run.
		dbHelper = new ExpenseDatabase(ChartNewPeriod.this);
		
		accountName = getIntent().getStringExtra("account");
		
		if(accountName==null || "".equals(accountName)){
			accountName = "Personal Expense";
		}
		
		setContentView(R.layout.expense_chart_period);
		
		accountView = (TextView) findViewById(R.id.expenseAccount);
		accountView.setText(accountName);
		
		ImageButton editAccount = (ImageButton) findViewById(R.id.editAccount);
		
		// Account names come from the MY_ACCOUNT_NAMES setting as one comma-separated string. When
		// the intent asked for All, the whole string is shown, so every later query reads all
		// accounts back from accountView.
		String accountNames = ExpenseUtils.getSetting(context, dbHelper, "MY_ACCOUNT_NAMES","Personal Expense");
		final String[] names = accountNames.split(",");
		List<String> accounts = new ArrayList<String>(Arrays.asList(names));
		if("All".equalsIgnoreCase(accountName))
			accountView.setText(accountNames);
		
		// The choice dialog receives accountView itself, so a new choice takes effect through the
		// view's text the next time a list or chart is built.
		editAccount.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				AccountLoader.showAccountChoiceDialog(getContext(ChartNewPeriod.this),names,getAccountView(ChartNewPeriod.this));				
			}
		});
		
		ImageButton fromDatePickerButton = (ImageButton)findViewById(R.id.fromDatePickerButton);
		// showDialog ids 0 and 1 select the from and to pickers in onCreateDialog and
		// onPrepareDialog.
		fromDatePickerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
		});
		
		fromDateView = (TextView)findViewById(R.id.fromDate);		
		toDateView = (TextView)findViewById(R.id.toDate);
		ImageButton toDatePickerButton = (ImageButton)findViewById(R.id.toDatePickerButton);
		toDatePickerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		// get the current date
		final Calendar c = Calendar.getInstance();
		// The default range runs from the same day one year back through today. Opened on day 15
		// of month index 2 in year Y, from is Y-1, 2, 15 and to is Y, 2, 15.
		fromYear = c.get(Calendar.YEAR)-1;
		fromMonth = c.get(Calendar.MONTH);	
		fromDay = c.get(Calendar.DAY_OF_MONTH);
		
		

		toYear = c.get(Calendar.YEAR);
		toMonth = c.get(Calendar.MONTH);	
		toDay = c.get(Calendar.DAY_OF_MONTH);
		
				
		// Must run after both date views are found above, since it writes into fromDateView and
		// toDateView.
		updateDateFields();
		
		// The order of these labels defines spinner positions 0 to 5. The selection listener, the
		// categoryLayout click handler and the OK handler all branch on those positions.
		String[] spinnerArray = {
				resources.getString(R.string.category),
				resources.getString(R.string.subcategory),
				resources.getString(R.string.payee_payer),	
				resources.getString(R.string.payment_method),
				resources.getString(R.string.status),				
				resources.getString(R.string.tag)
		};		
		
		chartTypes = new ArrayList<String>(Arrays.asList(spinnerArray));
		
	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChartNewPeriod.this, R.layout.simple_spinner_item, chartTypes);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		chartTypeSpinner = (Spinner) findViewById(R.id.chartTypeSpinner);
		chartTypeSpinner.setAdapter(adapter);
		
		// Each change of grouping clears the chosen filter values, so values picked for one
		// grouping are not applied to another, and relabels the filter row. Only position 1
		// (subcategory) shows the subcategory row.
		chartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {			
				if(position==0){					 
					getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.category));
					getCategoryView(ChartNewPeriod.this).setText(null);
				}
				
				if(position==1){
					getSubcategoryLayout(ChartNewPeriod.this).setVisibility(View.VISIBLE);
					getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.category));
					getCategoryView(ChartNewPeriod.this).setText(null);
				}else{
					getSubcategoryLayout(ChartNewPeriod.this).setVisibility(View.GONE);
				}
				
				if(position==2){
					 getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.payee_payer));
					 getCategoryView(ChartNewPeriod.this).setText(null);
				}

				if(position==3){
					 getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.payment_method));
					 getCategoryView(ChartNewPeriod.this).setText(null);
				}
			
				if(position==4){
					 getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.status));
					 getCategoryView(ChartNewPeriod.this).setText(null);
				}
				
				if(position==5){
					 getCategoryLabelView(ChartNewPeriod.this).setText(resources.getString(R.string.tag));
					 getCategoryView(ChartNewPeriod.this).setText(null);
				}										
			}
		
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		});
	
		// THEME_COLOR picks the tint of the period selector. The value 1 or any value above 3 uses
		// the alternate tint; all others use the default.
		SharedPreferences pref = getSharedPreferences("MY_PORTFOLIO_TITLES",Context.MODE_PRIVATE);
		int theme = pref.getInt("THEME_COLOR",0);
		
		
		SegmentedGroup segmented3 = (SegmentedGroup) findViewById(R.id.rdGroup);
			    
	    int colorId = 0xFF009688;
		if(theme == 1 || theme > 3){
			colorId = 0xFF1DE9B6;
		}	
	    
		
	    segmented3.setTintColor(colorId);
	    
		weeklyButton = (RadioButton) findViewById(R.id.rdWeekly);
		monthlyButton = (RadioButton) findViewById(R.id.rdMonthly);
		yearlyButton = (RadioButton) findViewById(R.id.rdYearly);
		
		categoryLabelView = (TextView) findViewById(R.id.categoryLabel);
		categoryView = (TextView) findViewById(R.id.category);
		categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
		// Fills the multi-choice dialog with the distinct values of the column that matches the
		// current grouping, limited to the accounts shown in accountView. Positions 0 and 1 both
		// list categories; positions 2 to 5 also skip empty values and Income rows.
		categoryLayout.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if((chartTypeSpinner.getSelectedItemPosition()==0) || (chartTypeSpinner.getSelectedItemPosition()==1)){				
					
					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+")";
					List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"category");
					String[] parents = list.toArray(new String[list.size()]);
					
					showSelectionDialog(ChartNewPeriod.this, parents, getCategoryView(ChartNewPeriod.this));
				}
				
				if(chartTypeSpinner.getSelectedItemPosition()==2){

					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and property!='' and category!='Income'";
					List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"property");
					String[] parents = list.toArray(new String[list.size()]);
					
					showSelectionDialog(ChartNewPeriod.this, parents, getCategoryView(ChartNewPeriod.this));					
				}
				
				if(chartTypeSpinner.getSelectedItemPosition()==3){

					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and payment_method!='' and category!='Income'";
					
					List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"payment_method");
					String[] parents = list.toArray(new String[list.size()]);
					
					showSelectionDialog(ChartNewPeriod.this, parents, getCategoryView(ChartNewPeriod.this));					
				}
				
				if(chartTypeSpinner.getSelectedItemPosition()==4){

					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and status!='' and category!='Income'";
					List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"status");
					String[] parents = list.toArray(new String[list.size()]);
					
					showSelectionDialog(ChartNewPeriod.this, parents, getCategoryView(ChartNewPeriod.this));					
				}
				
				if(chartTypeSpinner.getSelectedItemPosition()==5){

					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and expense_tag!='' and category!='Income'";
					List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"expense_tag");
					// tags are stored comma-separated; collect each tag once
					List<String> tagList = new ArrayList<String>();
					// Keeps first-seen order: stored values "a,b" and "b,c" yield a, b, c.
					for(int i=0;i<list.size();i++){
						String[] ts = list.get(i).split(",");
						for(int j=0;j<ts.length;j++){
							if(!tagList.contains(ts[j])){
								tagList.add(ts[j]);
							}
						}
					}
					
					String[] parents = tagList.toArray(new String[tagList.size()]);
					
					showSelectionDialog(ChartNewPeriod.this, parents, getCategoryView(ChartNewPeriod.this));					
				}				
			}

		});
		
		subcategoryView = (TextView) findViewById(R.id.subcategory);
		subcategoryLayout = (RelativeLayout) findViewById(R.id.subcategoryLayout);
		// Lists subcategories of the shown accounts, narrowed to the chosen categories when any
		// are picked.
		subcategoryLayout.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String accounts = getAccountView(ChartNewPeriod.this).getText().toString();
				String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and subcategory!=''";
				String parent = getCategoryView(ChartNewPeriod.this).getText().toString();
				if(!"".equals(parent)){
					// Builds the IN list by hand, doubling single quotes so a name keeps its quote
					// inside SQL. Categories Food and Kid's give category IN ('Food','Kid''s').
					whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+") and subcategory!='' and category IN ('";
					String[] parents = parent.split(",");
					for(int i=0;i<parents.length;i++){
						if((i+1)<parents.length){
							whereClause = whereClause+parents[i].replace("'", "''")+"','";
						}else{
							whereClause = whereClause+parents[i].replace("'", "''")+"'";
						}						
					}
					whereClause = whereClause+")";
				}
				
				List<String> list = ExpenseUtils.getDistinctValues(dbHelper,whereClause,"subcategory");
				String[] parents = list.toArray(new String[list.size()]);
				showSelectionDialog(ChartNewPeriod.this, parents,getSubcategoryView(ChartNewPeriod.this));
			}
		});
		
		Button ok = (Button) findViewById(R.id.ok);
		StringUtils.styleButton(this,ok,-1);
		// Builds one where clause from the accounts, the date range and the grouping filter, loads
		// rows for the checked period, and opens the chart. An exception ends the handler and is
		// only printed.
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try {						
					String accounts = getAccountView(ChartNewPeriod.this).getText().toString();

					String[] names = accounts.split(",");
					String whereClause = "account in ("+ExpenseUtils.toQuotedList(accounts)+")";
					
					if((accounts!=null)&&(names.length>1)){
						multiAccount = true;
					}
					
					// ExpenseUtils.dayStart and dayEnd convert the label texts into the lower and
					// upper bounds compared with the expensed column.
					whereClause = whereClause+" and expensed>="+ExpenseUtils.dayStart(getFromDateView(ChartNewPeriod.this).getText().toString())+" and expensed<="+ExpenseUtils.dayEnd(getToDateView(ChartNewPeriod.this).getText().toString());
	
					String dateDuration = "monthly";
					int type =  chartTypeSpinner.getSelectedItemPosition();		
					
					// Holds the raw label texts and is handed to the period range helpers that
					// fill summaryRows.
					HashMap<String,String> map = new HashMap<String, String>();
					map.put("fromDate", getFromDateView(ChartNewPeriod.this).getText().toString());
					map.put("toDate", getToDateView(ChartNewPeriod.this).getText().toString());
					
					if((map.get("fromDate")!=null)&&(map.get("toDate")!=null)){
						summaryRows.add(map);
					}
					
					// Each checked period clears summaryRows before refilling it. Only when no
					// period is checked does the plain from/to map stay, added after any rows
					// already there.
					if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
						dateDuration = "weekly";
						summaryRows.clear();
						ExpenseAccountSummary.addWeeklyRanges(map, summaryRows);
					}
					if(getMonthlyButton(ChartNewPeriod.this).isChecked()){
						dateDuration = "monthly";
						summaryRows.clear();
						ExpenseAccountSummary.addMonthlyRanges(map, summaryRows);
					}
					
					if(getYearlyButton(ChartNewPeriod.this).isChecked()){
						dateDuration = "yearly";
						summaryRows.clear();
						ExpenseAccountSummary.addYearlyRanges(map, summaryRows);
					}
					
					// The composed title is accounts; from-to; period label; grouping, then the
					// picked values after a colon and, for subcategory, the subcategory after a
					// dash. An example is Personal Expense; from-to; Monthly; Category:
					// Food-Lunch.
					String title = "";
					
					title = accounts+"; "+getFromDateView(ChartNewPeriod.this).getText().toString()+"-"+getToDateView(ChartNewPeriod.this).getText().toString();							
					
					if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
						title = title + "; "+getWeeklyButton(ChartNewPeriod.this).getText();	
					}else if(getYearlyButton(ChartNewPeriod.this).isChecked()){
						title = title + "; "+getYearlyButton(ChartNewPeriod.this).getText();
					}else{
						title = title + "; "+getMonthlyButton(ChartNewPeriod.this).getText();
					}
					
					title = title + "; "+chartTypes.get(type);
					
					if(!"".equals(getCategoryView(ChartNewPeriod.this).getText().toString())){
						title = title + ": "+getCategoryView(ChartNewPeriod.this).getText().toString();
					}

					if(!"".equals(getSubcategoryView(ChartNewPeriod.this).getText().toString())
					 && type == 1){
						title = title + "-"+getSubcategoryView(ChartNewPeriod.this).getText().toString();
					}
					
					// Category grouping. An empty choice adds no category filter, and the chart
					// title becomes the all-categories string.
					if(type==0){
						boolean isCategoryIncome = false;
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();						
						String title1 = parentCategory;
						
						if("".equals(parentCategory)){
							title1 = getResources().getString(R.string.all_categories);
						}
					 
						// "".endsWith(x) is true only for an empty x, so the category filter is
						// added only when categories were picked.
						if((parentCategory!=null)&&("".endsWith(parentCategory))){
							
						}else{						
							whereClause = whereClause+" and category in ("+ExpenseUtils.toQuotedList(parentCategory.trim())+")";
														
						}	

						// The loaders run with the clause as built so far. The Income exclusion
						// appended below reaches only the where clause handed to the chart, not
						// these rows.
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){							
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);		
						}
						
						// Only the exact single choice Income (after trimming) switches the chart
						// to income amounts and leaves Income rows in the passed clause. A list
						// such as Food,Income stays an expense chart.
						String viewType = "expense";
						if("Income".equals(parentCategory.trim())){
							isCategoryIncome = true;
							viewType = "income";
						}

						if(!isCategoryIncome){
							whereClause = whereClause + " and category!="+"'"+"Income"+"'";
						}
						
						startChart(getContext(ChartNewPeriod.this),list,""+0,viewType,title1,accounts,whereClause,dateDuration,title,summaryRows.size());

					}
					
					
					// Subcategory grouping. The category and subcategory filters are each
					// optional, and no Income exclusion is appended here, so the passed clause can
					// include Income rows.
					if(type==1){
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();
						String subcategory = getSubcategoryView(ChartNewPeriod.this).getText().toString();
						
						if((parentCategory!=null)&&(!"".equals(parentCategory))){
							whereClause = whereClause+" and category in ("+ExpenseUtils.toQuotedList(parentCategory.trim())+")";
						}						
						
						if((subcategory!=null)&&(!"".equals(subcategory))){
							whereClause = whereClause+" and subcategory in ("+ExpenseUtils.toQuotedList(subcategory.trim())+")";
						}
						String title1 = parentCategory;
						
						if(!"".equals(parentCategory)){
							title1 = parentCategory;
						}else{
							title1 = getResources().getString(R.string.all_categories);
						}
					 
						// A picked subcategory names the chart parent:subcategory, e.g.
						// Food:Lunch, or :Lunch when no category was chosen.
						if(!"".equals(subcategory)){
							title1 = parentCategory+":"+subcategory;
						}else if("".equals(parentCategory)){
							title1 = getResources().getString(R.string.all_categories);
						}
												
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){							
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);		
						}
						
						String viewType = "expense";
						if("Income".equals(parentCategory.trim())){
							viewType = "income";
						}
						startChart(getContext(ChartNewPeriod.this),list,""+0,viewType,title1,accounts,whereClause,dateDuration,title,summaryRows.size());

					}
					
					// Payee/payer grouping filters the property column. The payment method, status
					// and tag branches that follow have the same shape, each with its own column
					// and label.
					if(type==2){
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();
						String title1 = "";
						if(!"".equals(parentCategory)){
							title1 = resources.getString(R.string.payee_payer)+": "+parentCategory;
						 }else{
							 title1 = resources.getString(R.string.payee_payer);
						 }
						
						if((parentCategory!=null)&&(!"".endsWith(parentCategory))){
							whereClause = whereClause+" and property in ("+ExpenseUtils.toQuotedList(parentCategory.trim())+")";
						}	
					
						
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);				
						}
						
						whereClause = whereClause + " and category!="+"'"+"Income"+"'";
					
						startChart(getContext(ChartNewPeriod.this),list,""+0,"expense",title1,accounts,whereClause,dateDuration,title,summaryRows.size());

					}
					
					if(type==3){
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();
						String title1 = "";
						if(!"".equals(parentCategory)){
							title1 = resources.getString(R.string.payment_method)+": "+parentCategory;
						}else{
							 title1 = resources.getString(R.string.payment_method);
						 }
						
						
						if((parentCategory!=null)&&(!"".endsWith(parentCategory))){
							whereClause = whereClause+" and payment_method in ("+ExpenseUtils.toQuotedList(parentCategory.trim())+")";
						}	
					
						
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);				
						}
						
						whereClause = whereClause + " and category!="+"'"+"Income"+"'";
					
						startChart(getContext(ChartNewPeriod.this),list,""+0,"expense",title1,accounts,whereClause,dateDuration,title,summaryRows.size());

					}
					
					if(type==4){
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();
						String title1 = "";
						if(!"".equals(parentCategory)){
							title1 = resources.getString(R.string.status)+": "+parentCategory;
						}else{
							title1 = resources.getString(R.string.status);
						}
						
						if((parentCategory!=null)&&(!"".endsWith(parentCategory))){
							whereClause = whereClause+" and status in ("+ExpenseUtils.toQuotedList(parentCategory.trim())+")";
						}	
					
						
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);				
						}
						
						whereClause = whereClause + " and category!="+"'"+"Income"+"'";
					
						startChart(getContext(ChartNewPeriod.this),list,""+0,"expense",title1,accounts,whereClause,dateDuration,title,summaryRows.size());

					}
										
					if(type==5){
						ArrayList<Map<String,Object>>   list = new ArrayList<Map<String,Object>>();
						String parentCategory = getCategoryView(ChartNewPeriod.this).getText().toString();
						String title1 = "";
						if(!"".equals(parentCategory)){
							title1 = resources.getString(R.string.tag)+": "+parentCategory;
						 }else{
							 title1 = resources.getString(R.string.tag);
						 }
						
						if((parentCategory!=null)&&(!"".endsWith(parentCategory))){
							// Tags use buildTagCondition instead of an IN list, since one row's
							// expense_tag can hold several comma-separated tags.
							whereClause = whereClause+" and  ("+ExpenseUtils.buildTagCondition("expense_tag", parentCategory.trim())+")";
						}
					
						if(getMonthlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByMonth(dbHelper, whereClause, list, "expensed ASC", multiAccount);
						}
						
						if(getWeeklyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadRowsByWeek(dbHelper,whereClause, list,"expensed ASC",multiAccount);
						}
						
						if(getYearlyButton(ChartNewPeriod.this).isChecked()){
							ExpenseUtils.loadYearlyTotals(dbHelper,whereClause, list,"expensed ASC",multiAccount);				
						}
						
						whereClause = whereClause + " and category!="+"'"+"Income"+"'";
					
						startChart(getContext(ChartNewPeriod.this),list,""+0,"expense",title1,accounts,whereClause,dateDuration,title,summaryRows.size());
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
			}
		});
		
		Button cancel = (Button) findViewById(R.id.cancel);
		StringUtils.styleButton(this,cancel,-1);
		// Returns RESULT_CANCELED with an empty intent to the caller.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
				
			}
		});
		
	}
	
	/**
	 * Activity's managed-dialog mechanism calls this once per id and reuses the dialog on later
	 * showDialog calls, which is why onPrepareDialog reloads the date. If building the picker
	 * throws, a picker at today's date without a first-day-of-week setting is returned.
	 */
	protected Dialog onCreateDialog(int id) {
		dialogId = id;
		switch (id) {
		case 0:
			try{
				DatePickerDialog dp = new DatePickerDialog(this,dateSetListener, fromYear, fromMonth, fromDay);				
				// DatePicker.setFirstDayOfWeek exists only from API 21, so older devices keep
				// their default week start.
				if (android.os.Build.VERSION.SDK_INT >= 21){
					dp.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				}							
				return dp;
				
			}catch(Exception e){
				Calendar c = Calendar.getInstance();
				return new DatePickerDialog(this,dateSetListener,c.get(Calendar.YEAR) ,c.get(Calendar.MONTH),	c.get(Calendar.DAY_OF_MONTH));	
			}
			
			
		case 1:			
			try{
				DatePickerDialog dp = new DatePickerDialog(this,dateSetListener, toYear, toMonth, toDay);
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					dp.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				}
				return dp;
				
			}catch(Exception e){
				Calendar c = Calendar.getInstance();
				return new DatePickerDialog(this,dateSetListener,c.get(Calendar.YEAR) ,c.get(Calendar.MONTH),	c.get(Calendar.DAY_OF_MONTH));	
				
			}
			
			

		}
		// Ids other than 0 and 1 get no dialog.
		return null;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		dialogId = id;
		switch (id) {
		case 0:
			((DatePickerDialog) dialog).updateDate(fromYear, fromMonth, fromDay);
			
			break;

		case 1:					
			((DatePickerDialog) dialog).updateDate(toYear, toMonth, toDay);
			break;
		}
	}
	
	/**
	 * Pre-checks the entries already listed in textView's comma-separated text; names not among
	 * selections are ignored. checked records taps as they happen and is read only on OK, so
	 * closing the dialog with back leaves the text unchanged.
	 */
	private void showMultiChoiceDialog(final String[] selections,final TextView textView){
		final int[] which = new int[selections.length];
		boolean[] selected = new boolean[which.length];
		final boolean[] checked = new boolean[which.length];
		String textViewValue = textView.getText().toString();
		if(textViewValue!= null && !"".equals(textViewValue)){
			List<String> list = new ArrayList<String> (Arrays.asList(selections));
			String[] subSelections = textViewValue.split(",");
			for(int i=0;i<subSelections.length;i++){
				int insert = list.indexOf(subSelections[i]);
				if((insert<which.length) && (insert != -1)){
					selected[insert] = true;
					checked[insert] = true;
				}
			}		
		}		
		
		new AlertDialog.Builder(ChartNewPeriod.this)
	     .setTitle(R.string.please_select)
	     .setMultiChoiceItems(selections, selected,	new DialogInterface.OnMultiChoiceClickListener() {
				 
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					 checked[which] = isChecked;							
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
				// Joins the checked entries in selections order, not tap order. With selections
				// A,B,C and B then A ticked, the text becomes A,B; with nothing ticked it becomes
				// empty.
				public void onClick(DialogInterface dialog, int which) {
					String values = "";
					for(int i=0;i<checked.length;i++){
						if(checked[i]){			
							if("".equals(values)){
								values = selections[i];
							}else{
								values = values + "," +selections[i]; 
							}					
						}
					}	

					textView.setText(values);					
				}
					
			})
			.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
				 // Reset clears the text, which every later query reads as no filter for that
				 // field.
				 public void onClick(DialogInterface dialog, int whichButton) {
					 textView.setText(null);
				 }
			})
			.show();	
	}
	
	/**
	 * These static accessors let the anonymous listeners reach this activity's views and date
	 * fields through an instance.
	 */
	static TextView getFromDateView(
			ChartNewPeriod chartNewPeriod) {		
		return chartNewPeriod.fromDateView;
	}
	
	static TextView getToDateView(
			ChartNewPeriod chartNewPeriod) {		
		return chartNewPeriod.toDateView;
	}
	
	static TextView getAccountView(
			ChartNewPeriod chartNewPeriod) {		
		return chartNewPeriod.accountView;
	}
	
	static RadioButton getWeeklyButton(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.weeklyButton;
	}
	
	static RadioButton getMonthlyButton(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.monthlyButton;
	}
	
	static RadioButton getYearlyButton(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.yearlyButton;
	}
	
	static TextView getCategoryLabelView(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.categoryLabelView;
	}
	
	static Spinner getChartTypeSpinner(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.chartTypeSpinner;
	}
	
	static TextView getCategoryView(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.categoryView;
	}
	
	static Context getContext(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.context;
	}
	
	static RelativeLayout getSubcategoryLayout(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.subcategoryLayout;
	}
	
	static TextView getSubcategoryView(
			ChartNewPeriod chartNewPeriod) {	
		return chartNewPeriod.subcategoryView;
	}
	
	
	/**
	 * These setters change only the stored date parts; the labels change after refreshDateLabels.
	 */
	static void setFromYear(
			ChartNewPeriod chartNewPeriod, int year) {
		chartNewPeriod.fromYear = year;
		
	}
	
	static void setFromMonth(
			ChartNewPeriod chartNewPeriod, int month) {
		chartNewPeriod.fromMonth = month;
		
	}
	
	static void setFromDay(
			ChartNewPeriod chartNewPeriod, int day) {
		chartNewPeriod.fromDay = day;
		
	}
	
	static void setToYear(
			ChartNewPeriod chartNewPeriod, int year) {
		chartNewPeriod.toYear = year;
		
	}
	
	static void setToMonth(
			ChartNewPeriod chartNewPeriod, int month) {
		chartNewPeriod.toMonth = month;
		
	}
	
	static void setToDay(
			ChartNewPeriod chartNewPeriod, int day) {
		chartNewPeriod.toDay = day;
		
	}
	
	static void showSelectionDialog(
			ChartNewPeriod chartNewPeriod,final String[] selections,
			final TextView textView) {
		
		chartNewPeriod.showMultiChoiceDialog(selections, textView);
		
	}
	
	
	/**
	 * Months are stored 0-based, so month index 2 is written as 3. The string is then converted
	 * from yyyy-MM-dd to ExpenseManager.dateFormat, and these label texts are what the OK handler
	 * queries with.
	 */
	private void updateDateFields() {
		
		String fromDate = ""+fromYear +"-"+(fromMonth+1)+"-"+fromDay ;
		fromDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, fromDate);		
		fromDateView.setText(fromDate);
		
		String toDate = ""+toYear +"-"+(toMonth+1)+"-"+toDay ;
		toDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, toDate);
		toDateView.setText(toDate);
				
	}

	
	
	/**
	 * The action bar's home button acts like the back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home)
		{
			onBackPressed();
	   		return true;
		}  
		return super.onOptionsItemSelected(item);
	}
	
	static void refreshDateLabels(
			ChartNewPeriod chartNewPeriod) {
		
		chartNewPeriod.updateDateFields();
	}
}
