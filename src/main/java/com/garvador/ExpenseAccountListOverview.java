/*
 * Shows income, expense and balance per week, month or year for one or more accounts, with running
 * totals and averages. onCreate reads the account and an optional row filter from the intent, then
 * wires the account picker dialog and two spinners whose selections call loadReport. loadReport
 * builds whereClause, loads rows through ExpenseUtils, adds cumulative totals and averages, and
 * binds the list. Tapping a row opens that period's transactions, and a RESULT_OK return reloads.
 * The picker's listeners call refresh after changing the account text, and emailReport renders the
 * last loaded rows and averages as HTML.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.TotalsColorAdapter;

import com.garvador.pro.R;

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

public class ExpenseAccountListOverview extends AppCompatActivity{
	
	private Context context=this;
	private TextView accountView;
	/**
	 * Replaced in onCreate by the intent's "account" extra, which may be null or "All". It is used
	 * as the fallback text when the picker confirms nothing and as the account passed to the
	 * chart.
	 */
	private String account="Personal Expense";
	private Spinner timeSpinner;
	private Spinner yearSpinner;
	private ListView listView;	
	private TotalsColorAdapter adapter;
	ExpenseDatabase db;	
	/**
	 * Rebuilt on each loadReport from the account text, extraFilter and the year range; row taps
	 * append a period range to it, so it always reflects the last load.
	 */
	String whereClause;
	int selectedIndex=0;	
	/**
	 * Row maps from the last load, holding keys such as date, dateRange, income, expense and
	 * subTotal, plus the running totals added in loadReport; emailReport reads the same list.
	 */
	List<Map<String, Object>> rows;	
	String dateFilter="";
	String transactionType="expense";
	ArrayList<String> timeOptions;
	/**
	 * Empty unless the intent carries "name"; otherwise it is appended after the account condition
	 * in every query, including row taps.
	 */
	String extraFilter="";
	/**
	 * True when the account text holds more than one comma-separated name; ConfirmListener and
	 * loadReport both set it, and it is passed to the row loaders.
	 */
	boolean multiAccount=false;
	/**
	 * Set by loadReport and reused by emailReport for its averages table.
	 */
	double expenseAverage = 0;
	double incomeAverage = 0;
	@Override protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);		
		ExpenseUtils.applyTheme(this, true);		
		setTitle(R.string.account_summary);		
		Resources resources = context.getResources();		
		db=new ExpenseDatabase(this);				
		setContentView(R.layout.expense_account_list_overview);		
		accountView = (TextView) findViewById(R.id.expenseAccount);	
		accountView.setText(getIntent().getStringExtra("account"));		
		RelativeLayout accountLayout=(RelativeLayout) findViewById(R.id.accountLayout);				
		
		// A comma-separated setting, "Personal Expense" by default; its names become the dialog
		// choices in this order.
		String sharedAccount = ExpenseUtils.getSetting(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
		
		final String[] accountNames=sharedAccount.split(",");
		final ArrayList accountList=new ArrayList(Arrays.asList(accountNames));		
		account=getIntent().getStringExtra("account");
		// A missing, empty or "All" account shows every configured name, so loadReport queries all
		// of them, while the field account keeps the value it was given.
		if(account==null||"".equals(account)){
			accountView.setText(sharedAccount);
		}
		if("All".equalsIgnoreCase(account)){
			accountView.setText(sharedAccount);		
		}
		// ExpenseAccountSummary's context menu opens this screen for one of its rows: "name" in the
		// grouping of its summary type "typeId" (1 and 8-12 are income), filtered as its row tap is.
		String item = getIntent().getStringExtra("name");
		if (item != null) {
			int typeId = getIntent().getIntExtra("typeId", 0);
			// Indexed by typeId, so typeId must lie in 0..12; the default 0 filters by category.
			String[] columns = { "category", "subcategory", "property", "payment_method", "status", "expense_tag", "category",
					"category", "subcategory", "expense_tag", "property", "status", "payment_method" };
			// The split limit 2 keeps later colons in the subcategory, so "Food:Lunch:Out" gives
			// "Food" and "Lunch:Out".
			String[] values = typeId == 6 ? item.split(":", 2) : new String[] { item };
			// Single quotes are doubled so a value like Kid's becomes Kid''s inside the SQL
			// literal.
			extraFilter = " AND " + columns[typeId] + "='" + values[0].replace("'", "''") + "'";
			// A blank subcategory after the colon adds no subcategory condition.
			if (values.length > 1 && !"".equals(values[1].trim())) {
				extraFilter += " AND subcategory='" + values[1].replace("'", "''") + "'";
			}
			extraFilter += typeId == 1 || typeId > 7 ? " AND category='Income'" : " AND category!='Income'";
			setTitle(item);
		}
		
		// The picker gets the same names and list used for the default account text, so its
		// indexes line up with accountNames.
		accountLayout.setOnClickListener(new AccountPicker(this, accountNames, accountList));		
		// The order matters: loadReport and row taps test positions 0 weekly, 1 monthly and 2
		// yearly.
		String[] weekSpinnerArray={resources.getString(R.string.weekly), resources.getString(R.string.monthly), resources.getString(R.string.yearly)};		
        timeOptions=new ArrayList<String>(Arrays.asList(weekSpinnerArray));
        
        ArrayAdapter<String> timeAdapter=new ArrayAdapter<String>(this,R.layout.simple_spinner_item, timeOptions);    
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);         
        timeSpinner=(Spinner)findViewById(R.id.timeSpinner);             
        timeSpinner.setAdapter(timeAdapter);        
        // Monthly by default. loadReport is not called directly in onCreate; it runs from the
        // spinners' selection callbacks.
        int timeMode=getIntent().getIntExtra("timeMode", 1);  
        
        timeSpinner.setSelection(timeMode);
        timeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){          
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            	loadReport();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }         
        });        
        
        ArrayList<String> spinnerArray=new ArrayList<String>();
        // Sorted descending so position 0 is the greatest entry. loadReport uses only the
        // position, asking getYearRange for offset -position.
        AccountLoader.loadAccounts(db, spinnerArray);
        Collections.sort(spinnerArray, Collections.reverseOrder());
        // "All" must stay last, because loadReport recognises it as position getCount()-1 and then
        // applies no date limit.
        spinnerArray.add("All");
        ArrayAdapter<String> yearAdapter=new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerArray);    
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    
        yearSpinner=(Spinner)findViewById(R.id.yearSpinner);             
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){          
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            	loadReport();                                        
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }         
        });
	}
		
   @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.account_list_overview_menu, menu);
    	return true;    	
    }    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one row taps use to open the transaction list, so changes made
        // there show after a reload.
        switch(requestCode){ 
        case (0): { 
            if (Activity.RESULT_OK == resultCode) {  
                loadReport();
            } 
            break; 
        }         
        }
    }  
    
    @SuppressWarnings({ "unchecked" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.email:
			emailReport(); return true;
		case R.id.chart:
			Intent intent=new Intent(context, ChartNewMonthlyEndBalance.class);
			Bundle bundle=new Bundle();
		    bundle.putString("title", getString(R.string.chart));
		    bundle.putString("type", "balance");	
		    // Passes the account from the intent, not the picker's current text.
		    bundle.putString("account", account);		  
		    intent.putExtras(bundle);
		 	context.startActivity(intent);		 
			return true;	
		// The action bar's home button behaves like back.
		case android.R.id.home:{
			onBackPressed();
			return true;
		}
		default:	
			return super.onOptionsItemSelected(item);
		}				
	}		

	/**
	 * Builds an HTML page with one small table per loaded row, in list order. Each table shows the
	 * period, then income, expense and balance for the period beside their running totals,
	 * followed by a table of the three averages. The page is passed to StringUtils.sendEmail as
	 * the body, with an attachment name, so it shows what the last loadReport produced.
	 */
	private void emailReport(){
		StringBuffer body=new StringBuffer();		
		String title = getResources().getString(R.string.app_name);
		body.append("<html><head><title>"+title+"</title></head>");	
		body.append("<body style='font-family:arial'>");
		body.append("<p><b>"+getResources().getString(R.string.account)+": "+accountView.getText().toString()+"</b></p>");				
		String month=(String)timeSpinner.getSelectedItem();
		String year=(String)yearSpinner.getSelectedItem();
		body.append("<p><b>"+getString(R.string.date)+": "+month+", "+year+"</b></p>");
		
		for(int row=0; row<rows.size(); row++){	
			Map<String, Object> map=rows.get(row);
			String bgcolor="#FFFFFF";
			// Integer division drops the remainder, so row/2*2 equals row only for even indexes:
			// rows 0, 2 and 4 get the tinted background, and odd rows stay white.
			if(row/2*2==row){
				bgcolor="#FCF6CF";
			}
			body.append("<table bgcolor="+bgcolor+" cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");					
			body.append("<tr align=center>");	
			String expense=(String)map.get("expense");
			String category=(String)map.get("name");
			if(expense==null||"".equals(expense)){
				String income=(String)map.get("income");
			}
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("date"), 0, "20%", "BLACK","left");				
			body.append("</tr>");
			body.append("<tr align=center>");		
			body=HtmlPageBuilder.appendCell(body, false, getString(R.string.income), 0, "20%", "BLACK","left");			
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("income"), 0, "20%", "GREEN","right");
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("incomeTotal"), 0, "20%", "GREEN","right");
			body.append("</tr>");
			body.append("<tr align=center>");	
			body=HtmlPageBuilder.appendCell(body, false, getString(R.string.expense), 0, "20%", "BLACK","left");			
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("expense"), 0, "20%", "RED","right");
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("expenseTotal"), 0, "20%", "RED","right");
			body.append("</tr>");
			
			bgcolor="BLACK";
			// The period balance is coloured by the sign of its parsed amount: positive green,
			// negative red, zero black; the running balance below follows the same rule.
			if(StringUtils.parseAmount((String)map.get("subTotal"))>0L){
				bgcolor="GREEN";			
			}
			if(StringUtils.parseAmount((String)map.get("subTotal"))<0L){
				bgcolor="RED";			
			}	
			String totalColor="BLACK";
			if(StringUtils.parseAmount((String)map.get("balanceTotal"))>0L){
				totalColor="GREEN";
			}
			if(StringUtils.parseAmount((String)map.get("balanceTotal"))<0L){
				totalColor="RED";
			}				
			body.append("<tr align=center>");	
			body=HtmlPageBuilder.appendCell(body, false, getString(R.string.balance), 0, "20%", "BLACK","left");
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("subTotal"), 0, "20%", bgcolor, "right");			
			body=HtmlPageBuilder.appendCell(body, false, (String)map.get("balanceTotal"), 0, "20%", totalColor, "right");					
			body.append("</tr>");				
			body.append("</table>");
			
		}
		body.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");
		body.append("<tr align=center>");	
		body=HtmlPageBuilder.appendCell(body, false, getString(R.string.average), 0, "20%", "BLACK","left");				
		body.append("</tr>");
		body.append("<tr align=center>");		
		body=HtmlPageBuilder.appendCell(body, false, getString(R.string.income), 0, "20%", "BLACK","left");			
		body=HtmlPageBuilder.appendCell(body, false, DateUtils.formatAmount(incomeAverage), 0, "20%", "GREEN","right");
		body=HtmlPageBuilder.appendCell(body, false, "&nbsp;", 0, "20%", "GREEN","right");
		body.append("</tr>");
		
		body.append("<tr align=center>");	
		body=HtmlPageBuilder.appendCell(body, false, getString(R.string.expense), 0, "20%", "BLACK","left");			
		body=HtmlPageBuilder.appendCell(body, false, DateUtils.formatAmount(expenseAverage), 0, "20%", "RED","right");
		body=HtmlPageBuilder.appendCell(body, false, "&nbsp;", 0, "20%", "RED","right");
		body.append("</tr>");	
		
		String bgcolor = "GREEN";		
		// A zero average balance is shown in black, and the sign decides between green and red
		// otherwise.
		if((incomeAverage-expenseAverage)<0){
			bgcolor = "RED";
		}else if((incomeAverage-expenseAverage)>0){
			bgcolor = "GREEN";
		}else {
			bgcolor ="BLACK";			
		}
		
		body.append("<tr align=center>");	
		body=HtmlPageBuilder.appendCell(body, false, getString(R.string.balance), 0, "20%", "BLACK","left");			
		body=HtmlPageBuilder.appendCell(body, false, DateUtils.formatAmount(incomeAverage-expenseAverage), 0, "20%", bgcolor,"right");
		body=HtmlPageBuilder.appendCell(body, false, "&nbsp;", 0, "20%", "BLACK", "right");
		body.append("</tr>");
		
		body.append("</table>");		
		body.append("</body></html>");
		
		// The second-resolution timestamp gives each sent report a distinct attachment name.
		String timeStamp=StringUtils.formatNow("yyyy-MM-dd-HHmmss");		
		String attachment = "EM-"+getResources().getString(R.string.account_summary)+"-"+timeStamp+".html";
		StringUtils.sendEmail(this, title+":"+attachment, getResources().getString(R.string.report_email_msg),
				body.toString(), attachment );		
	}

	/**
	 * Recomputes the whole report from the current account text and both spinners, then replaces
	 * the list adapter. Any exception, such as a date that fails to parse, is printed and stops
	 * the reload at that point.
	 */
	private void loadReport(){
		try{
			
			String name=accountView.getText().toString();
			// The comma-separated account text becomes the IN list, and the intent's row filter is
			// added after it.
			whereClause= "account in ("+ExpenseUtils.toQuotedList(name)+")"+extraFilter;
			
			rows=new ArrayList<Map<String, Object>>();			
			transactionType="expense"; 
			// Recomputed from the text on every load, so it follows the account text however that
			// text was changed.
			if(name !=null && name.split(",").length > 1){
				multiAccount = true;
			}else{
				multiAccount = false;
			}
			HashMap<String,String> sqliteYearRange = new HashMap<String, String>();
			// Fills "fromDate" and "toDate", which are parsed below with the same date format as
			// the year range.
			ExpenseAccountSummary.loadDateRange(db, sqliteYearRange);			
			
			SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat);
			// divisors for the averages: rows (at most 12), weeks (at most 52) and years
			long numberOfPeriods = 12;
			long numberOfYears = 1;
			long numberOfWeeks = 52;
			long numberOfMonths = 0;
			// Every position except the last ("All") limits rows to one range: position 0 gives
			// getYearRange(0), position 1 gives getYearRange(-1), and so on.
			if(yearSpinner.getSelectedItemPosition()<yearSpinner.getCount()-1){							
				String range=DateUtils.getYearRange(-yearSpinner.getSelectedItemPosition());
				
				String[] dateRange = range.split(" - ");
				Date from = sdf.parse(dateRange[0]);
				Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(from);
				Date to = sdf.parse(dateRange[1]);
				Calendar toCal = Calendar.getInstance();
				toCal.setTime(to);			
				
				// Moving the end to 23:59:59.999 includes entries made on the range's last day.
				toCal.set(Calendar.HOUR_OF_DAY, 23);
				toCal.set(Calendar.MINUTE, 59);
				toCal.set(Calendar.SECOND, 59);
				toCal.set(Calendar.MILLISECOND, 999);
				whereClause+=" AND expensed>="+fromCal.getTimeInMillis()+" AND expensed<="+toCal.getTimeInMillis();
				if(yearSpinner.getSelectedItemPosition() == 0){
					Calendar cal = Calendar.getInstance();
					Date now = cal.getTime();
					// For the current range, weeks and months count from its start to now: 100
					// days gives ceil(100/7)=15 weeks and ceil(1200/365)=4 months.
					numberOfWeeks = (long) Math.ceil(((now.getTime() - fromCal.getTime().getTime())/(1000d * 60 * 60 * 24)) / 7);										
					numberOfMonths = (long) Math.ceil(((now.getTime() - fromCal.getTime().getTime()) * 12)/(1000d * 60 * 60 * 24 * 365));							
				}else{
					// A past range keeps the default of 52 weeks unless it began before the first
					// entry.
					Date firstDate = sdf.parse(sqliteYearRange.get("fromDate"));
					Calendar firstCal = Calendar.getInstance();
					firstCal.setTime(firstDate);
					// the period starts before the first entry: count only from that entry
					if(fromCal.before(firstCal)){
						numberOfWeeks = (long) Math.ceil(((toCal.getTime().getTime() - firstCal.getTime().getTime())/(1000d * 60 * 60 * 24)) / 7);
						numberOfMonths = (long) Math.ceil(((toCal.getTime().getTime() - firstCal.getTime().getTime())*12d/(1000d * 60 * 60 * 24)) / 365);
					}
				}				
			}
			
			// The loader is picked by period position, and each returns rows newest first
			// ("expensed DESC").
			if(timeSpinner.getSelectedItemPosition() ==0 ){
				ExpenseUtils.loadRowsByWeek(db, whereClause, rows, "expensed DESC", multiAccount);
			}
			if(timeSpinner.getSelectedItemPosition() ==1){				
				ExpenseUtils.loadRowsByMonth(db, whereClause, rows, "expensed DESC", multiAccount);									
			}
			if(timeSpinner.getSelectedItemPosition() ==2){				
				ExpenseUtils.loadYearlyTotals(db, whereClause, rows, "expensed DESC", multiAccount);						
			}			
						
			// For "All", week and year counts span the first to the last entry. The end being
			// moved to the end of the day adds nearly one day to the span.
			if(yearSpinner.getSelectedItemPosition()==yearSpinner.getCount()-1 && sqliteYearRange.get("fromDate") != null && sqliteYearRange.get("toDate") != null){				
				Date from = sdf.parse(sqliteYearRange.get("fromDate"));
				Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(from);
				Date to = sdf.parse(sqliteYearRange.get("toDate"));
				Calendar toCal = Calendar.getInstance();
				toCal.setTime(to);
				toCal.set(Calendar.HOUR_OF_DAY, 23);
				toCal.set(Calendar.MINUTE, 59);
				toCal.set(Calendar.SECOND, 59);
				toCal.set(Calendar.MILLISECOND, 999);
				
				numberOfWeeks = (long) Math.ceil(((toCal.getTime().getTime() - fromCal.getTime().getTime())/(1000d * 60 * 60 * 24)) / 7);										
				numberOfMonths = (long) Math.ceil(((toCal.getTime().getTime() - fromCal.getTime().getTime())*12L/(1000d * 60 * 60 * 24)) / 365);
				// 400 days between the first and last entry gives ceil(400.99*12/365)=14 months,
				// so ceil(14/12)=2 years, and ceil(400.99/7)=58 weeks, which is capped to 52
				// below.
				numberOfYears = (long) Math.ceil((1l * numberOfMonths)/ 12d);				
			}
			
			double expenseTotal = 0;
			double incomeTotal = 0;			
			// Walks from the oldest row (last) to the newest, so each row's totals include every
			// earlier period. Incomes 100, 0 and 50 from oldest give incomeTotal 100, 100 and 150.
			for(int index=rows.size()-1;index>=0;index--){	
				Map<String, Object> row=rows.get(index);				
				incomeTotal+=StringUtils.parseAmount((String)row.get("income"));
				expenseTotal+=StringUtils.parseAmount((String)row.get("expense"));		
				row.put("incomeTotal", DateUtils.formatAmount(incomeTotal));
				row.put("expenseTotal", DateUtils.formatAmount(expenseTotal));
				row.put("balanceTotal", DateUtils.formatAmount(incomeTotal-expenseTotal));	
			}
			
			// The monthly average divides by the row count, capped at 12: 5 rows divide by 5 and
			// 20 rows by 12. With no rows the divisor becomes 1, giving 0.
			long numberOfTimes = rows.size();
			if(numberOfTimes <= 12){
				numberOfPeriods = numberOfTimes;
			}
			if(numberOfPeriods <= 0){
				numberOfPeriods = 1;
			}
			
			// Weekly averages never divide by more than 52 weeks, even for a multi-year "All"
			// range.
			if(numberOfWeeks > 52){
				numberOfWeeks = 52;
			}
			
			expenseAverage = expenseTotal / numberOfPeriods ;
			incomeAverage = incomeTotal / numberOfPeriods;	
			// The weekly view uses the week count and the yearly view the year count, while
			// monthly keeps the row-based divisor.
			if(timeSpinner.getSelectedItemPosition() == 0){				
				expenseAverage = expenseTotal / numberOfWeeks;
				incomeAverage = incomeTotal / numberOfWeeks;
			}
			if(timeSpinner.getSelectedItemPosition() == 2){
				expenseAverage = expenseTotal / numberOfYears;
				incomeAverage = incomeTotal / numberOfYears;
			}
			
			TextView incomeLabel = (TextView) findViewById(R.id.incomeLabel);
			TextView expenseLabel = (TextView) findViewById(R.id.expenseLabel);
			TextView balanceLabel = (TextView) findViewById(R.id.balanceLabel);
			
			incomeLabel.setText(getString(R.string.income)+" ("+getString(R.string.average)+")");
			expenseLabel.setText(getString(R.string.expense)+" ("+getString(R.string.average)+")");
			balanceLabel.setText(getString(R.string.balance)+" ("+getString(R.string.average)+")");
			
			TextView incomeAverageText = (TextView) findViewById(R.id.incomeAverage);
			TextView expenseAverageText = (TextView) findViewById(R.id.expenseAverage);
			TextView balanceAverageText = (TextView) findViewById(R.id.balanceAverage);
			
			incomeAverageText.setText(DateUtils.formatAmount(incomeAverage));
			expenseAverageText.setText(DateUtils.formatAmount(expenseAverage));
			balanceAverageText.setText(DateUtils.formatAmount(incomeAverage-expenseAverage));
			
			
			// A zero balance sets no colour, so the view keeps whatever colour it already had.
			if((incomeAverage-expenseAverage)<0){
				balanceAverageText.setTextColor(Colors.negativeColor);
			}
			if((incomeAverage-expenseAverage)>0){
				balanceAverageText.setTextColor(0xFF088A08);
			}
			
				// Keys are bound in order to the row views, so the running totals from the loop
				// above appear beside each period.
				listView=(ListView)this.findViewById(android.R.id.list);
				adapter=new TotalsColorAdapter(this, rows,R.layout.expense_account_list_overview_row,
		                new String[] {"date","dateRange","income","expense","subTotal","incomeTotal","expenseTotal","balanceTotal"},
		                new int[] {R.id.date, R.id.dateRange, R.id.text1,R.id.text2,R.id.text3,R.id.text4,R.id.text5, R.id.text6});			
				listView.setAdapter(adapter);	 
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {					
						Map<String, Object> map=(Map)parent.getItemAtPosition(position);
						String date = (String)map.get("date");
						
						if(date != null){
							date=date.replace("'", "''");							
						}
						try{

							String from="", to="";
							// Weekly rows carry their own "from - to" text in dateRange.
							if(timeSpinner.getSelectedItemPosition() == 0){
								String[] dateRangeArray=((String) map.get("dateRange")).split(" - ");
								from = dateRangeArray[0];
								to = dateRangeArray[1];	
							}
							if(timeSpinner.getSelectedItemPosition() == 1){																		
								// Monthly "date" is a year and month; appending firstDayOfMonth
								// makes a yyyy-MM-dd start, and the end is start plus one month
								// minus one day. A start on day 15 therefore ends on day 14 of the
								// next month.
								String selectedDate = date+"-"+ExpenseManager.firstDayOfMonth;
								Date fromDate = new SimpleDateFormat("yyyy-MM-dd").parse(selectedDate);
								from = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, selectedDate);								
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(fromDate.getTime());
								calendar.add(Calendar.MONTH, 1);								
								calendar.add(Calendar.DATE, -1);
								to = DateUtils.formatDate(calendar.getTimeInMillis(), ExpenseManager.dateFormat);
							}
							if(timeSpinner.getSelectedItemPosition() == 2){
								// Yearly "date" is a year; firstMonthOfYear plus one gives the
								// month number for the yyyy-MM-dd text, and the end is start plus
								// one year minus one day.
								String selectedDate = date+"-"+(ExpenseManager.firstMonthOfYear+1)+"-"+ExpenseManager.firstDayOfMonth;
								Date fromDate = new SimpleDateFormat("yyyy-MM-dd").parse(selectedDate);
								from = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, selectedDate);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(fromDate.getTime());
								calendar.add(Calendar.YEAR, 1);								
								calendar.add(Calendar.DATE, -1);
								to = DateUtils.formatDate(calendar.getTimeInMillis(), ExpenseManager.dateFormat);								
							}
							
							// The period bounds in milliseconds are appended to the current
							// whereClause, so the opened list keeps the same accounts and row
							// filter.
							String fromDate = String.valueOf(ExpenseUtils.dayStart(from));
							String toDate = String.valueOf(ExpenseUtils.dayEnd(to));
							String where=whereClause+ " AND expensed>="+fromDate;
							where+=" AND expensed<="+toDate;					
							Bundle bundle=new Bundle();
							Intent intent=new Intent(getContext(), ExpenseCategoryExpandableActivities.class);
							bundle.putString("title", from+" - "+to);
							bundle.putString("account", accountView.getText().toString());							
							bundle.putString("whereClause", where);
							bundle.putInt("highlightId", 1);
							intent.putExtras(bundle);
							// Request code 0 makes onActivityResult reload this report when the
							// opened screen returns RESULT_OK.
							startActivityForResult(intent, 0);					
						}catch(Exception e){
							e.printStackTrace();
						}					
				   }
				});	
			
		}
		catch(Exception e){
			e.printStackTrace();
		}				
	}
	/**
	 * Used by ConfirmListener as the fallback text when no account is checked.
	 */
	String getAccount() {
		return account;
	}
	TextView getAccountView() {
		return accountView;
	}
	Context getContext() {		
		return context;
	}	
	/**
	 * Entry point for the picker's listeners after they change the account text.
	 */
	void refresh() {
		loadReport();
	}

}
