/*
 * Shows each account group as a swipeable tab, plus a final "All" tab, and each tab summarises
 * expenses, income and balances for that group's accounts. The summaries are converted into the
 * group's own currency. onCreate opens the database, reads the transfer-exclusion setting and
 * calls setupPager. setupPager loads the group names and conversion factors into static fields,
 * then builds the pager; each AccountGroupFragment reads those fields when it fills its page. The
 * Edit menu opens the group editor for a result, and an OK result reloads the names and rates and
 * recreates every page. Tapping a group's account line opens a dialog that rewrites the group's
 * name and account list in the settings.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseAccountGroup extends AppCompatActivity {
    /**
     * Group names in page order, split from the comma-separated ACCOUNT_GROUP_NAME setting, with
     * "All" appended as the last entry by setupPager and onActivityResult. Page position i shows
     * accountGroupNames.get(i).
     */
    private static ArrayList<String> accountGroupNames = new ArrayList<String>();
    /**
     * Comma-separated list of every account, from MY_ACCOUNT_NAMES. The "All" tab shows it, and it
     * is the account list used for a group that has no ACCOUNT_GROUP_NAME_<group> setting.
     */
    public static String myAccountNames="Personal Expense";
    /**
     * Always accountGroupNames.size(), which the pager adapter reports as its page count; a value
     * of 1 means only "All" exists, so the tabs are hidden.
     */
    private static int pageCount = 1;
    private static AccountGroupPagerAdapter pagerAdapter;
    private Context activity = this;
    /**
     * Holds the same map object as ExpenseManager.accountExchangeRates, taken when the class is
     * initialised; it maps an account name to its rate string.
     */
    public static HashMap<String,String> currencyMap = ExpenseManager.accountExchangeRates;
    public static HashMap<String, HashMap<String,String>> accountDetails = new  HashMap<String, HashMap<String,String>>();
    /**
     * Group name to conversion-factor string, filled by loadExchangeRates; a value can be null
     * when no account uses the group's currency code. The shown code only adds or overwrites
     * entries and never removes one.
     */
    static HashMap<String,String> rateByGroup = new  HashMap<String,String>();
    /**
     * "YES", compared ignoring case, makes the income and expense drill-down queries drop rows
     * whose category or subcategory is not 'Account Transfer'; it is also passed to
     * computeSummary.
     */
    static String excludeTransfer="NO";
    /**
     * Static so that the static fragment and adapter classes can reach the database through
     * getDatabase(); it is assigned in onCreate before setupPager runs.
     */
    private static ExpenseDatabase database;
	private static ViewPager pager;
	private TabLayout tabLayout;
	private String selectedAccount="";
    /**
     * Builds "<group> (<currency>)". The ACCOUNT_GROUP_NAME_CURRENCY_<group> setting wins. If it
     * is unset, the fallback comes from BASE_CURRENCY_INDEX; when that is -1, the fallback is the
     * <name>_CURRENCY index of the name chosen by Default_Account_Index. For example, a stored
     * currency of "EUR" for group "Travel" gives "Travel (EUR)". An empty or null symbol gives
     * just "Travel".
     */
    public static String getGroupTitle(Context activity, ExpenseDatabase database,String groupName) {
        String title="";
        int defaultCurrencyIndex=-1;
        defaultCurrencyIndex=com.garvador.ExpenseUtils.getIntSetting(activity, database, "BASE_CURRENCY_INDEX", -1);
        if (defaultCurrencyIndex == -1) {
            int accountIndex=com.garvador.ExpenseUtils.getIntSetting(activity, database, "Default_Account_Index", -1);
            // Needs at least one entry in accountGroupNames; after setupPager the list always ends
            // with "All", so index 0 exists.
            String ACCOUNT_NAME= accountGroupNames.get(0);
            if (accountGroupNames != null) {
                // An index of -1 or one past the end keeps the first entry rather than failing.
                if (accountIndex< accountGroupNames.size() && accountIndex>=0) ACCOUNT_NAME= accountGroupNames.get(accountIndex);
            }
            // Leaves -1 when that name has no currency setting; the -1 is then handed to
            // currencyForIndex as the fallback.
            defaultCurrencyIndex=com.garvador.ExpenseUtils.getIntSetting(activity, database, ACCOUNT_NAME+"_CURRENCY",-1);
        }
        String currencySymbol=com.garvador.ExpenseUtils.getSetting(activity, database, "ACCOUNT_GROUP_NAME_CURRENCY_"+groupName, StringUtils.currencyForIndex(defaultCurrencyIndex));
		if (currencySymbol!=null &&!"".equals(currencySymbol)) title=groupName+" ("+currencySymbol+")";
		else title=groupName;
		return title;
	}
    /**
     * Works in two passes. The first pass maps each account's currency code to 1/rate. The second
     * pass gives each group with a stored currency code the factor for that code. setupPager must
     * call it after accountGroupNames is rebuilt, because the second pass walks that list.
     */
    private static void loadExchangeRates( Context activity){
        HashMap<String,String> exchangeRates= new HashMap<String,String>();
        try {
            // When MY_ACCOUNT_NAMES is unset, myAccountNames holds the default account. If a step
            // below throws, the catch skips every rate, and rateByGroup keeps whatever it held before.
            String[] accountName=myAccountNames.split(",");
            for(int i=0;i<accountName.length;i++){
                String accountKey=accountName[i];
                String rate=currencyMap.get(accountKey);
                // Accounts without a <name>_CURRENCY setting add no factor.
                int currencyIndex=com.garvador.ExpenseUtils.getIntSetting(activity, database, accountKey+"_CURRENCY",-1);
                if (currencyIndex!=-1) {
                    String t=Colors.currencies[currencyIndex];
                    // Keeps the text after the first ':' of the currency entry, for example
                    // "text:CODE" becomes "CODE". An entry with no ':' is kept whole, because
                    // indexOf returns -1 and substring(0) is used.
                    String currencycode=t.substring(t.indexOf(":")+1);
                    double dv=StringUtils.parseAmount(rate);
                    // Stores the reciprocal as text, for example a rate of "0.5" becomes "2.0".
                    // The dv>0 test means 1/dv never divides by zero. When two accounts share a
                    // currency code, the later account in myAccountNames overwrites the earlier
                    // one.
                    if (currencycode!=null && !"".equals(currencycode) && dv>0) exchangeRates.put(currencycode, ""+(1/dv));
                }
            }
            for(int i=0;i< accountGroupNames.size();i++){
                String grpName= accountGroupNames.get(i);
                // Groups with no stored currency code get no new entry here, so any older entry
                // stays in rateByGroup.
                String currencycode=com.garvador.ExpenseUtils.getSetting(activity, database, "ACCOUNT_GROUP_NAME_CURRENCY_"+grpName, "");
                if (currencycode!=null &&!"".equals(currencycode)){
                    // get returns null when no account in the first pass produced this code, so
                    // null is stored for the group.
                    rateByGroup.put(grpName, exchangeRates.get(currencycode));
                }
            }
        }
        catch ( Exception e ){e.printStackTrace();}
    }
    /**
     * The order of steps matters. The settings are read and the name list is built first. The
     * rates are loaded before the adapter exists, because every fragment converts its amounts with
     * rateByGroup. Only then are the pager, tabs and themed toolbar wired up, and the title is set
     * for the first page.
     */
    private void setupPager() {
        myAccountNames=com.garvador.ExpenseUtils.getSetting(activity, database, "MY_ACCOUNT_NAMES","Personal Expense");
        // When ACCOUNT_GROUP_NAME is empty, the list ends up holding only "All".
        accountGroupNames= new ArrayList<String>();
        String x=com.garvador.ExpenseUtils.getSetting(activity, database, "ACCOUNT_GROUP_NAME","");
        if (!"".equals(x)) {
            // Names are split on commas, so a group name cannot contain a comma.
            String[] a = x.split(",");
            accountGroupNames = new ArrayList<String>(Arrays.asList(a));
        }
        // "All" always sits at index pageCount-1.
        accountGroupNames.add("All");
        pageCount = accountGroupNames.size();
        loadExchangeRates(activity);
        pagerAdapter = new AccountGroupPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundColor(com.garvador.ExpenseUtils.getThemeColor(this));
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        appBar.setBackgroundColor(com.garvador.ExpenseUtils.getThemeColor(this));
        // Enables the up arrow whose android.R.id.home click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (pageCount==1) tabLayout.setVisibility(View.GONE);
        // The pager starts at item 0 here, so the first group's title and currency are shown.
        this.setTitle(getGroupTitle(activity, database, accountGroupNames.get(pager.getCurrentItem())));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int position) {
			}
			@Override
			public void onPageSelected(int position) {
				// Recomputes the title for the newly selected page, so the currency in the title
				// always matches the visible group.
				setTitle(getGroupTitle(getActivityContext(ExpenseAccountGroup.this), getDatabase(),(String) getGroupNames().get(getPager().getCurrentItem())));
			}
		});
    }

    /**
     * Chooses which page to show after another screen returns. The default is the group on the
     * current page, and an "account" extra replaces it. Bundle.getString yields null when the key
     * is absent, which then falls back to the old page index below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent iData) {
        super.onActivityResult(requestCode, resultCode, iData);
        if (accountGroupNames!=null &&pager!=null && pager.getCurrentItem()< accountGroupNames.size()){
            selectedAccount= accountGroupNames.get(pager.getCurrentItem());
        }
        if (iData !=null) {
			Bundle extras = iData .getExtras();
            if (extras !=null)
               selectedAccount= extras.getString("account");
		}
        // -1 is Activity.RESULT_OK; other results only update selectedAccount and leave the pages
        // alone.
        if (-1==resultCode) {
            try {
                // Saved before the list is rebuilt, so the old page index can be restored when no
                // name was chosen.
                int cPager=pager.getCurrentItem();
                accountGroupNames = new ArrayList<String>();
                String x = com.garvador.ExpenseUtils.getSetting(activity, database, "ACCOUNT_GROUP_NAME", "");
                if (!"".equals(x)) {
                    String[] a = x.split(",");
                    accountGroupNames = new ArrayList<String>(Arrays.asList(a));
                }
                accountGroupNames.add("All");
                pageCount = accountGroupNames.size();
                // Rates are reloaded because the editor may have changed group names or currency
                // codes.
                loadExchangeRates(activity);
                int currentItem;
                if (selectedAccount!=null && !"".equals(selectedAccount)) {
                    // Reopens the page by name, because adding or removing groups can shift the
                    // positions. For example, "Home" moving from index 1 to 2 still opens "Home".
                    currentItem = accountGroupNames.indexOf(selectedAccount);
                } else currentItem=cPager;
                // Because getItemPosition returns POSITION_NONE, this drops and recreates every
                // page, so each summary is reloaded with the new names and rates.
                pagerAdapter.notifyDataSetChanged();
                pager.setCurrentItem(currentItem);
                // Checked both ways, since the editor can both create the first group and remove
                // the last one.
                if (pageCount == 1) tabLayout.setVisibility(View.GONE);
                else tabLayout.setVisibility(View.VISIBLE);
                this.setTitle(getGroupTitle(activity, database, accountGroupNames.get(pager.getCurrentItem())));
            }
            catch( Exception e ){ e.printStackTrace();}
		}
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView for it to affect the inflated layout.
        com.garvador.ExpenseUtils.applyTheme(this);
        setContentView(R.layout.fragment_pager_new);
        // Created before both the setting read and setupPager, since both read settings through
        // this database.
        database = new ExpenseDatabase(this);
        excludeTransfer=com.garvador.ExpenseUtils.getSetting(activity, database, "excludeTransfer","NO");
        setupPager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the id that onOptionsItemSelected routes to the group editor.
        menu.add(0, 0, 0, R.string.edit).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case 0:
	            // Request code 0; an OK result comes back to onActivityResult, which reloads the
	            // groups.
	            startActivityForResult(new Intent(activity,ExpenseAccountGroupEditList.class), 0);
	            return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * One page of the pager, showing the summary for the group at accountGroupNames.get(position).
     * It keeps no data of its own beyond the views, and reads the outer class's static names,
     * rates, settings and database.
     */
    public static class AccountGroupFragment extends Fragment {
		int position;
        /**
         * Shadows the outer static field of the same name and is pointed at that same map in
         * loadSummary.
         */
        private HashMap<String, String> currencyMap=null;
        View rootView;
        /**
         * Comma-separated account list for this page's group; every query and drill-down on the
         * page filters on it.
         */
        private String accountName="";
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            // newInstance always supplies "num", so the fallback of 1 only applies to a fragment
            // created without arguments.
            position= getArguments()!=null? getArguments().getInt("num"):1;
        }

        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    rootView = inflater.inflate( R.layout.expense_account_group, container, false);
		    setHasOptionsMenu(true);
			return rootView;
		}
		/**
		 * The page index is stored in the arguments bundle rather than a field, so it is still
		 * there when the framework recreates the fragment.
		 */
		static AccountGroupFragment newInstance(int num) {
			AccountGroupFragment f = new AccountGroupFragment();
			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}
		/**
		 * Resolves the group's accounts, then fills the page. A group without its own
		 * ACCOUNT_GROUP_NAME_<group> setting falls back to every account. Any failure is printed
		 * and leaves the page partly filled.
		 */
		@Override
		public void onActivityCreated( Bundle savedInstanceState) {
		    super.onActivityCreated(savedInstanceState);
		    try{
                final String groupName= accountGroupNames.get(position);
                accountName=com.garvador.ExpenseUtils.getSetting(getActivity(), database, "ACCOUNT_GROUP_NAME_"+groupName, myAccountNames);
                TextView tvTitle =(TextView)rootView.findViewById(R.id.expenseAccount);
                // The "All" tab shows the full account list; a user group shows its stored list.
                tvTitle.setText((groupName.equals("All")? myAccountNames:accountName));
                tvTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "All" is not stored in ACCOUNT_GROUP_NAME, so it has nothing to edit;
                        // the dialog's position also depends on "All" never reaching it.
                        if (groupName.equals("All")) return;
                        openEditDialog(AccountGroupFragment.this,position);
                    }
                });
                loadSummary();
		    }catch(Exception e){e.printStackTrace();}
		}
		/**
		 * Fills the page in one pass. Four computeSummary calls, with modes 0 to 3, fill one
		 * shared result map with the daily, weekly, monthly and yearly expense, balance and income
		 * values read below. Every figure goes through the same pipeline: convertAmount with this
		 * group's rateByGroup factor, then formatAmount. Balances are coloured by sign; income
		 * figures are not. Each figure's row gets a click handler that opens
		 * ExpenseCategoryExpandableActivities with a matching where clause.
		 */
		private void loadSummary(){
			 HashMap<String,String> result = new   HashMap<String,String>();
			 List<String> key= new ArrayList<String>();			 
			 currencyMap=ExpenseAccountGroup.currencyMap;
			 String groupName =(String)getGroupNames().get(position);
			 com.garvador.ExpenseUtils.computeSummary(getDatabase(), accountName,ExpenseAccountGroup.excludeTransfer,currencyMap,0,result);
			 com.garvador.ExpenseUtils.computeSummary(getDatabase(), accountName,ExpenseAccountGroup.excludeTransfer,currencyMap,1,result);
			 com.garvador.ExpenseUtils.computeSummary(getDatabase(), accountName,ExpenseAccountGroup.excludeTransfer,currencyMap,2,result);
			 com.garvador.ExpenseUtils.computeSummary(getDatabase(), accountName,ExpenseAccountGroup.excludeTransfer,currencyMap,3,result);
			 // The order daily, weekly, monthly, yearly fixes the list rows 0 to 3 that the
			 // item-click handler below relies on.
			 key.add(result.get("daily_expense"));
			 key.add(result.get("weekly_expense"));
			 key.add(result.get("monthly_expense"));
			 key.add(result.get("yearly_expense"));
			 // Labels are paired with the four keys by index, so the resource needs at least four
			 // comma-separated entries.
			 String labels[]=getResources().getString(R.string.expense_summary_list) .split(",");
			 List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			 for (int i=0; i <key.size();i++) {
				 String exp=com.garvador.ExpenseUtils.convertAmount(key.get(i),rateByGroup.get(groupName));
				 String amount=DateUtils.formatAmount(exp);
				 Map<String, String> datum = new HashMap<String, String>(2);
				 datum.put("text", labels[i]);
				 datum.put("value", amount);
				 // The third column only shows a ">" marker on each row.
				 datum.put("arrow", ">");
				 data.add(datum);
			 }
			 SimpleAdapter adapter = new SimpleAdapter(getActivity() , data , R.layout.expense_summary_list,new String[] { "text", "value" ,"arrow"}, new int[] {R.id.text1 ,R.id.text2,R.id.text3});
			 ListView historyList = (ListView)rootView.findViewById(R.id.summaryList);
			 historyList.setAdapter(adapter);
			 historyList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
					Intent intent=null;
					String whereClause="";
					   // Today runs from 00:00:00.000 to 23:59:59.999 local time. Income rows are
					   // excluded so that the breakdown matches an expense total.
					   if (position == 0) {
								Calendar today=Calendar.getInstance();
								today.set(Calendar.HOUR_OF_DAY, 0);
								today.set(Calendar.MINUTE, 0);
								today.set(Calendar.SECOND, 0);
								today.set(Calendar.MILLISECOND, 0);
								long fDate= today.getTimeInMillis();
								today.set(Calendar.HOUR_OF_DAY, 23);
								today.set(Calendar.MINUTE, 59);
								today.set(Calendar.SECOND, 59);
								today.set(Calendar.MILLISECOND, 999);
								long eDate=today.getTimeInMillis();
								whereClause= "expensed>="+fDate+" AND expensed<="+eDate+" AND category!='Income'";
			            	}
			            else if (position == 1){
			            		// The date helpers are called with an empty account, and the
			            		// resulting " AND account=''" is cut out so that the group's IN
			            		// list can be appended instead. The expense rows pass 2 as the
			            		// third argument, the balance rows pass 0 and the income rows pass
			            		// 1.
			            		whereClause=DateUtils.getWeekWhere(0,"", 2).replace(" AND account=''", "");
			            }
			            else if (position == 2){
			            		whereClause=DateUtils.getMonthWhere(0,"", 2).replace(" AND account=''", "");
			            }
			            else if (position == 3){
			            		whereClause=DateUtils.getYearWhere(0,"", 2).replace(" AND account=''", "");
			            }
			        	// toQuotedList turns the comma-separated account names into the contents
			        	// of the SQL IN list.
			        	whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
			        	if ("YES".equalsIgnoreCase(ExpenseAccountGroup.excludeTransfer))
						  whereClause+=" AND  (category!='Account Transfer'  OR subcategory!='Account Transfer' )";
			        	Bundle b= new Bundle();
						intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						// Passing the activity title lets the breakdown show the group name with
						// its currency.
						b.putString("title", getActivity().getTitle().toString());
				    	b.putString("account", accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
			       }
			 });
			 TextView balance=(TextView)rootView.findViewById(R.id.balance);
		     // The all-time balance counts transactions up to the current moment for this group's
		     // accounts.
		     String whereClause=com.garvador.ExpenseUtils.buildWhereClause("expensed<="+StringUtils.nowMillis(),"All",accountName,"NO");
		     String bValue=com.garvador.ExpenseUtils.getBalance(getDatabase(),whereClause,currencyMap);
		     bValue=com.garvador.ExpenseUtils.convertAmount(bValue, rateByGroup.get(groupName));
			 bValue=DateUtils.formatAmount(bValue);
		     balance.setText(bValue);
		     // The colour is chosen from the formatted text: a leading '-' means negative.
		     balance.setTextColor(bValue.startsWith("-")?Colors.negativeColor:Colors.positiveColor);
		 //Monthly Balance
	   	     String exp=result.get("monthly_balance");
			 TextView monthlyBalance=(TextView)rootView.findViewById(R.id.thisMonthBalance);
		     exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	    	 monthlyBalance.setText(exp);
	    	 monthlyBalance.setTextColor(exp.startsWith("-")?Colors.negativeColor:Colors.positiveColor);	
		  //MonthEnd Balance
	    	 Calendar cal=Calendar.getInstance();
	    	 // The month-end date honours a custom month start. The last day is firstDayOfMonth-1,
	    	 // and a start of 1 gives the calendar month's last day. Once today has reached a
	    	 // start other than 1, the period ends next month. For example, with a start of 15, 20
	    	 // March gives 14 April and 10 March gives 14 March; with a start of 1, 20 March gives
	    	 // 31 March.
	    	 int firstDayOfMonth=com.garvador.ExpenseUtils.getIntSetting(getActivity(), getDatabase(), "firstDayOfMonth",1);
	    	 int lastDayofMonth=(firstDayOfMonth-1);
	    	 if (lastDayofMonth<1) lastDayofMonth=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	 if (cal.get(Calendar.DAY_OF_MONTH)>=firstDayOfMonth && firstDayOfMonth!=1) cal.add(Calendar.MONTH, 1);
	    	 cal.set(Calendar.DAY_OF_MONTH,lastDayofMonth);
	    	 cal.set(Calendar.HOUR_OF_DAY, 23);
             cal.set(Calendar.MINUTE, 59);
             cal.set(Calendar.MINUTE, 59);
             cal.set(Calendar.SECOND, 59);
             cal.set(Calendar.MILLISECOND, 999);
	    	 String whereClause1=com.garvador.ExpenseUtils.buildWhereClause("expensed<="+cal.getTimeInMillis(),"All",accountName,"NO");
		     // From here on, whereClause1 holds the balance amount rather than a where clause.
		     whereClause1=com.garvador.ExpenseUtils.getBalance(getDatabase(),whereClause1,currencyMap);
		     TextView monthEndBalance=(TextView)rootView.findViewById(R.id.monthEndBalance);
			 whereClause1=com.garvador.ExpenseUtils.convertAmount(whereClause1, rateByGroup.get(groupName));
		     whereClause1=DateUtils.formatAmount(whereClause1);
			 monthEndBalance.setText(whereClause1);
			 monthEndBalance.setTextColor(whereClause1.startsWith("-")?Colors.negativeColor:Colors.positiveColor);
			//Weekly Balance
	       	 exp=result.get("weekly_balance");
			 TextView weeklyBalance=(TextView)rootView.findViewById(R.id.thisWeekBalance);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 weeklyBalance.setText(exp);	
	       	 weeklyBalance.setTextColor(exp.startsWith("-")?Colors.negativeColor:Colors.positiveColor);
		    //Daily Balance
	       	 exp=result.get("daily_balance");
			 TextView dailyBalance=(TextView)rootView.findViewById(R.id.todayBalance);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 dailyBalance.setText(exp);	
	       	 dailyBalance.setTextColor(exp.startsWith("-")?Colors.negativeColor:Colors.positiveColor);
	       	//Yearly Balance
	       	 exp=result.get("yearly_balance");
			 TextView yearlyBalance=(TextView)rootView.findViewById(R.id.yearToDateBalance);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 yearlyBalance.setText(exp);	
	       	 yearlyBalance.setTextColor(exp.startsWith("-")?Colors.negativeColor:Colors.positiveColor);
	       	 //Yearly Income
	       	 exp=result.get("yearly_income");
			 TextView incomeYearly=(TextView)rootView.findViewById(R.id.income);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 incomeYearly.setText(exp);	
	       	 //Monthly Income
	       	 exp=result.get("monthly_income");
			 TextView monthlyIncome=(TextView)rootView.findViewById(R.id.thisMonthIncome);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	         monthlyIncome.setText(exp);	
	         //Daily Income
	         exp=result.get("daily_income");
			 TextView dailyIncome=(TextView)rootView.findViewById(R.id.todayIncome);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 dailyIncome.setText(exp);	
	       	 //Weekly Income
	       	 exp=result.get("weekly_income");
			 final TextView weeklyIncome=(TextView)rootView.findViewById(R.id.thisWeekIncome);
			 exp=com.garvador.ExpenseUtils.convertAmount(exp, rateByGroup.get(groupName));
			 exp=DateUtils.formatAmount(exp);
	       	 weeklyIncome.setText(exp);	
	       	 //Month End Balance
	      	 LinearLayout menuLayout=(LinearLayout)rootView.findViewById(R.id.monthEndBalanceLayout);
		     LinearLayout menuLayout1=(LinearLayout)rootView.findViewById(R.id.thisMonthBalanceLayout);
		     LinearLayout menuLayout2=(LinearLayout)rootView.findViewById(R.id.thisWeekBalanceLayout);
		     LinearLayout menuLayout3=(LinearLayout)rootView.findViewById(R.id.todayBalanceLayout);
		     LinearLayout menuLayout4=(LinearLayout)rootView.findViewById(R.id.yearToDateBalanceLayout);
		     LinearLayout menuLayout5=(LinearLayout)rootView.findViewById(R.id.todayIncomeLayout);
		     LinearLayout menuLayout6=(LinearLayout)rootView.findViewById(R.id.thisWeekIncomeLayout);
		     LinearLayout menuLayout7=(LinearLayout)rootView.findViewById(R.id.thisMonthIncomeLayout);
		     LinearLayout menuLayout8=(LinearLayout)rootView.findViewById(R.id.incomeLayout);
		     LinearLayout balanceLayout=(LinearLayout)rootView.findViewById(R.id.balanceLayout);
		     balanceLayout.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	// Rebuilt at click time, so the balance drill-down uses the moment of the
				    	// tap, not the moment the page loaded.
				    	String whereClause=com.garvador.ExpenseUtils.buildWhereClause("expensed<="+StringUtils.nowMillis(),"All",accountName,"NO");
				    	Bundle b= new Bundle();
				    	Intent intent= new  Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						b.putString("title", getActivity().getTitle().toString());
				    	b.putString("account", accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
					}
			 });
		     menuLayout.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Repeats the month-end calculation at click time, with the same rules and
			    	// examples as the displayed month-end balance.
			    	Calendar cal=Calendar.getInstance();
			    	 int firstDayOfMonth=com.garvador.ExpenseUtils.getIntSetting(getActivity(), getDatabase(), "firstDayOfMonth",1);
			    	 int lastDayofMonth=(firstDayOfMonth-1);
			    	 if (lastDayofMonth<1) lastDayofMonth=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			    	 if (cal.get(Calendar.DAY_OF_MONTH)>=firstDayOfMonth && firstDayOfMonth!=1) cal.add(Calendar.MONTH, 1);
			    	 cal.set(Calendar.DAY_OF_MONTH,lastDayofMonth);
			    	 cal.set(Calendar.HOUR_OF_DAY, 23);
		             cal.set(Calendar.MINUTE, 59);
		             cal.set(Calendar.MINUTE, 59);
		             cal.set(Calendar.SECOND, 59);
		             cal.set(Calendar.MILLISECOND, 999);
			    	 String whereClause=com.garvador.ExpenseUtils.buildWhereClause("expensed<="+cal.getTimeInMillis(),"All",accountName,"NO");
			    	 Bundle b= new Bundle();
			    	 Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						b.putString("title", getActivity().getTitle().toString());
					    b.putString("account", accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
				    }
		     });
		     menuLayout1.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    // Balance rows use mode 0 and never add the transfer exclusion.
				    String whereClause=DateUtils.getMonthWhere(0,"", 0).replace(" AND account=''", "");
				    whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
				    Bundle b= new Bundle();
				    Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
				    b.putString("title", getActivity().getTitle().toString());
				    b.putString("account", accountName);
				    b.putString("whereClause",whereClause );
				    intent.putExtras(b);
				    startActivityForResult(intent,0);
				    }
			     });
			     menuLayout2.setOnClickListener(new OnClickListener() {
					    @Override
					    public void onClick(View v) {
			                String whereClause=DateUtils.getWeekWhere(0,"", 0).replace(" AND account=''", "");
			                whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
					     	Bundle b= new Bundle();
							Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
							b.putString("title", getActivity().getTitle().toString());
					    	b.putString("account", accountName);
							b.putString("whereClause",whereClause );
							intent.putExtras(b);
							startActivityForResult(intent,0);
					    }
				});
			     menuLayout3.setOnClickListener(new OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	Calendar today=Calendar.getInstance();
					    	today.set(Calendar.HOUR_OF_DAY, 0);
							today.set(Calendar.MINUTE, 0);
							today.set(Calendar.SECOND, 0);
							today.set(Calendar.MILLISECOND, 0);
							long fDate= today.getTimeInMillis();
							today.set(Calendar.HOUR_OF_DAY, 23);
							today.set(Calendar.MINUTE, 59);
							today.set(Calendar.SECOND, 59);
							today.set(Calendar.MILLISECOND, 999);
							long eDate=today.getTimeInMillis();
							// Today's balance drill-down keeps income and transfer rows, unlike
							// the today expense row of the list.
							String whereClause= "expensed>="+fDate+" AND expensed<="+eDate;
							whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
							Bundle b= new Bundle();
							Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
							b.putString("title", getActivity().getTitle().toString());
					    	b.putString("account",accountName);
							b.putString("whereClause",whereClause );
							intent.putExtras(b);
							startActivityForResult(intent,0);
					    }
				});
                menuLayout4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String whereClause=DateUtils.getYearWhere(0,"", 0).replace(" AND account=''", "");
                        whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
					     Bundle b= new Bundle();
					     Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
					     b.putString("title", getActivity().getTitle().toString());
					     b.putString("account",accountName);
					     b.putString("whereClause",whereClause );
					     intent.putExtras(b);
					     startActivityForResult(intent,0);
				    }
			    });
                menuLayout8.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // Income drill-downs use mode 1 and add the transfer exclusion when
                       // excludeTransfer is "YES".
                       String whereClause= DateUtils.getYearWhere(0, "", 1).replace(" AND account=''", "");
                       whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
					    if ("YES".equalsIgnoreCase(ExpenseAccountGroup.excludeTransfer))
						  whereClause+=" AND  (category!='Account Transfer'  OR subcategory!='Account Transfer' )";
					    Bundle b= new Bundle();
						Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						b.putString("title", getActivity().getTitle().toString());
						b.putString("account",accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
                    }
                });
                menuLayout7.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       String whereClause= DateUtils.getMonthWhere(0, "", 1).replace(" AND account=''", "");
                       whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
					    if ("YES".equalsIgnoreCase(ExpenseAccountGroup.excludeTransfer))
						  whereClause+=" AND  (category!='Account Transfer'  OR subcategory!='Account Transfer' )";
					    Bundle b= new Bundle();
						Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						b.putString("title", getActivity().getTitle().toString());
						b.putString("account",accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
                    }
                });
                menuLayout5.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       String whereClause;
                       Calendar today=Calendar.getInstance();
                       today.set(Calendar.HOUR_OF_DAY, 0);
					   today.set(Calendar.MINUTE, 0);
					   today.set(Calendar.SECOND, 0);
					   today.set(Calendar.MILLISECOND, 0);
					   long fDate= today.getTimeInMillis();
					   today.set(Calendar.HOUR_OF_DAY, 23);
					   today.set(Calendar.MINUTE, 59);
					   today.set(Calendar.SECOND, 59);
					   today.set(Calendar.MILLISECOND, 999);
					   long eDate=today.getTimeInMillis();
					   // Same local-day bounds as the expense row, but without the Income
					   // exclusion, and with the optional transfer exclusion.
					   whereClause= "expensed>="+fDate+" AND expensed<="+eDate;
                       whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
					   if ("YES".equalsIgnoreCase(ExpenseAccountGroup.excludeTransfer))
						  whereClause+=" AND  (category!='Account Transfer'  OR subcategory!='Account Transfer' )";
					   Bundle b= new Bundle();
					   Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
					   b.putString("title", getActivity().getTitle().toString());
					   b.putString("account",accountName);
					   b.putString("whereClause",whereClause );
					   intent.putExtras(b);
					   startActivityForResult(intent,0);
                    }
                });
                menuLayout6.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
						String whereClause="";
						whereClause=DateUtils.getWeekWhere(0,"", 1).replace(" AND account=''", "");
						whereClause+=" AND account in ("+com.garvador.ExpenseUtils.toQuotedList(accountName)+")";
						if ("YES".equalsIgnoreCase(ExpenseAccountGroup.excludeTransfer))
							whereClause+=" AND  (category!='Account Transfer'  OR subcategory!='Account Transfer' )";
						Bundle b= new Bundle();
						Intent intent= new Intent(getActivity(),ExpenseCategoryExpandableActivities.class);
						b.putString("title", getActivity().getTitle().toString());
					    b.putString("account",accountName);
						b.putString("whereClause",whereClause );
						intent.putExtras(b);
						startActivityForResult(intent,0);
                    }
                });
                LinearLayout layout17 =(LinearLayout)rootView.findViewById(R.id.balanceTopLayout);
                LinearLayout layout18 =(LinearLayout)rootView.findViewById(R.id.incomeTopLayout);
                // The theme comes from the MY_PORTFOLIO_TITLES preferences. THEME_COLOR 1 or
                // anything above 3 switches the two header blocks and the list to a solid black
                // background; 0, 2 and 3 keep the layout's own backgrounds.
                SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
                int selectedTheme=settings.getInt("THEME_COLOR", 0);
                if (selectedTheme==1 || selectedTheme>3){
                    layout17.setBackgroundResource(R.drawable.background_solid_black);
                    layout18.setBackgroundResource(R.drawable.background_solid_black);
                    historyList.setBackgroundResource(R.drawable.background_solid_black);
                }
	    }
		/**
		 * Set by buildEditLayout and read by the dialog's OK handler, so the handler always sees
		 * the views of the most recently built dialog.
		 */
		EditText title;
		ListView myAccountList;
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Puts one fixed entry into the state bundle before the superclass adds its own state.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
		/**
		 * Builds the dialog body: a disabled name field and a multi-choice list of every account
		 * in MY_ACCOUNT_NAMES. For an existing group, it fills in the name and checks that group's
		 * stored accounts. The position indexes the stored group list, which lacks "All"; it still
		 * lines up with the page index because "All" is last and never opens this dialog.
		 */
		private LinearLayout buildEditLayout( int position, ArrayList<String> groupNames) {
			String myAccountNames=com.garvador.ExpenseUtils.getSetting(getActivity(), getDatabase(), "MY_ACCOUNT_NAMES","Personal Expense");
            String[] accountMasterList=myAccountNames.split(",");
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(15, 25, 15, 15);
			title=new EditText(getActivity());
			title.setHint(R.string.account_group_name);
			// Disabled, so the user cannot type in it; the OK handler reads the name as it was
			// filled in here.
			title.setEnabled(false);
			myAccountList= new ListView(getActivity());
			ArrayAdapter<String> rates2ArrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_multiple_choice, accountMasterList);
			myAccountList.setAdapter(rates2ArrayAdapter);
			myAccountList.setItemsCanFocus(false);
			myAccountList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		       
			if (position>-1){
				title.setText(groupNames.get(position));
				String gName=groupNames.get(position);
                if (gName!=null && !"".equals(gName)) {
                    String x = com.garvador.ExpenseUtils.getSetting(getActivity(), getDatabase(), "ACCOUNT_GROUP_NAME_" + gName, "");
                    List<String> l = new ArrayList<String>(Arrays.asList(accountMasterList));
                    String[] haystack = x.split(",");
                    for (int i = 0; i < haystack.length; i++) {
                        int index = l.indexOf(haystack[i]);
                        // Stored names missing from the master list give -1 and are skipped. For
                        // example, with master "A,B,C" and stored "C,A,Z", rows 2 and 0 are
                        // checked and Z is ignored.
                        if (index < accountMasterList.length && index != -1) myAccountList.setItemChecked(index, true);
                    }
                }
			}
			layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(myAccountList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			return layout;			
		}
        /**
         * Static entry point used by the title click listener to open the dialog on the given
         * fragment.
         */
        static void  openEditDialog(AccountGroupFragment fragment,int position){
            fragment.showAccountGroupDialog(position);
        }

        /**
         * Does nothing when no group is stored. On OK, the handler checks the name and saves the
         * updated group list. It then saves the checked accounts under ACCOUNT_GROUP_NAME_<name>
         * and updates the in-memory page name. Finally it recreates the pages and retitles the
         * activity.
         */
        private void showAccountGroupDialog(final int position){
            String x=com.garvador.ExpenseUtils.getSetting(getActivity(), getDatabase(), "ACCOUNT_GROUP_NAME","");
            if ("".equals(x)) return;
            String[] a = x.split(",");
            final ArrayList<String> groupNames = new ArrayList<String>(Arrays.asList(a));                
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(null);
            alert.setView(buildEditLayout(position,groupNames));
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int which) {
            	  String value = title.getText().toString();
		          value.replaceAll(",", "");
		          // An empty name shows a toast and returns before anything is saved.
		          if ("".equals(value)){
		    		  Toast.makeText(getActivity(), R.string.account_group_name_required , Toast.LENGTH_LONG).show();
		    		  return;
		          }
                  if (position>-1){
                      // The same name at its own position is allowed, so saving a group unchanged
                      // passes; the same name at any other index is rejected.
                      if (groupNames.contains(value)  && groupNames.indexOf(value)!=position){
                          Toast.makeText(getActivity(),R.string.alert_duplicate_name_msg, Toast.LENGTH_LONG).show();
                          return;
                      }
                      groupNames.set(position, value);
                  }else{
                      if (groupNames.contains(value)){
                          Toast.makeText(getActivity(),R.string.alert_duplicate_name_msg, Toast.LENGTH_LONG).show();
                          return;
                      }
                      // A position of -1 means a new group, which is appended after the existing
                      // ones.
                      groupNames.add(value);
                  }
                  String lString= StringUtils.join(groupNames,",");
                  if (lString.equals("")) return;
                  // The group list is written before the account list, so the checks below can
                  // still return after it is saved.
                  com.garvador.ExpenseUtils.setPreference( getActivity(), getDatabase(), "expense_preference", "ACCOUNT_GROUP_NAME", lString);
                  String myAccountNames=com.garvador.ExpenseUtils.getSetting(getActivity(), getDatabase(), "MY_ACCOUNT_NAMES","Personal Expense");
                  String[] accountMasterList=myAccountNames.split(",");
                  ArrayList<String> accountName = new ArrayList<String>();
                  // Checked rows map to accounts by index; this works because the list adapter was
                  // built from the same split of the same MY_ACCOUNT_NAMES setting.
                  for(int a=0;a<myAccountList.getCount();a++){
                      if (myAccountList.getCheckedItemPositions().get(a)) accountName.add(accountMasterList[a]);
                  }
                  String aString= StringUtils.join(accountName,",");
                  // With no account checked, the handler stops here: the name list is already
                  // saved, but no account list is written and the pages are not refreshed.
                  if (aString.equals("")) return;
                  com.garvador.ExpenseUtils.setPreference( getActivity(), getDatabase(), "expense_preference", "ACCOUNT_GROUP_NAME_"+value, aString);
                  // Renames the entry at the page currently shown in the shared list.
                  getGroupNames().set(getPager().getCurrentItem(), value);
                  getPagerAdapter().notifyDataSetChanged();
                  getActivity().setTitle(getGroupTitle(getActivity(),getDatabase(),value));
              }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dlg, int which) {
                                     dlg.cancel();
                                 }
                             });
            alert.show();
	   }
	}
	/**
	 * Supplies one AccountGroupFragment per entry in accountGroupNames, including "All".
	 */
	public static class AccountGroupPagerAdapter extends FragmentPagerAdapter {
		public AccountGroupPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getItemPosition(Object object){
		  // Returning POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages,
		  // so they pick up new names, accounts and rates.
		  return POSITION_NONE;
		} 
		@Override
		public int getCount() {
			return getPageCount();
		}
		@Override
		public Fragment getItem(int pos) {
			// A new fragment is made per position; the fragment resolves its group from the shared
			// list by that index.
			return AccountGroupFragment.newInstance(pos );
		}
		@Override
	    public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the list, for example position 3 with three names
			// reads index 0.
			return (CharSequence) getGroupNames().get(position % getGroupNames().size());
		}
	}

    /**
     * Static accessors that let the nested classes and the page listener reach the activity's
     * context and the shared static state.
     */
    static Context getActivityContext(ExpenseAccountGroup group){
        return group.activity;
    }
    static ArrayList getGroupNames(){
        return accountGroupNames;
    }
	static int getPageCount() {
		return pageCount;
	}
	static ViewPager getPager() {
		return pager;
	}
	static AccountGroupPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}
	static ExpenseDatabase getDatabase() {
		return database;
	}
}
