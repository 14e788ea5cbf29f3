/*
 * Shows the saved fixed deposits in a tabbed ViewPager. populateFields loads repeating rows whose
 * property3 starts with fixedDeposit into the static mDeposits list. The pager shows an All page
 * at position 0, then one interest-table page per deposit, so page p maps to mDeposits[p-1]. The
 * pager adapter and fragments read the same static list and count, so populateFields must run
 * before pages are built. Toolbar actions open the add/edit screen or an activity list filtered by
 * SQL built from deposit descriptions, and a successful result restarts this screen on the
 * returned deposit.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FixedDeposit extends AppCompatActivity {

	private TabLayout mTabLayout;
	private static ViewPager pager;
	private static FixedDepositPagerAdapter pagerAdapter;
	/**
	 * Deposit rows shared with the static pager adapter and fragments; replaced by each
	 * populateFields call and null before the first load.
	 */
	private static List<Map<String, String>> mDeposits;
	private static ArrayList<String> mTabTitleList = new ArrayList<String>();
	/**
	 * Page count read by the adapter: deposits plus one for the All page, or zero when there are
	 * none, e.g. 3 deposits give 4 pages.
	 */
	private static int depositCount;
	private Context mContext = this;
	static String backup = "NO";
    private static ExpenseDatabase mDbAdapter;
	/**
	 * Account handed back by the add/edit screen and passed to the next Add; empty until a result
	 * arrives, and null if that result carries no account extra.
	 */
	private String mSelectedAccount = "";
	
	
	private void populateFields(){

        // Raw rows from the LIKE filter land in a temporary list and are rebuilt into mDeposits;
        // mDeposits gets a fresh list first so rows from an earlier load never remain.
        ArrayList<Map<String, String>> deposits = new ArrayList<Map<String,String>>();
        mDeposits = new ArrayList<Map<String, String>>();
        String where = "property3 LIKE 'fixedDeposit%'";
        DateUtils.loadRepeatingRows(mContext, mDbAdapter, where, null, deposits);
        ExpenseUtils.buildRepeatingRows(deposits, mDeposits, 0);


		// The layout is set only after loading, so the adapter created below sees the final
		// depositCount.
		setContentView(R.layout.fragment_pager_new);
		// The extra page is the All summary at position 0.
		if(mDeposits.size() > 0)
			depositCount = mDeposits.size() + 1;
		else
			depositCount = 0;
			
		pagerAdapter = new FixedDepositPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		String desc = getIntent().getStringExtra("description");
		int fdIndex = 0;
		// Selects the page of the deposit named in the launch intent; e.g. a description equal to
		// mDeposits[1] gives page 2. With no match, or no extra, page 0 stays selected.
		if(desc !=null && !"".equals(desc)){
			for(int i=0;i<mDeposits.size();i++){
				Map<String,String> deposit = mDeposits.get(i);
				if(desc.equals(deposit.get("description"))){
					fdIndex = i + 1;
					break;
				}
			}
		}
		pager.setCurrentItem(fdIndex);
		
		
		
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		mTabLayout.setupWithViewPager(pager);

		// With no deposits the page count is zero, so the tab strip would be empty.
		if(mDeposits.size() == 0){
			//hide tab layout if there is no fixed deposit
			mTabLayout.setVisibility(View.GONE);
			
		}

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The toolbar and app bar both take the theme color so the header looks like one block.
		toolbar.setBackgroundColor(ExpenseUtils.getThemeColor(this));
		((AppBarLayout)findViewById(R.id.appbar))
		.setBackgroundColor(ExpenseUtils.getThemeColor(this));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Extras are read whatever the result code; when toAccount is present it replaces account,
		// so the next Add starts from the destination account.
		String description ="";
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				mSelectedAccount = bundle.getString("account");
				description=bundle.getString("description");
				String toAccount = bundle.getString("toAccount");
				if(toAccount != null)
					mSelectedAccount = bundle.getString("toAccount");
			}
		}
		
		// On success this screen replaces itself with a fresh instance carrying the description,
		// which reloads the deposits and reopens that deposit's page through populateFields.
		if(RESULT_OK == resultCode){
			try {
				finish();
				Bundle bundle = new Bundle();
				Intent intent1 = new Intent(mContext,FixedDeposit.class);
				bundle.putString("description", description);
				intent1.putExtras(bundle);
				startActivity(intent1);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The theme must be applied before populateFields inflates any views.
		ExpenseUtils.applyTheme(this);
		setTitle(R.string.fixed_deposit);
        // The database helper must exist before populateFields queries it.
        mDbAdapter = new ExpenseDatabase(this);
		populateFields();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 2, 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(0, 2, 0, R.string.add).setIcon(R.drawable.cat_add)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 0, 0, R.string.edit).setIcon(R.drawable.ic_action_edit)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 0, R.string.view_account_activities).setIcon(R.drawable.ic_action_view_as_list)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Pages are offset by one for the All page; on page 0 the index clamps to 0, so Edit or
		// the activity list there uses the first deposit.
		int fdIndex = pager.getCurrentItem() - 1;
		if(fdIndex < 0)
			fdIndex=0;
		switch(item.getItemId()){
		case android.R.id.home: {
            onBackPressed();
            return true;
            }
		// Add opens the add/edit screen with the last returned account and a fixed transfer
		// category; its result comes back through onActivityResult.
		case 2: {
			
				Bundle bundle = new Bundle();
				bundle.putString("account",mSelectedAccount);
				bundle.putString("category", "Account Transfer");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(mContext, FixedDepositAddEdit.class);
				startActivityForResult(intent, 2);
			}
			break;
		// Edit passes the current deposit's row id and a fromWhere marker, and does nothing when
		// there are no deposits.
		case 0: {
			if(mDeposits == null || mDeposits.size() == 0)
				return true;
				Map<String, String> fDeposit = mDeposits.get(fdIndex);
				Bundle bundle = new Bundle();
				bundle.putString("account",fDeposit.get("account"));
				bundle.putString("rowId",fDeposit.get("rowId"));
				bundle.putString("category", fDeposit.get("category"));
				bundle.putString("fromWhere", "Edit");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(mContext, FixedDepositAddEdit.class);
				startActivityForResult(intent, 0);
			}
			break;
		case 1: {
			if(mDeposits == null || mDeposits.size() == 0)
				return true;
			// A copy, so forcing the account to All below never alters the shared row.
			Map<String,String> fDeposit = new HashMap<String,String>(mDeposits.get(fdIndex));
			String description = fDeposit.get("description");
			// Matches transactions whose description is the deposit description with an Interest:,
			// Repeating: or Transfer: prefix; a description of Kid's fund becomes Interest:Kid''s
			// fund and so on.
			String where = "description='"+"Interest:"+escapeSql(description)+"' or description='Repeating:"+escapeSql(description)+"'"+
			" or description='Transfer:"+escapeSql(description)+"'";
			// On the All page the clause is rebuilt as an OR over every deposit, the title becomes
			// the fixed-deposit label and the account becomes All.
			if(pager.getCurrentItem()==0){
				fDeposit.put("account", "All");
				description = getString(R.string.fixed_deposit);
				for(int i=0;i< mDeposits.size();i++){
					Map<String, String> fDeposit2 = mDeposits.get(i);
					String description2 = fDeposit2.get("description");
					if(i==0)
						where = "description='"+"Interest:"+escapeSql(description2)+"' or description='Repeating:"+escapeSql(description2)+"'"+
						" or description='Transfer:"+escapeSql(description2)+"'";
					else
						where += " or description='"+"Interest:"+escapeSql(description2)+"' or description='Repeating:"+escapeSql(description2)+"'"+
						" or description='Transfer:"+escapeSql(description2)+"'";
				}
			}
			
			Bundle extras = new Bundle();
			Intent intent = new Intent(mContext, ExpenseAccountActivities.class);
			extras.putString("title", description);
			extras.putString("account", fDeposit.get("account"));
			extras.putString("whereClause", where);
			intent.putExtras(extras);
			startActivity(intent);
		}
			break;
		}
		
		// Handled items break out of the switch and return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
    }

	// doubles single quotes so a value can sit inside a quoted SQL literal
	static String escapeSql(String value) {
		// String.valueOf turns null into the text null; e.g. Kid's fund becomes Kid''s fund.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Builds pages from the static mDeposits and depositCount, so it reflects whatever
	 * populateFields last loaded.
	 */
	public static class FixedDepositPagerAdapter extends FragmentPagerAdapter {
		
    	public FixedDepositPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Position 0 is the All page only when deposits exist; with none, getCount is zero and
        	// no page is requested.
        	if(mDeposits.size() > 0 && position == 0)
        		return FixedDepositFragment.newInstance(position);
        	else
        		return InterestTableFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return getDepositCount();
        }
        
        @Override
        public int getItemPosition(Object object){
        	// POSITION_NONE makes the pager drop and recreate every page whenever
        	// notifyDataSetChanged is called.
        	return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	if(mDeposits.size() > 0 && position == 0)
        		return "All";
        	// Any page p after 0 is titled with the description of mDeposits[p-1].
        	Map<String,String> fd = mDeposits.get(position-1);
            return fd.get("description");
        }
    }
	
	 /**
     * Page showing the interest table of a single fixed deposit.
     */
     public static class InterestTableFragment extends Fragment {
        /**
         * The page position is kept in the arguments so it survives fragment recreation.
         */
        static InterestTableFragment newInstance(int num) {
        	InterestTableFragment f = new InterestTableFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            return f;
        }
        int mPosition;
        View rootView;
        @Override
        public void onSaveInstanceState(Bundle outState) {
    		  // Adds a constant entry so the saved-state bundle is never empty.
    		  outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
    		      "WORKAROUND_FOR_BUG_19917_VALUE");
    		  super.onSaveInstanceState(outState);
    		}
        @Override
        public void onCreate(Bundle icicle) {
        	
            super.onCreate(icicle);
            // Without arguments the page falls back to 1, the first deposit.
            mPosition = getArguments() != null ? getArguments().getInt("num") : 1;

        }
        
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
            rootView = inflater.inflate(
                    R.layout.interest_table, container, false);
            // Page p shows deposit p-1; when deposits exist, page 0 uses the All fragment, so this
            // index is never negative there.
            Map<String,String> fDeposit = mDeposits.get(mPosition-1);
            String rateAndComp = fDeposit.get("property3");
            String rate = "0";
            String comp = "Monthly";
            String paymentTime = "0";
            String amount = "0";
            String principal = "0";
            if(rateAndComp != null) {
            	// property3 is comma separated: index 1 rate, 2 compounding, 3 principal; e.g.
            	// fixedDeposit,5.5,Quarterly,1000 gives rate 5.5, Quarterly and principal 1000.
            	// Missing parts keep the 0 or Monthly defaults.
            	String [] split = rateAndComp.split(",");
                rate = "0";
                if(split.length>1)
                	rate = split[1];

                if(split.length>2)
                	comp = split[2];

                principal = "0";
                if(split.length>3)
                	principal = split[3];
            }

            paymentTime =fDeposit.get("numberOfPayment");
        	amount =fDeposit.get("amount");
        	String frequencyValue = fDeposit.get("frequencyValue");
        	// decAmount is the principal from property3, while dAmount is the row's own amount
        	// column.
        	double decAmount = StringUtils.parseAmount(principal);
        	double dAmount = StringUtils.parseAmount(amount);
            int nrPayment = 0;
            // An empty or missing payment count means zero payments.
            if(paymentTime != null && !"".equals(paymentTime))
				nrPayment = new Integer(paymentTime);
            double decInterest = StringUtils.parseAmount(rate);
            String firstExpenseDate = fDeposit.get("firstExpenseDate");
            // receives the table totals
            Map<String,String> totals = new HashMap<String,String>();
        	// buildTable also fills the totals map read by the footer below.
        	ArrayList interestTable = InterestTable.buildTable(
        			decAmount,dAmount,decInterest,
                	nrPayment,comp,frequencyValue,
                	firstExpenseDate,totals);
            ListView listview = (ListView)(rootView.findViewById(R.id.listview));
            final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.interest_row, null, false);
            
            // The footer is added only once and only when there are rows, so it sits at position
            // equal to the table size.
            if ( listview.getFooterViewsCount() == 0 && interestTable!=null && interestTable.size()>0) {
            	listview.addFooterView(footerView);
            }
            SharedPreferences calcSharedPrefs = getActivity().getSharedPreferences(
					"MY_PORTFOLIO_TITLES", 0);
			int themeColor =calcSharedPrefs.getInt("THEME_COLOR", 0);
            // Theme values 1 and anything above 3 give the footer a translucent dark background.
            if(themeColor==1 || themeColor>3)
            	footerView.setBackgroundColor(0x99222222);
            final TextView text1 = (TextView) footerView.findViewById(R.id.text1);
            final TextView text2 = (TextView) footerView.findViewById(R.id.text2);
            final TextView text3 = (TextView) footerView.findViewById(R.id.text3);
            final TextView text4 = (TextView) footerView.findViewById(R.id.text4);
            text1.setText(R.string.total);
            text2.setText(totals.get("totalDeposit"));
            text3.setText(totals.get("totalInterest"));
            text4.setText(totals.get("totalBalance"));
			
            text1.setTypeface(Typeface.DEFAULT_BOLD);
            text2.setTypeface(Typeface.DEFAULT_BOLD);
            text3.setTypeface(Typeface.DEFAULT_BOLD);
            text4.setTypeface(Typeface.DEFAULT_BOLD);
            
            // Each row maps the keys no, amount, monthly interest and balance onto text1 to text4,
            // the same views the footer fills.
            listview.setAdapter(new ThemedRowAdapter(getActivity(),
                    interestTable, R.layout.interest_row,
                    new String[]{"no","amount","monthly interest","balance"},
                    new int[]{R.id.text1,R.id.text2,R.id.text3,R.id.text4},null
                    ));
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	listview.setNestedScrollingEnabled(true);
            }
            
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {// Event on items in list view

                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                	try{
                		
                	final ArrayList<Map<String, String>> trans = interestTable;
                	// A click on the footer, or any position past the table, is ignored.
                	if(trans ==null || position>=trans.size())
                		return;
                	Map<String,String> intTrans = trans.get(position);
                	// The no column holds a date string in ExpenseManager.dateFormat; if it is
                	// null, the calendar keeps the current time.
                	String date = intTrans.get("no");
                	// Set up calendar to use system timezone
                    Calendar cal = Calendar.getInstance();
                    if(date !=null){
                    	cal.setTimeInMillis(DateUtils.parseDate(date, ExpenseManager.dateFormat, Locale.US));
                    }
                	long fromDateRaw=StringUtils.startOfDay(cal);

                    
                    final String frequencyValue =fDeposit.get("frequencyValue");
                    // The range ends one frequency period after the row date, and lastDate is
                    // parsed back into the same calendar.
                    final String lastDate = DateUtils.nextDate(date, frequencyValue, "1");
                    
                    if(lastDate !=null){
                    	cal.setTimeInMillis(DateUtils.parseDate(lastDate, ExpenseManager.dateFormat, Locale.US));
                    }
                    
                    long dates2=StringUtils.startOfDay(cal);

                    // For half-month frequency the end bound comes from halfMonthMillis instead of
                    // start of day.
                    if("1/2m".equalsIgnoreCase(frequencyValue))
                        dates2=StringUtils.halfMonthMillis(cal);
                    final String description = fDeposit.get("description");
                    final String where = "(description='"+"Interest:"+escapeSql(description)+"' or description='Repeating:"+escapeSql(description)+"'"+
                	" or description='Transfer:"+escapeSql(description)+"')";
                    // Parentheses keep the three description matches bound before the AND;
                    // expensed must lie strictly between the row date and the next period.
                    final String whereClause = where + " and expensed>"+fromDateRaw+" and expensed<"+dates2;
                	Bundle bundle = new Bundle();
                	Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);
                	bundle.putString("title", description);
                	bundle.putString("account",fDeposit.get("account"));
                	bundle.putString("whereClause", whereClause);
                	
                	intent.putExtras(bundle);
                  	startActivity(intent);
                	
                	}catch (Exception e) {
                		e.printStackTrace();
                	}
                }
            });
            return rootView;
        }

        
    }
	

	/**
	 * Page count shared with the adapter; zero until a load finds deposits.
	 */
	public static int getDepositCount() {
		return depositCount;
	}

	/**
	 * The shared deposit rows; null until populateFields has run once.
	 */
	public static List getDepositRows() {
		return mDeposits;
	}

}
