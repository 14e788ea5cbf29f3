/*
 * Shows savings entries in a tabbed pager, with one fragment page for each enabled period: day,
 * week, month, year, biweekly, bimonthly, quarterly or semiannual. loadRecords reads every budget
 * row once and sorts it into static lists by frequency code. Each page filters its list for the
 * shown period and builds a SQL condition and a transaction total per row. computeSavedAmounts
 * then rewrites each row's "amount" as the amount accrued since the savings start, minus the total
 * of matching transactions. The activity and its fragments share static state: the pager, its
 * adapter, the selected date, the row lists and the tracked where clauses. Every edit or delete
 * reloads those lists and calls notifyDataSetChanged, which rebuilds the pages because
 * getItemPosition returns POSITION_NONE.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.BudgetListAdapter;
import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.google.android.material.appbar.AppBarLayout;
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

public class ExpenseSavingsFragmentList extends AppCompatActivity {
	/**
	 * Fragment for one pager page. onActivityCreated looks up the page title in allPeriods and
	 * runs the matching setup method. That method wires the previous/next arrows, the list header
	 * and row clicks, then loads rows for the current offset.
	 */
	public static class BudgetSavingsFragment extends Fragment {
		/**
		 * Created in onActivityCreated and passed to the static helpers. loadRecords closes it at
		 * the end of each reload, so the delete paths reopen it before writing.
		 */
		ExpenseDatabase database;
		/**
		 * Pager index read from the "num" argument. It selects a title in selectedPeriods, not a
		 * period directly, because disabled periods are skipped in that list.
		 */
		int position;
		View rootView;
		/**
		 * The list view found under R.id.budgetList for the monthly and periodic tabs. weekList
		 * and yearList hold the same view for the weekly/biweekly and yearly tabs.
		 */
		ListView monthList;
		
		ListView weekList;
		ListView yearList;
		/**
		 * Number of periods away from the current one; the previous/next arrows change it by one
		 * per tap. monthOffset serves both the monthly and the periodic tabs, and weekOffset
		 * serves both the weekly and the biweekly tabs.
		 */
		private int weekOffset = 0;
		private int monthOffset = 0;
		private int yearOffset = 0;
		TextView expenseDateView;
		/**
		 * Rows shown after the latest load of this page. onContextItemSelected uses the menu
		 * item's id as an index into this list, so it has to stay in step with the adapter's
		 * contents.
		 */
		List<Map<String, String>> currentRows;
		/**
		 * Maps a page title to the rows loaded when that page was set up. onContextItemSelected
		 * only checks whether the current pager title has an entry here.
		 */
		Map<String,List<Map<String, String>>> rowsByPeriod = new HashMap<String, List<Map<String, String>>>();
		/**
		 * Factory method with the position as the arg
		 */
		static BudgetSavingsFragment newInstance(int position) {
			// The position travels in the arguments bundle, so the fragment framework restores it
			// on recreation; onCreate reads it back under "num".
			BudgetSavingsFragment f = new BudgetSavingsFragment();
			Bundle args = new Bundle();
			args.putInt("num", position);
			f.setArguments(args);
			return f;
		}
		
		/**
		 * Shows the single day held in the static selected date, and runs again after each date
		 * change to rebuild the list. The date text written by updateDateText is parsed back
		 * further down to get the day's range, so that call has to come first.
		 */
		private void setupDailyTab() {
			expenseDateView = (TextView) rootView.findViewById(R.id.expenseDate);
			ImageView dateSelectionView = (ImageView) rootView.findViewById(R.id.datePickerButton);
			// The today icon comes from a theme attribute; the cast below requires the themed
			// drawable to be a BitmapDrawable.
			int[] attrs = { R.attr.today_32};
			TypedArray ta = getActivity().obtainStyledAttributes(attrs);
			Drawable imgIcon = ta.getDrawable(0);
			Bitmap bitmapTodayIcon = ((BitmapDrawable)imgIcon).getBitmap();
			dateSelectionView.setImageBitmap(bitmapTodayIcon);
			dateSelectionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The picker opens on the shared selected date. On confirm it stores the new
					// date, moves the pager to its first page, refreshes the text and rebuilds
					// this tab.
					new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							setSelectedYear(year);
							setSelectedMonth(monthOfYear);
							setSelectedDay(dayOfMonth);
							getPager().setCurrentItem(0);
							updateDateText();
							setupDailyTab();
						}
					}, getSelectedYear(), getSelectedMonth(), getSelectedDay()).show();
				}
			});
			
			// The arrow icons are also resolved from theme attributes and must be bitmap drawables
			// for the casts that follow.
			int[] attrs2 = { R.attr.next_48};
			ta = getActivity().obtainStyledAttributes(attrs2);
			Drawable nextD = ta.getDrawable(0);
			int[] attrs3 = { R.attr.previous_48};
			ta = getActivity().obtainStyledAttributes(attrs3);
			Drawable prevD = ta.getDrawable(0);
			
			Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Steps back one day through Calendar, so month and year boundaries roll over.
					// For example, day 1 of month index 2 becomes the last day of month index 1 in
					// the same year.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_MONTH, getSelectedDay());
					cal.set(Calendar.MONTH, getSelectedMonth());
					cal.set(Calendar.YEAR, getSelectedYear());
					cal.add(Calendar.DAY_OF_MONTH, -1);
					setSelectedYear(cal.get(Calendar.YEAR));
					setSelectedMonth(cal.get(Calendar.MONTH));
					setSelectedDay(cal.get(Calendar.DAY_OF_MONTH));
					setupDailyTab();
				}
			});
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Steps one day forward the same way, so the last day of month index 11 rolls
					// into day 1 of month index 0 of the next year.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_MONTH, getSelectedDay());
					cal.set(Calendar.MONTH, getSelectedMonth());
					cal.set(Calendar.YEAR, getSelectedYear());
					cal.add(Calendar.DAY_OF_MONTH, 1);
					setSelectedYear(cal.get(Calendar.YEAR));
					setSelectedMonth(cal.get(Calendar.MONTH));
					setSelectedDay(cal.get(Calendar.DAY_OF_MONTH));
					setupDailyTab();
				}
			});
			// Must run before expenseDateView is read below, because the day's time range is
			// parsed from that text.
			updateDateText();
			ListView budgetList = (ListView) rootView.findViewById(R.id.budgetList);
			// Passes the clicked row map to the editor. The header added below is registered
			// without data, so tapping it reaches openEditor with null and opens a blank editor.
			budgetList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);
					openEditor(item);
				}
			});
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				budgetList.setNestedScrollingEnabled(true);
		    }
			
			// Parses the displayed date to millis and builds a condition from hour 0 to 23:59:59
			// of that day. Only the hour is reset for the start; minutes and seconds stay as the
			// parse produced them.
			String dateStr = expenseDateView.getText().toString();
			long date = DateUtils.parseDate(dateStr, ExpenseManager.dateFormat, Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			long expensedMin = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			long expensedMax = cal.getTimeInMillis();
			String baseWhere = "expensed"+">="+expensedMin+" AND "+"expensed"+"<="+expensedMax;
			
			// The day is passed as epoch seconds cast to int, with code 1000. filterRowsByPeriod
			// and computeSavedAmounts multiply it by 1000L to get millis back.
			currentRows = filterRowsByPeriod(dailyRows, (int)(date/1000), 1000);
			
			ArrayList<String> whereClauses = new ArrayList<String>();
			// whereClauses receives one total per row for the adapter and footer.
			// dailyWhereClauses keeps the raw SQL conditions, in the same order, for the context
			// menu's view and chart actions.
			buildWhereClauses(database, baseWhere, currentRows, whereClauses, dailyWhereClauses);
			
			// The header is inflated on every rebuild but added only when the list has none, so
			// headers don't stack up. Its background changes for theme values 1 and above 3.
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}
			
			if (budgetList.getHeaderViewsCount() == 0) {
				budgetList.addHeaderView(headerLayout);
			}
			
			// Runs after buildWhereClauses and before the adapter and footer read the rows,
			// because it overwrites each row's "amount" and adds "savedFromStart".
			computeSavedAmounts(database, currentRows, (int)(date/1000), 1000);
			BudgetListAdapter adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, currentRows, whereClauses);
			budgetList.setAdapter(adapter);
				
			// The context menu is built in onCreateContextMenu and handled in
			// onContextItemSelected.
			registerForContextMenu(budgetList);
			
			updateFooter(budgetList, currentRows, whereClauses);
		}
		
		@SuppressWarnings("rawtypes")
		private void confirmDeleteRecord(final Map record) {
			String recId = (String)record.get("rowId");
			if (recId == null || "".equals(recId)) {
				return;
			}
			// Rows built by loadRecords store the cursor's long _id as decimal text, so they parse
			// here.
			final int rowId = Integer.valueOf(recId);
			DialogInterface.OnClickListener okDeleteListener = new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// loadRecords closes the database after each reload, so it is reopened before
		        	// the delete.
		        	if (!database.isOpen()) {
		        		database.open();
		        	}

		        	boolean status = database.delete("expense_budget", rowId);
					if(status){
						ExpenseUtils.setDataChanged(getActivity(), status);					
						Toast.makeText(getActivity(), getResources().getString(R.string.delete_success_msg), Toast.LENGTH_LONG).show();
					} else {						
						Toast.makeText(getActivity(), getResources().getString(R.string.alert_delete_fail_msg), Toast.LENGTH_LONG).show();
					}
					loadSavings(getActivity(), database);
					getPagerAdapter().notifyDataSetChanged();
					getPager().setCurrentItem(getPager().getCurrentItem());
		        }
		    };
		    Resources res = getActivity().getResources();
		    StringUtils.createAlertDialog(getActivity(), null, res.getString(R.string.delete_confirmation),
		    		android.R.drawable.ic_dialog_alert, res.getString(R.string.delete_record_msg),
		    		res.getString(R.string.ok), okDeleteListener, res.getString(R.string.cancel), null).show();
		}
		
		@SuppressWarnings("rawtypes")
		private void openEditor(Map record) {
			if (record == null) {
				Intent intent = new Intent(getActivity(), ExpenseBudgetAdd.class);
				Bundle bundle = new Bundle();
			    bundle.putString("fromWhere", "Savings");
			    intent.putExtras(bundle);
				startActivityForResult(intent, 0);	
				return;
			}
			Bundle bundle = new Bundle();			
			Intent intent = new Intent(getActivity(), ExpenseBudgetAdd.class);
			bundle.putString("rowId", StringUtils.asString(record.get("rowId")));	   
			bundle.putString("category", StringUtils.asString(record.get("category")));
			bundle.putString("account", StringUtils.asString(record.get("account")));
			// The editor receives originalAmount, because computeSavedAmounts replaces "amount"
			// with the computed remaining figure.
			bundle.putString("amount", StringUtils.asString(record.get("originalAmount")));
			bundle.putString("alertAmount", StringUtils.asString(record.get("alert")));
			bundle.putString("subcategory", StringUtils.asString(record.get("subcategory")));
			bundle.putString("property", StringUtils.asString(record.get("property")));
			bundle.putString("property2", StringUtils.asString(record.get("property2")));
			bundle.putString("property3", StringUtils.asString(record.get("property3")));
			bundle.putString("description", StringUtils.asString(record.get("description")));
			bundle.putString("fromWhere", "Savings");			    
			bundle.putBoolean("isNew", false);
			// Frequency codes start at 1000, so the editor gets the offset within them; for
			// example, "1002" is passed as 2.
			bundle.putInt("period", StringUtils.parseInt((String)record.get("period"))-1000);
		    intent.putExtras(bundle);					
			startActivityForResult(intent, 0);
		}
		
		/**
		 * Sets up the bimonthly, quarterly and semiannual pages, where periodCategory is the month
		 * count handed to DateUtils (2, 3 or 6). The arrows move monthOffset by one and reload
		 * through loadPeriodicRows.
		 */
		private void setupPeriodicTab(final int periodCategory) {
			TypedArray a222 = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
		    Drawable nextD = a222.getDrawable(0);
		    TypedArray a223 = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
		    Drawable prevD = a223.getDrawable(0);
		    Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {				
					monthOffset--;				
					loadPeriodicRows(periodCategory);
				}
			});			
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {								
					monthOffset++;
					loadPeriodicRows(periodCategory);
				}
			});
			
			// Row clicks open the editor for the clicked map. The header has no data, so a header
			// click opens a blank editor.
			monthList = (ListView) rootView.findViewById(R.id.budgetList);
			monthList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);
					openEditor(item);
				}
			});
			
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}
			if (monthList.getHeaderViewsCount() == 0) {
				monthList.addHeaderView(headerLayout);
			}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				monthList.setNestedScrollingEnabled(true);
		    }
			
			loadPeriodicRows(periodCategory);
		}
		
		/**
		 * Same wiring as the periodic tab, but loads through loadMonthlyRows with code 1002. Each
		 * page has its own fragment instance, so monthOffset is not shared between the monthly and
		 * periodic pages.
		 */
		private void setupMonthlyTab() {
			TypedArray a222 = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
		    Drawable nextD = a222.getDrawable(0);
		    TypedArray a223 = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
		    Drawable prevD = a223.getDrawable(0);
		    Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {				
					monthOffset--;				
					loadMonthlyRows();
				}
			});			
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {								
					monthOffset++;
					loadMonthlyRows();
				}
			});
			
			monthList = (ListView) rootView.findViewById(R.id.budgetList);
			monthList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);
					openEditor(item);
				}
			});
			
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}			
			if (monthList.getHeaderViewsCount() == 0) {
				monthList.addHeaderView(headerLayout);
			}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				monthList.setNestedScrollingEnabled(true);
		    }
			
			loadMonthlyRows();
		}
		
		/**
		 * Called with 2 from onActivityCreated. The arrows step weekOffset by one and
		 * loadBiweeklyRows recomputes the range from it and the stored odd/even start flag.
		 */
		private void setupBiweeklyTab(final int periodCategory) {
			TypedArray a222 = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
		    Drawable nextD = a222.getDrawable(0);
		    TypedArray a223 = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
		    Drawable prevD = a223.getDrawable(0);
		    Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {				
					weekOffset--;				
					loadBiweeklyRows(periodCategory);
				}
			});			
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {								
					weekOffset++;
					loadBiweeklyRows(periodCategory);
				}
			});
			
			// weekList is reused by the weekly tab. The header is inflated on every call but
			// attached at most once.
			weekList = (ListView) rootView.findViewById(R.id.budgetList);			
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}			
			if (weekList.getHeaderViewsCount() == 0) {
				weekList.addHeaderView(headerLayout);
			}
			weekList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);
					openEditor(item);
				}
			});
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				weekList.setNestedScrollingEnabled(true);
		    }
			
			loadBiweeklyRows(periodCategory);
		}
		
		/**
		 * Weekly page: the arrows step weekOffset and loadWeeklyRows filters rows with code 1001
		 * for that offset.
		 */
		private void setupWeeklyTab() {
			TypedArray a222 = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
		    Drawable nextD = a222.getDrawable(0);
		    TypedArray a223 = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
		    Drawable prevD = a223.getDrawable(0);
		    Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {				
					weekOffset--;				
					loadWeeklyRows();
				}
			});			
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {								
					weekOffset++;
					loadWeeklyRows();
				}
			});
			
			weekList = (ListView) rootView.findViewById(R.id.budgetList);			
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}			
			if (weekList.getHeaderViewsCount() == 0) {
				weekList.addHeaderView(headerLayout);
			}
			weekList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);
					openEditor(item);
				}
			});
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				weekList.setNestedScrollingEnabled(true);
		    }
			
			loadWeeklyRows();
		}
				
		/**
		 * Yearly page: the arrows step yearOffset and loadYearlyRows filters rows with code 1003
		 * for that offset.
		 */
		private void setupYearlyTab() {
			TypedArray a222 = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
		    Drawable nextD = a222.getDrawable(0);
		    TypedArray a223 = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
		    Drawable prevD = a223.getDrawable(0);
		    Bitmap bitmapPrev = ((BitmapDrawable)prevD).getBitmap();
			ImageView previousView = (ImageView) rootView.findViewById(R.id.previous);
			previousView.setImageBitmap(bitmapPrev);
			Bitmap bitmapNext = ((BitmapDrawable)nextD).getBitmap();
			ImageView nextView = (ImageView) rootView.findViewById(R.id.next);
			nextView.setImageBitmap(bitmapNext);
			previousView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {				
					yearOffset--;				
					loadYearlyRows();
				}
			});			
			nextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {								
					yearOffset++;
					loadYearlyRows();
				}
			});
			
			yearList = (ListView) rootView.findViewById(R.id.budgetList);
			yearList.setOnItemClickListener(new AdapterView.OnItemClickListener(){				
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					Map item = (Map) arg0.getItemAtPosition(position);				
					openEditor(item);
				}
			});
			
			View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.budget_savings_list_header, null);			
			if (themeColor==1 || themeColor > 3) {
				headerLayout.setBackgroundColor(0x99222222);
			}			
			if (yearList.getHeaderViewsCount() == 0) {
				yearList.addHeaderView(headerLayout);
			}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				yearList.setNestedScrollingEnabled(true);
		    }
			
			loadYearlyRows();
		}
		
		/**
		 * Builds a bimonthly, quarterly or semiannual page for the current monthOffset. The
		 * replace turns each ='null' test in the DateUtils clause into !='null'. Any exception is
		 * printed and leaves the list as it was last shown.
		 */
		private void loadPeriodicRows(int periodCategory) {
			try {
				String baseWhere = DateUtils.getPeriodWhere(monthOffset, "All", 2, periodCategory);
				baseWhere = baseWhere.replace("='null'", "!='null'");
				ArrayList<String> whereClauses = new ArrayList<String>();
				if (periodCategory == 2) {
					currentRows = filterRowsByPeriod(bimonthlyRows,monthOffset, 1006);
					buildWhereClauses(database, baseWhere, currentRows, whereClauses, bimonthlyWhereClauses);
					computeSavedAmounts(database, currentRows,monthOffset, 1006);
				} 
				if (periodCategory == 3) {
					currentRows = filterRowsByPeriod(quarterlyRows,monthOffset, 1007);
					buildWhereClauses(database, baseWhere, currentRows, whereClauses, quarterlyWhereClauses);
					computeSavedAmounts(database, currentRows, monthOffset, 1007);
				}	
				if (periodCategory == 6) {
					currentRows = filterRowsByPeriod(semiannualRows,monthOffset,1008);
					buildWhereClauses(database, baseWhere, currentRows, whereClauses, semiannualWhereClauses);
					computeSavedAmounts(database, currentRows,monthOffset, 1008);
				}
				// The adapter pairs currentRows with the per-row totals by index. After that, the
				// date text shows the DateUtils range for this offset and the footer is rebuilt
				// from the same lists.
				BudgetListAdapter adapter = new BudgetListAdapter(getActivity(),
							R.layout.budget_list_row, currentRows, whereClauses);
				monthList.setAdapter(adapter);
				registerForContextMenu(monthList);
				TextView textView = (TextView) rootView.findViewById(R.id.expenseDate);
				textView.setText(DateUtils.getPeriodRange(monthOffset,periodCategory));
				updateFooter(monthList, currentRows, whereClauses);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		/**
		 * Monthly page for monthOffset: filters monthlyRows with code 1002, builds conditions into
		 * monthlyWhereClauses, computes saved amounts, then refreshes the list, date text and
		 * footer.
		 */
		private void loadMonthlyRows() {
			try {
				String baseWhere = DateUtils.getMonthWhere(monthOffset, "All", 2);
				baseWhere = baseWhere.replace("='null'", "!='null'");
				ArrayList<String> whereClauses = new ArrayList<String>();
				currentRows = filterRowsByPeriod(monthlyRows,monthOffset, 1002);
				buildWhereClauses(database, baseWhere, currentRows, whereClauses, monthlyWhereClauses);
				computeSavedAmounts(database, currentRows,monthOffset, 1002);
				BudgetListAdapter adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, currentRows, whereClauses);
				monthList.setAdapter(adapter);
				registerForContextMenu(monthList);
				TextView textView = (TextView) rootView.findViewById(R.id.expenseDate);
				textView.setText(DateUtils.getMonthRange(monthOffset));
				updateFooter(monthList, currentRows, whereClauses);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
	    public void onSaveInstanceState(Bundle bundle) {
	        // Puts a fixed key into the saved bundle before the superclass adds its own state, so
	        // the bundle is never empty.
	        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	        super.onSaveInstanceState(bundle);
	    }
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);			
			database = new ExpenseDatabase(getActivity());
			try {
				String pagerTitle = (String)getPagerAdapter().getPageTitle(position);
				if (allPeriods.indexOf(pagerTitle) == 0) {//day
					setupDailyTab();	
				}
				if (allPeriods.indexOf(pagerTitle) == 1) {//week
					setupWeeklyTab();	
				}
				if (allPeriods.indexOf(pagerTitle) == 2) {//month
					setupMonthlyTab();	
				}
				if (allPeriods.indexOf(pagerTitle) == 3) {//year
					setupYearlyTab();
				}
				if (allPeriods.indexOf(pagerTitle) == 5) {//bi-weekly
					setupBiweeklyTab(2);//biweekly
				}
				if (allPeriods.indexOf(pagerTitle) == 6) {//bi-monthly
					setupPeriodicTab(2);//bi-monthly
				}
				if (allPeriods.indexOf(pagerTitle) == 7) {//quarterly
					setupPeriodicTab(3);
				}
				if (allPeriods.indexOf(pagerTitle) == 8) {//semi-annually
					setupPeriodicTab(6);
				}				
				// Records the rows under this page's title. onContextItemSelected treats a page
				// without an entry as having no rows.
				rowsByPeriod.put(pagerTitle, currentRows);
				
				if (allPeriods.indexOf(pagerTitle) != 0){//date picker only on Day tab
					((ImageView)rootView.findViewById(R.id.datePickerButton)).setVisibility(View.GONE);
				}
					
		    } catch(Exception ex) {
		    	ex.printStackTrace();
		    }
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public boolean onContextItemSelected(MenuItem aItem) {
			// A fragment that is no longer attached to the activity ignores the item.
			if (!isAdded()) {
				return false;
			}			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			List<Map<String, String>> myRows =  new ArrayList<Map<String,String>>();
			// The lookup uses the pager's current page title, while the where-clause choice below
			// uses this fragment's own position.
			if (rowsByPeriod.get((String)getPagerAdapter().getPageTitle(getPager().getCurrentItem())) != null) {
				myRows = currentRows;
			}
			
			if (myRows == null || myRows.size() == 0) {
				return false;
			}

			// Ids past the end of the row list are ignored, so the indexed lookups below stay in
			// range.
			if (info.id >= myRows.size()){
				return false;
			}

			String pagerTitle = (String)getPagerAdapter().getPageTitle(position);
			
			// Stays empty for a title outside the handled indexes. Otherwise it takes the entry at
			// info.id from the static list that the latest load of this period refilled in row
			// order.
			String whereClause = "";
			if (allPeriods.indexOf(pagerTitle) == 0) {//day
				whereClause = dailyWhereClauses.get((int)info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 1) {//week
				whereClause = weeklyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 2) {//month
				whereClause = monthlyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 3) {//year
				whereClause = yearlyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 5) {//biweekly
				whereClause = biweeklyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 6) {//bimonthly
				whereClause = bimonthlyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 7) {//quarterly
				whereClause = quarterlyWhereClauses.get((int) info.id);
			}
			if (allPeriods.indexOf(pagerTitle) == 8) {//semiannual
				whereClause = semiannualWhereClauses.get((int) info.id);
			}
			Map<String, String> record = myRows.get((int)info.id);
			// Opens the transaction list filtered by the row's tracked condition, titled
			// account:category:subcategory.
			if (aItem.getItemId() == 10) { // View Transactions
			String account = record.get("account");
			String category = record.get("category");
			String subcategory = record.get("subcategory");

			Bundle bundle = new Bundle();
			Intent intent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);
			bundle.putString("title", record.get("account")+":"+category+":"+subcategory);
			bundle.putString("account", record.get("account"));
			bundle.putString("whereClause", whereClause);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);	
			}
			
			if (aItem.getItemId() == 11) { //Edit
				openEditor(record);
			}
			
			if (aItem.getItemId() == 12) { //Remove
				confirmDeleteRecord(record);				
			}
			
			// The chart gets the same condition, the current pager index and the row's computed
			// amount rather than its original amount.
			if (aItem.getItemId() == 13) { //Chart
				String category = record.get("category");
				String subcategory = record.get("subcategory");
				Bundle bundle = new Bundle();
				Intent intent = new Intent(getActivity(), ChartNewBudgetChart.class);
				bundle.putString("title", record.get("account")+":"+category+":"+subcategory);
				bundle.putString("account", record.get("account"));
				bundle.putString("whereClause", whereClause);
				bundle.putInt("tab",getPager().getCurrentItem());
				bundle.putString("amount", record.get("amount"));
				bundle.putString("fromWhere", "Savings");
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
			return super.onContextItemSelected(aItem);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment created without arguments falls back to position 1.
			position = getArguments() != null ? getArguments().getInt("num") : 1;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			long id = info.id;
			
			if (id < 0){
				return;
			}
			menu.setHeaderTitle(R.string.savings);
			menu.add(0, 10, 0, R.string.view_transactions);//view transactions
			menu.add(0, 11, 0, R.string.edit);//edit
			menu.add(0, 12, 0, R.string.delete);//delete
			if (getPager().getCurrentItem() == 0 || getPager().getCurrentItem() == 1 || getPager().getCurrentItem() == 2) {
				menu.add(0, 13, 0, R.string.chart);//chart
			}
		}

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        // Inflated without attaching to the container; the pager attaches it. The setup
	        // methods later look up their views through rootView.
	        rootView = inflater.inflate(R.layout.expense_budget_fragment, container,false);
	        return rootView;
			
	    }
		
		/**
		 * Rebuilds the totals footer for a list. rows holds the displayed rows, and sums holds one
		 * transaction total per row in the same order, as built by buildWhereClauses.
		 */
		private void updateFooter(ListView listView, List<Map<String, String>> rows, List<String> sums) {
			// Removing the previous footer first keeps at most one footer on a list. A new footer
			// is attached only when there are rows, so an empty page shows none.
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footerView);
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			footerView = inflater.inflate(R.layout.budget_savings_list_footer, null, false);	
			if (listView.getFooterViewsCount() == 0 &&
					rows != null && rows.size() > 0) {
				listView.addFooterView(footerView);
			}
			
			if (themeColor==1 || themeColor > 3) {
				footerView.setBackgroundColor(0x99222222);
			}
			 
			String budgetedString = "";
			String spentString = "";
			String savedFromStartString = "";
			// Example: sums 30 and 20 give budgeted 50; row amounts 40 and 25 give spent 65; the
			// remaining value is then 65 − 50 = 15. Commas are stripped before adding, and a null
			// total counts as 0.00.
			for (int i=0; i<rows.size(); i++) {
				Map<String, String> row = rows.get(i);
				String expenseString = row.get("amount");
				String savedString = sums.get(i);
				if (savedString == null) {
					savedString = "0.00";
				}				
				savedString = savedString.replaceAll(",", "");				
				budgetedString = ""+DateUtils.addAmounts(budgetedString.replaceAll(",", ""), savedString);
				spentString = ""+DateUtils.addAmounts(spentString, expenseString);
				// Only rows processed by computeSavedAmounts carry "savedFromStart". Each such row
				// adds its earlier saved total plus its current-period total to the footer's third
				// figure.
				if (row.get("savedFromStart") != null) {
					String savedFromStart = row.get("savedFromStart");
					String totalSaved = ""+(StringUtils.parseDouble(savedFromStart)+StringUtils.parseDouble(savedString));
					savedFromStartString = ""+DateUtils.addAmounts(savedFromStartString, totalSaved);
				}
			}
			// An empty page leaves the sum blank, so it becomes "0" to give the subtraction below
			// an operand.
			if ("".equals(budgetedString)) {
				budgetedString="0";
			}
			// remaining is spent minus budgeted. In the example above it is 15, which takes the
			// else branch and shows a minus prefix in the negative color.
			String remainingString = DateUtils.formatAmount(DateUtils.addAmounts(spentString, "-"+budgetedString));
			String totalString = DateUtils.formatAmount(budgetedString)+"/"+DateUtils.formatAmount(spentString);
			TextView text1 = (TextView)footerView.findViewById(R.id.text2);
			TextView text2 = (TextView)footerView.findViewById(R.id.text4);
			TextView text4 = (TextView)footerView.findViewById(R.id.text6);
			text2.setText(totalString);
			text4.setText(DateUtils.formatAmount(savedFromStartString));
			// A negative remaining is shown with its minus changed to plus, in the positive color.
			if (remainingString != null && remainingString.startsWith("-")) {
				text1.setTextColor(Colors.positiveColor);
				text1.setText(remainingString.replace("-", "+"));
			} else {
				text1.setTextColor(Colors.negativeColor);
				text1.setText("-"+remainingString);
			}
		}
		/**
		 * The footer currently attached to this fragment's list; updateFooter replaces it on every
		 * reload.
		 */
		View footerView;
		/**
		 * Calendar months count from 0, hence the +1. Year Y, month index 0, day 5 becomes "Y-1-5"
		 * before conversion to the display format.
		 */
		private void updateDateText() {			
			String loadDate = getSelectedYear()+"-"+(getSelectedMonth()+1)+"-"+getSelectedDay();
			loadDate = DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, loadDate);
			expenseDateView.setText(loadDate);		
		}
		/**
		 * Reads BIWEEK_START_ODD into the static biweekStartOdd first, because filterRowsByPeriod
		 * and computeSavedAmounts read that field. Tapping the date text stores the opposite value
		 * and reloads, and the reload reads the new value back, so each tap flips the alignment.
		 */
		private void loadBiweeklyRows(final int periodCategory) {
			SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			biweekStartOdd = settings.getBoolean("BIWEEK_START_ODD", biweekStartOdd);	
			try {
				String baseWhere = DateUtils.getBiweekWhere(weekOffset, "All", 2, periodCategory, biweekStartOdd);
				baseWhere = baseWhere.replace("='null'", "!='null'");
				currentRows = filterRowsByPeriod(biweeklyRows,weekOffset, 1005);
				ArrayList<String> whereClauses = new ArrayList<String>();
				buildWhereClauses(database, baseWhere, currentRows, whereClauses, biweeklyWhereClauses);
				computeSavedAmounts(database, currentRows,weekOffset, 1005);
				BudgetListAdapter adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, currentRows, whereClauses);
				weekList.setAdapter(adapter);
				registerForContextMenu(weekList);
				TextView textView = (TextView) rootView.findViewById(R.id.expenseDate);
				textView.setText(DateUtils.getBiweekRange(weekOffset, periodCategory, biweekStartOdd));
				// The date text is tinted here to set it apart from the other tabs, with an
				// alternate color for theme values 1 and above 3.
				textView.setTextColor(0xFF009688);
				
				if (themeColor==1 || themeColor > 3) {
					textView.setTextColor(0xFF1DE9B6);
				}
				
				textView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						editor.putBoolean("BIWEEK_START_ODD", !biweekStartOdd);
						editor.commit();
						loadBiweeklyRows(periodCategory);
					}					
				});
				updateFooter(weekList, currentRows, whereClauses);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		/**
		 * Weekly page for weekOffset: filters weeklyRows with code 1001, fills weeklyWhereClauses
		 * and computes saved amounts before the adapter and footer read the rows.
		 */
		private void loadWeeklyRows() {
			try {
				String baseWhere = DateUtils.getWeekWhere(weekOffset, "All", 2);
				baseWhere = baseWhere.replace("='null'", "!='null'");
				currentRows = filterRowsByPeriod(weeklyRows,weekOffset, 1001);
				ArrayList<String> whereClauses = new ArrayList<String>();
				buildWhereClauses(database, baseWhere, currentRows, whereClauses, weeklyWhereClauses);
				computeSavedAmounts(database, currentRows,weekOffset, 1001);			
				BudgetListAdapter adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, currentRows, whereClauses);			
				weekList.setAdapter(adapter);
				registerForContextMenu(weekList);
				TextView textView = (TextView) rootView.findViewById(R.id.expenseDate);
				textView.setText(DateUtils.getWeekRange(weekOffset));
				updateFooter(weekList, currentRows, whereClauses);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		/**
		 * Yearly page for yearOffset with code 1003. The filter uses the fiscal year start from
		 * ExpenseManager, while computeSavedAmounts counts calendar years.
		 */
		private void loadYearlyRows() {
			try {
				String baseWhere = DateUtils.getYearWhere(yearOffset, "All", 2);
				baseWhere = baseWhere.replace("='null'", "!='null'");
				currentRows = filterRowsByPeriod(yearlyRows,yearOffset, 1003);
				ArrayList<String> whereClauses = new ArrayList<String>();
				buildWhereClauses(database, baseWhere, currentRows, whereClauses, yearlyWhereClauses);
				computeSavedAmounts(database, currentRows,yearOffset, 1003);
				BudgetListAdapter adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, currentRows, whereClauses);
				yearList.setAdapter(adapter);
				registerForContextMenu(yearList);
				TextView textView = (TextView) rootView.findViewById(R.id.expenseDate);
				textView.setText(DateUtils.getYearRange(yearOffset));
				updateFooter(yearList, currentRows, whereClauses);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@SuppressWarnings({ "rawtypes", "deprecation" })
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) { 
			super.onActivityResult(requestCode, resultCode, data);
			int myTab = getPager().getCurrentItem();
			if (data != null) {
				data.getExtras();
			}
			if (requestCode == 0 && RESULT_OK == resultCode) {
				loadSavings(getActivity(), database);					
				getPagerAdapter().notifyDataSetChanged();	
				getPager().setCurrentItem(myTab);
			}			
		}

	}
	
	/**
	 * Supplies one page per enabled period, titled with the period name from selectedPeriods.
	 */
	public static class SavingsPagerAdapter extends FragmentPagerAdapter {

		public SavingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return selectedPeriods.size();
		}
		
		@Override
		public int getItemPosition(Object object) {	
			// Reporting every page as gone makes notifyDataSetChanged detach and rebuild each
			// page, so every page reruns its setup against the reloaded lists.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside selectedPeriods for any non-negative position.
			return selectedPeriods.get(position % selectedPeriods.size());
		}
		
		@Override
		public Fragment getItem(int position) {			
			// The title at allPeriods index 4 is served by the top-level
			// com.garvador.BudgetSavingsFragment class instead of the nested one.
			if (allPeriods.indexOf(selectedPeriods.get(position)) == 4) {
				return com.garvador.BudgetSavingsFragment.newInstance(position);
			}
			return BudgetSavingsFragment.newInstance(position);
		}
	}
	
	/**
	 * Static so that fragments reach them through getPager() and getPagerAdapter(). Each activity
	 * onCreate overwrites them.
	 */
	private static SavingsPagerAdapter pagerAdapter;
	private static ViewPager pager;
	private Context context = this;
	private TabLayout tabLayout;
	/**
	 * The day tab's selected date, shared by the date picker, the arrows and updateDateText. The
	 * month is zero-based, as in Calendar.
	 */
	private static int selectedYear;
	private static int selectedMonth;
	private static int selectedDay;
	private long initialDate = 0;
	private String accountName = "Personal Expense";
	/**
	 * Rows by frequency code, filled by loadRecords, which replaces every list with a new one on
	 * each reload. Pages filter these lists and mutate the row maps they hold.
	 */
	static List<Map<String, String>> dailyRows;
	static List<Map<String, String>> weeklyRows;
	static List<Map<String, String>> monthlyRows;
	static List<Map<String, String>> yearlyRows;
	static List<Map<String, String>> biweeklyRows;
	static List<Map<String, String>> bimonthlyRows;
	static List<Map<String, String>> quarterlyRows;
	static List<Map<String, String>> semiannualRows;
	
	/**
	 * SQL conditions per period, indexed like the rows of that period's last load.
	 * buildWhereClauses clears and refills the list on every load.
	 */
	static List<String> dailyWhereClauses = new ArrayList<String>();
	static List<String> weeklyWhereClauses = new ArrayList<String>();
	static List<String> monthlyWhereClauses = new ArrayList<String>();
	static List<String> yearlyWhereClauses = new ArrayList<String>();
	static List<String> biweeklyWhereClauses = new ArrayList<String>();
	static List<String> bimonthlyWhereClauses = new ArrayList<String>();
	static List<String> quarterlyWhereClauses = new ArrayList<String>();
	static List<String> semiannualWhereClauses = new ArrayList<String>();
	
	/**
	 * Read from preferences in onCreate; the values 1 and above 3 switch the header, footer and
	 * biweek text colors.
	 */
	static int themeColor = 0;
	private ExpenseDatabase database;
	/**
	 * allPeriods is the full comma-split period_list resource, and its index identifies a period
	 * throughout. selectedPeriods is the subset enabled by the savings_default setting, in the
	 * same order.
	 */
	public static ArrayList<String> selectedPeriods = new ArrayList<String>();
	public static ArrayList<String> allPeriods = new ArrayList<String>();
	/**
	 * Default alignment of biweekly periods; loadBiweeklyRows overwrites it from preferences.
	 */
	public static boolean biweekStartOdd = true;
	private int initialTab = 2;//monthly
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		int myTab = pager.getCurrentItem();
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				myTab = selectedPeriods.indexOf(extras.getString("selected_period"));
			}
		}
		if (requestCode == 0 && RESULT_OK == resultCode) {
			loadSavings(this, database);					
			pagerAdapter.notifyDataSetChanged();	
			pager.setCurrentItem(myTab);
		}			
	}
	
	/**
	 * Deletes every budget row whose frequency starts with "10", which covers all codes
	 * loadRecords sorts (1000–1008). It then reloads and rebuilds the pages.
	 */
	private void confirmDeleteAll() {
		DialogInterface.OnClickListener okDeleteListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if(!database.isOpen()){
	        		database.open();
	        	}
	        	boolean status = database.execSQL("DELETE from expense_budget where frequency like '10%'");
				if(status){		
					ExpenseUtils.setDataChanged(context, status);		
					Toast.makeText(context,
							R.string.delete_success_msg, Toast.LENGTH_LONG).show();
				} else {
					
					Toast.makeText(context,
							R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
				}
				loadSavings(context,database);
				pagerAdapter.notifyDataSetChanged();
	        }
	    };
	    Resources res = getResources();
	    StringUtils.createAlertDialog(context, null, res.getString(R.string.delete_confirmation),
	    		android.R.drawable.ic_dialog_alert, res.getString(R.string.delete_all_msg),
	    		res.getString(R.string.ok), okDeleteListener, res.getString(R.string.cancel), null).show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		ExpenseUtils.applyTheme(this);
		
		setContentView(R.layout.fragment_pager_new);
		this.database = new ExpenseDatabase(this);			
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		themeColor = settings.getInt("THEME_COLOR", 0);
		initialDate = getIntent().getLongExtra("date", 0);
		accountName = getIntent().getStringExtra("account");
		setTitle(R.string.savings);
		// savings_default stores one YES/NO per period, in period_list order, and defaults to all
		// YES. A stored "YES,NO,YES" keeps periods 0 and 2.
		String[] periodArray = getResources().getString(R.string.period_list).split(",");
		allPeriods = new ArrayList<String>(Arrays.asList(periodArray));	
		selectedPeriods = new ArrayList<String>();
		String defaultValue[] = new String[periodArray.length];
		for (int i=0; i<defaultValue.length; i++) defaultValue[i] = "YES";//all YES
		String closed = ExpenseUtils.getSetting(context, database, "savings_default", StringUtils.join(defaultValue,","));
		String selections[] = closed.split(",");
		for (int i=0; i<selections.length; i++) {
			if ("YES".equalsIgnoreCase(selections[i])) {
				selectedPeriods.add(periodArray[i]);
			}
		}
		
		// Starts on the monthly title's position in selectedPeriods, which is -1 if monthly is
		// disabled. A "tabId" intent extra overrides it.
		initialTab = selectedPeriods.indexOf(allPeriods.get(2));
		initialTab = getIntent().getIntExtra("tabId", initialTab);
		Calendar cal = Calendar.getInstance();
		// A date extra of 0 means today.
		if (initialDate != 0) {	
			cal.setTimeInMillis(initialDate);
		}
		selectedYear = cal.get(Calendar.YEAR);
		selectedMonth = cal.get(Calendar.MONTH);
		selectedDay = cal.get(Calendar.DAY_OF_MONTH);
		
		
		loadRecords(this, database);
		
		pagerAdapter = new SavingsPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(initialTab);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(pager);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);					
		toolbar.setBackgroundColor(ExpenseUtils.getThemeColor(this));	
		
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setBackgroundColor(ExpenseUtils.getThemeColor(this));
        
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);				
	}
	
	/**
	 * Checkbox dialog for which periods get pages. OK saves the YES/NO list to savings_default; in
	 * this class selectedPeriods is rebuilt only in onCreate.
	 */
	private void showPeriodChooser() {
		final String[] arrayList = this.getResources().getString(R.string.period_list).split(",");
		boolean[] items = new boolean[arrayList.length];
		String defaultValue[] = new String[arrayList.length];
		for (int i=0; i<defaultValue.length; i++) defaultValue[i] = "YES";//all YES
		String closed = ExpenseUtils.getSetting(context, database, "savings_default", StringUtils.join(defaultValue,","));
		// Kept final so the click listener can edit it; each toggle writes YES or NO at the
		// clicked index.
		final String itemsArray[] = closed.split(",");
		for (int i=0; i<items.length; i++) {
			if ("YES".equalsIgnoreCase(itemsArray[i])) {
				items[i] = true;
			} else {
				items[i] = false;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.default_account)
	    .setMultiChoiceItems(arrayList, items, new DialogInterface.OnMultiChoiceClickListener() {

	         @Override
	         public void onClick(DialogInterface dialog, int indexSelected,
	                 boolean isChecked) {
	        	 if (isChecked) {
	        		 itemsArray[indexSelected] = "YES";
	        	 } else {
	        		 itemsArray[indexSelected] = "NO";
	        	 }
	         }
	     })
	    // Set the action buttons
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   ExpenseUtils.setPreference(ExpenseSavingsFragmentList.this.context, database, "expense_preference",
	        			   "savings_default", StringUtils.join(itemsArray,","));
	        	   ExpenseUtils.refreshPreferences(ExpenseSavingsFragmentList.this.context);
	    		}
	       })
	      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	           }
	       });
		builder.show();
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Every launch uses request code 0, so onActivityResult reloads the lists when the started
		// screen returns RESULT_OK.
		switch (aItem.getItemId()) {
		case R.id.add:
			Intent intent = new Intent(ExpenseSavingsFragmentList.this, ExpenseBudgetAdd.class);
			Bundle bundle = new Bundle();
		    bundle.putString("fromWhere", "Savings");
		    intent.putExtras(bundle);
			startActivityForResult(intent, 0);	
			break;
		case R.id.allSavings:
			Intent intent2 = new Intent(ExpenseSavingsFragmentList.this, ExpenseBudgetItems.class);
		    Bundle bundle2 = new Bundle();
		    bundle2.putString("fromWhere", "Savings");
		    intent2.putExtras(bundle2);
		    startActivityForResult(intent2, 0);	
			break;
		case R.id.budget:
			Intent intent3 = new Intent(ExpenseSavingsFragmentList.this, ExpenseBudgetFragmentList.class);
			startActivityForResult(intent3, 0);				    
			break;
		case R.id.setDefault:
			showPeriodChooser();
			break;
		case R.id.delete:
			confirmDeleteAll();
			break;
		case android.R.id.home:
	        onBackPressed();
            return true;
		default:
			return super.onOptionsItemSelected(aItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.savings_menu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the pages on each resume, so they reflect the current static lists; the null
		// check covers the case where no adapter has been created yet.
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Static accessors that let the nested fragments reach the activity's pager and the shared
	 * selected date.
	 */
	static SavingsPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	static int getSelectedDay() {
		return selectedDay;
	}

	static int getSelectedMonth() {
		return selectedMonth;
	}

	static int getSelectedYear() {
		return selectedYear;
	}

	static ViewPager getPager() {
		return pager;
	}
	
	static void setSelectedDay(int selectedDay) {
		ExpenseSavingsFragmentList.selectedDay = selectedDay;
	}
	
	static void setSelectedMonth(int selectedMonth) {
		ExpenseSavingsFragmentList.selectedMonth = selectedMonth;
	}
	
	static void setSelectedYear(int selectedYear) {
		ExpenseSavingsFragmentList.selectedYear = selectedYear;
	}
	
	/**
	 * Read the instance's database and context fields for callers that hold the activity.
	 */
	static ExpenseDatabase getDatabase(ExpenseSavingsFragmentList context) {
		return context.database;
	}
	
	static Context getAppContext(ExpenseSavingsFragmentList context) {
		return context.context;
	}
	
	/**
	 * Same as loadRecords; it returns false when reading the budgets threw.
	 */
	static boolean loadSavings(Context context, ExpenseDatabase database) {
		return loadRecords(context,database);
	}
	
	/**
	 * Returns the rows that overlap the shown period. For every code except 1000 it also writes
	 * "totalDays" and "daysLeft" into the row maps themselves, so the change is visible through
	 * the static lists.
	 */
	public static List<Map<String, String>> filterRowsByPeriod(List<Map<String, String>> rows,
			int periodOffset, int periodCategory) {
		List<Map<String, String>> filteredRows = new ArrayList<Map<String, String>>();
		String[] periodRange = new String[2];
		// For daily pages periodOffset holds epoch seconds, and the range is that single day in
		// display format.
		if (periodCategory == 1000) {
			periodRange[0] = DateUtils.formatDate(periodOffset*1000L,ExpenseManager.dateFormat);
			periodRange[1] = periodRange[0];
		}
		if (periodCategory == 1001) {
			periodRange = DateUtils.getWeekRange(periodOffset).split(" - ");
		}
		if (periodCategory == 1002) {
			periodRange = DateUtils.getMonthRange(periodOffset).split(" - ");
		}
		// Years start at ExpenseManager.firstMonthOfYear/firstDayOfMonth. If this year's start is
		// still ahead, the current year began last calendar year. Example: start month index 3 and
		// today in month index 1 make offset 0 the year starting in month 3 of the previous
		// calendar year.
		if (periodCategory == 1003) {//yearly
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 0);
			calendar.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			Calendar now = Calendar.getInstance();
			if (calendar.after(now)) {
				periodOffset--;
			}
			calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, periodOffset);
			calendar.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);						
			periodRange[0] = DateUtils.formatDate(calendar.getTimeInMillis(),ExpenseManager.dateFormat);
			calendar.add(Calendar.YEAR, 1);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			periodRange[1] = DateUtils.formatDate(calendar.getTimeInMillis(),ExpenseManager.dateFormat);
		}
		if (periodCategory == 1005) {
			periodRange = DateUtils.getBiweekRange(periodOffset, 2, biweekStartOdd).split(" - ");
		}
		if (periodCategory == 1006) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 2).split(" - ");//bi-monthly
		}
		if (periodCategory == 1007) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 3).split(" - ");//quarterly
		}
		if (periodCategory == 1008) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 6).split(" - ");//semi-annual
		}

		// df parses the display-format range; df2 parses the yyyy-MM-dd dates stored in
		// "property".
		DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (int i=0; i<rows.size(); i++) {
			try {
				Map<String, String> row = rows.get(i);
				// totalDays counts the whole range. daysLeft counts from today if the period has
				// already started; an empty result removes the key.
				if (periodCategory != 1000) {
					Date today = df.parse(periodRange[1]);
					Date budgetStart = df.parse(periodRange[0]);
					row.put("totalDays", StringUtils.daysBetween(budgetStart, today));
					if (budgetStart.before(new Date())) {
						budgetStart = new Date();
					}
					String daysLeft = StringUtils.daysBetween(budgetStart, today);

					if (!"".equals(daysLeft)) {
						row.put("daysLeft", daysLeft);
					} else {
						row.remove("daysLeft");
					}
				}
				// A row with no stored savings dates is shown in every period.
				String savedProperty = row.get("property");
				if (savedProperty == null || "".equals(savedProperty.trim())) {
					filteredRows.add(row);
					continue;
				}
				// "property" holds "start;end" in yyyy-MM-dd, and either part may be empty. A row
				// is dropped if its start is after the period's end or its end is before the
				// period's start, so partial overlap keeps it.
				String[] savedArray = savedProperty.split(";");
				Date savingsDate = df.parse(periodRange[0]);
				Date savingsEndDate = df.parse(periodRange[1]);
				// For yearly pages the bounds are recomputed from the start date's own year and
				// the fiscal start, ending the day before the next year starts.
				if (periodCategory == 1003) {//yearly
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(savingsDate);
					calendar.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);						
					savingsDate = calendar.getTime();
					calendar.add(Calendar.YEAR, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);						
					savingsEndDate = calendar.getTime();
				}
				if ((savedArray.length > 0 && !"".equals(savedArray[0]) && df2.parse(savedArray[0]).after(savingsEndDate)) ||
						(savedArray.length > 1 && !"".equals(savedArray[1]) && df2.parse(savedArray[1]).before(savingsDate))) {
					continue;
				}
				filteredRows.add(row);
			} catch (Exception ex) {
				// A parse failure prints the error and drops that row, although totalDays may
				// already have been written into it.
				ex.printStackTrace();
			}
		}
		return filteredRows;
	}
	
	/**
	 * Clears and refills the eight frequency lists from every budget row, sorted by account,
	 * category and subcategory. A frequency outside 1000–1003 and 1005–1008 lands in no list. It
	 * returns false if reading threw.
	 */
	private static boolean loadRecords(Context context, ExpenseDatabase database) {
		boolean success = true;
		dailyRows = new ArrayList<Map<String, String>>();
		weeklyRows = new ArrayList<Map<String, String>>();
		monthlyRows = new ArrayList<Map<String, String>>();
		yearlyRows = new ArrayList<Map<String, String>>();
		biweeklyRows = new ArrayList<Map<String, String>>();
		bimonthlyRows = new ArrayList<Map<String, String>>();
		quarterlyRows = new ArrayList<Map<String, String>>();
		semiannualRows = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		Resources resources = context.getResources();
		try {
			if(!database.isOpen()){
	    		database.open();
	    	}
			String sortBy = "account ASC, category ASC, subcategory ASC";
			cursor = database.queryBudgets(null, sortBy);
			// An empty result leaves every list empty and still returns true.
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getColumnIndex("_id");	
				int accountIndex = cursor.getColumnIndex("account");
				int amountIndex = cursor.getColumnIndex("amount");
				int categoryIndex = cursor.getColumnIndex("category");
				int subcategoryIndex = cursor.getColumnIndex("subcategory");
				int alertIndex = cursor.getColumnIndex("alert");
				int descIndex = cursor.getColumnIndex("description");
				int periodIndex = cursor.getColumnIndex("frequency");
				int propertyIndex = cursor.getColumnIndex("property");
				int property2Index = cursor.getColumnIndex("property2");
				int property3Index = cursor.getColumnIndex("property3");
				do {
					String rowId = ""+cursor.getLong(id);
					String accountName = cursor.getString(accountIndex);
					String amount = cursor.getString(amountIndex);
				    String category = cursor.getString(categoryIndex);
				    String subcategory = cursor.getString(subcategoryIndex);
				    String description = cursor.getString(descIndex);
				    String period = cursor.getString(periodIndex);
				    String property = cursor.getString(propertyIndex);
				    String property2 = cursor.getString(property2Index);
				    String property3 = cursor.getString(property3Index);
				    String alertAmount = cursor.getString(alertIndex);
				    // The localized all-subcategories label becomes "All", which the condition
				    // builders treat as no subcategory filter.
				    if (resources.getString(R.string.all_subcategories).equals(subcategory)) {
						subcategory = "All";
					}
				    Map<String, String> row = new HashMap<String, String>();
				    row.put("rowId",rowId);
				    row.put("account",accountName);
				    row.put("category",category);
				    row.put("subcategory",subcategory);	
				    row.put("period",period);
				    row.put("amount",amount);
				    // originalAmount keeps the stored amount, because computeSavedAmounts later
				    // replaces "amount".
				    row.put("originalAmount",amount);
				    row.put("alert",alertAmount);
				    row.put("description",description);
				    row.put("property",property);
				    row.put("property2",property2);
				    row.put("property3",property3);	
				    row.put("type","savings");
				    
				    if ("1000".equals(period)) {
				    	dailyRows.add(row);
				    }
				    if ("1001".equals(period)) {
				    	weeklyRows.add(row);
				    }
				    if ("1002".equals(period)) {
				    	monthlyRows.add(row);
				    }
				    if ("1003".equals(period)) {
				    	yearlyRows.add(row);
				    }
				    if ("1005".equals(period)) {
				    	biweeklyRows.add(row);
				    }
				    if ("1006".equals(period)) {
				    	bimonthlyRows.add(row);
				    }
				    if ("1007".equals(period)) {
				    	quarterlyRows.add(row);//quarterly
				    }
				    if ("1008".equals(period)) {
				    	semiannualRows.add(row);//semi-annually
				    }
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			success = false;
		}
		// The cursor and the database are closed even after an exception; later writers reopen the
		// database.
		if (cursor != null) {
			cursor.close();
		}		
		database.close();
		return success;
	}

	/**
	 * For each row, appends account, category, subcategory, payment and tag filters to baseWhere.
	 * The row's total goes into rowWhereClauses and the condition itself into trackWhereClauses,
	 * both in row order.
	 */
	public static void buildWhereClauses(ExpenseDatabase database, String baseWhere, List<Map<String, String>> rows,List<String> rowWhereClauses,List<String> trackWhereClauses) {
		// trackWhereClauses may be null, in which case only totals are produced.
		if (trackWhereClauses != null) {
			trackWhereClauses.clear();
		}
		// Removes the transfer exclusion from the base clause, but only in the exact form "AND
		// category!='Account Transfer'".
		if (baseWhere != null && baseWhere.indexOf("!='Account Transfer'") != -1) {
			baseWhere = baseWhere.replace("AND category!='Account Transfer'", "");
		}
		try {
			for (int i=0; i<rows.size(); i++) {
				Map<String, String> row = rows.get(i);
				String where = baseWhere;
				String accountName = row.get("account");
				if (accountName != null && !"".equals(accountName) && !"All".equalsIgnoreCase(accountName)) {
					where += " and account in ("+ExpenseUtils.toQuotedList(accountName)+")";
				}
				// The account All expands to every account in ExpenseManager.accountNames. An empty
				// or null account adds no account filter.
				if ("All".equalsIgnoreCase(accountName)) {
					where += " and account in ("+ExpenseUtils.toQuotedList(ExpenseManager.accountNames)+")";
				}
				// Category "All-1" excludes account transfers, "All" adds no filter, and any other
				// value becomes an IN list.
				String property = row.get("category");
				if (property != null && !"".equals(property)) {					
					if ("All-1".equalsIgnoreCase(property)) {
						where += " and category!='Account Transfer'";
					} 

					if (!"All".equalsIgnoreCase(property) && !"All-1".equalsIgnoreCase(property)) {
						where += " and category in ("+ExpenseUtils.toQuotedList(property.trim())+")";
					}
				}	
				
				String subject3 = row.get("subcategory");
				if (subject3 != null && !"".equals(subject3) && !"All".equalsIgnoreCase(subject3)) {
					where += " and subcategory in ("+ExpenseUtils.toQuotedList(subject3.trim())+")";
				}
				
				// property2 filters payment_method.
				String paymentMethod = row.get("property2");
				if (paymentMethod != null && !"".equals(paymentMethod)) {
					where += " and payment_method in ("+ExpenseUtils.toQuotedList(paymentMethod.trim())+")";
				}
				
				where = where.replace("category!='Income'", "category!=''");
				
				// Before this point, any category!='Income' test has been relaxed to category!=''.
				// property3 then adds a tag condition built by ExpenseUtils.
				String expenseTags = row.get("property3");
				if (expenseTags != null && !"".equals(expenseTags)) {
					where += " and  ("+ExpenseUtils.buildTagCondition("expense_tag",
						expenseTags)+")";
				}
				// Exchange rates are applied only when the row's account has a currency.
				HashMap<String, String> currencies = null;
				if (ExpenseUtils.hasCurrency(accountName)) {
					currencies = ExpenseManager.accountExchangeRates;
				}
				// The adapter list receives the computed total, not SQL; the raw condition goes to
				// the tracked list.
				rowWhereClauses.add(ExpenseUtils.getTotalAmount(database, where, currencies));
				if (trackWhereClauses != null) {
					trackWhereClauses.add(where);
				}
			}
		} catch (Exception ex) {
			// An exception ends the loop, leaving both lists shorter than rows.
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each row, counts the periods from its savings start to the period before the shown one.
	 * It sets "amount" to originalAmount × (count + 1) minus the transactions recorded from the
	 * start until just before this period, and stores that total as "savedFromStart". Results are
	 * written into the row maps.
	 */
	public static void computeSavedAmounts(ExpenseDatabase database,List<Map<String, String>> rows,
			int periodOffset, int periodCategory) {
		List<Map<String, String>> filteredRows = new ArrayList<Map<String, String>>();
		String[] periodRange = new String[2];
		if (periodCategory == 1000) {
			periodRange[0] = DateUtils.formatDate(periodOffset*1000L,ExpenseManager.dateFormat);
			periodRange[1] = periodRange[0];
		}
		if (periodCategory == 1001) {
			periodRange = DateUtils.getWeekRange(periodOffset).split(" - ");
		}
		if (periodCategory == 1002) {
			periodRange = DateUtils.getMonthRange(periodOffset).split(" - ");
		}
		// Unlike filterRowsByPeriod, this uses calendar years that start at day 1 of the year.
		if (periodCategory == 1003) {//calendar year
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, periodOffset);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			periodRange[0] = DateUtils.formatDate(calendar.getTimeInMillis(),ExpenseManager.dateFormat);
			calendar.add(Calendar.YEAR, 1);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, -1);
			periodRange[1] = DateUtils.formatDate(calendar.getTimeInMillis(),ExpenseManager.dateFormat);
		}
		if (periodCategory == 1005) {
			periodRange = DateUtils.getBiweekRange(periodOffset, 2, biweekStartOdd).split(" - ");
		}
		if (periodCategory == 1006) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 2).split(" - ");//bi-monthly
		}
		if (periodCategory == 1007) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 3).split(" - ");//quarterly
		}
		if (periodCategory == 1008) {
			periodRange = DateUtils.getPeriodRange(periodOffset, 6).split(" - ");//semi-annual
		}

		DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		for (int i=0; i<rows.size(); i++) {
			try {
				Map<String, String> row = rows.get(i);
				String savedProperty = row.get("property");
				// A row without dates is left unchanged. A row with an empty start date, or with
				// "NO" as its third part, is skipped and keeps its previous "amount".
				if (savedProperty == null || "".equals(savedProperty)) {
					filteredRows.add(row);
					continue;
				}				
				String[] savedArray = savedProperty.split(";");
				if (savedArray.length > 0 && "".equals(savedArray[0])) {
					continue;
				}
				
				if (savedArray.length > 2 && "NO".equalsIgnoreCase(savedArray[2])) {
					continue;
				}
				
				// Default count, used for daily pages: whole days from the start to the end of the
				// day before the period starts, plus one. For example, a start two days before the
				// shown day gives 2; a start after that end gives 0.
				Date savingsDate = df2.parse(savedArray[0]);	    
				Date periodDate = df.parse(periodRange[0]);//start date
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(periodDate);
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				Date periodEndDate = calendar.getTime();			
				long days = (periodEndDate.getTime()-savingsDate.getTime())/(1000*60*60*24);
				days = periodEndDate.getTime()-savingsDate.getTime() >= 0 ? days+1 : 0;//periods
				// The start moves to the first day of its week. The end is the range end minus 7
				// days, and the count is the weeks between them, with a partial week rounded up.
				// Example: 13 days gives 13/7 = 1 with remainder 6, so 2.
				if (periodCategory == 1001) {//week
					calendar.setTime(savingsDate);
					calendar.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
					savingsDate = calendar.getTime();
					Date weekEnd = df.parse(periodRange[1]);
					calendar = Calendar.getInstance();
					calendar.setTime(weekEnd);
					calendar.add(Calendar.DATE, -7);
					weekEnd = calendar.getTime();
					periodEndDate = weekEnd;
					days = (weekEnd.getTime()-savingsDate.getTime())/(1000*60*60*24)/7;//weeks
					if ((weekEnd.getTime()-savingsDate.getTime())/(1000*60*60*24)%7 > 0) {
						days++;
					}
				}
				// The start moves to firstDayOfMonth. The end is the day before the current
				// (offset) month's start. Example with firstDayOfMonth 1: start in month index 2
				// and shown month index 5 of the same year give an end in month index 4 and a
				// count of 0×12 + 2 + 1 = 3.
				if (periodCategory == 1002) {//month
					Calendar savingsCal = Calendar.getInstance();
					savingsCal.setTime(savingsDate);
					savingsCal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
					savingsDate = savingsCal.getTime();
					calendar = Calendar.getInstance();
					calendar.add(Calendar.MONTH, periodOffset);
					if (calendar.get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth) {
						calendar.add(Calendar.MONTH, -1);
					}
					calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					periodEndDate = calendar.getTime();		
					days = (calendar.get(Calendar.YEAR)-savingsCal.get(Calendar.YEAR))*12+(calendar.get(Calendar.MONTH)-savingsCal.get(Calendar.MONTH))+(calendar.get(Calendar.DAY_OF_MONTH) >= savingsCal.get(Calendar.DAY_OF_MONTH)?1:0);//months
				}
				
				// Example: a start in year Y viewed at offset k from current year C gives a count
				// of (C + k − 1) − Y + 1.
				if (periodCategory == 1003) {//year; the query end date stays the day before the period start
					Calendar savingsCal = Calendar.getInstance();
					savingsCal.setTime(savingsDate);
					savingsCal.set(Calendar.DAY_OF_YEAR, 1);
					savingsDate = savingsCal.getTime();
					calendar = Calendar.getInstance();
					calendar.add(Calendar.YEAR, periodOffset);
					calendar.set(Calendar.DAY_OF_YEAR, 1);
					calendar.add(Calendar.YEAR, -1);
					days = calendar.get(Calendar.YEAR)-savingsCal.get(Calendar.YEAR)+1;//years
				}
				
				// The start moves to its week's first day, then back a week when WEEK_OF_YEAR is
				// even, and back two more weeks if the result is in the future. The count is the
				// 14-day blocks up to the day before the period start, rounded up.
				if (periodCategory == 1005) {//biweek
					calendar = Calendar.getInstance();
					calendar.setTime(savingsDate);
					calendar.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
					if (calendar.get(Calendar.WEEK_OF_YEAR)/2*2 == calendar.get(Calendar.WEEK_OF_YEAR)) {
						calendar.add(Calendar.DATE, -7);
					}
					if (calendar.after(Calendar.getInstance())) {
						calendar.add(Calendar.DATE, -14);
					}
					savingsDate = calendar.getTime();	
					
					Date weekEnd = df.parse(periodRange[0]);
					calendar = Calendar.getInstance();
					calendar.setTime(weekEnd);
					calendar.add(Calendar.DATE, -1);
					weekEnd = calendar.getTime();
					periodEndDate = weekEnd;
					days = (weekEnd.getTime()-savingsDate.getTime())/(1000*60*60*24)/14;//biweeks
					if ((weekEnd.getTime()-savingsDate.getTime())/(1000*60*60*24)%14 > 0) {
						days++;
					}
				}
				// The start is aligned to months with the same parity as firstMonthOfYear.
				// Example: firstMonthOfYear 0 and a start in month index 3 move the start to index
				// 2. The count adds 6 per year and one per two months.
				if (periodCategory == 1006) {//bimonth
					Calendar savingsCal = Calendar.getInstance();
					savingsCal.setTime(savingsDate);
					savingsCal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
					if (savingsCal.get(Calendar.MONTH)%2 != ExpenseManager.firstMonthOfYear%2) {//even/odd
						savingsCal.add(Calendar.MONTH, -1);
					}	
					savingsDate = savingsCal.getTime();	
					
					Date weekEnd = df.parse(periodRange[0]);
					calendar = Calendar.getInstance();
					calendar.setTime(weekEnd);
					calendar.add(Calendar.DATE, -1);
					weekEnd = calendar.getTime();
					periodEndDate = weekEnd;
					
					days = (calendar.get(Calendar.YEAR)-savingsCal.get(Calendar.YEAR))*6+
							(calendar.get(Calendar.MONTH)-savingsCal.get(Calendar.MONTH))/2+
							(calendar.get(Calendar.DAY_OF_MONTH) >= savingsCal.get(Calendar.DAY_OF_MONTH)?1:0);//bimonths
				}
				
				// startCal steps in 3-month moves, at most four, from the fiscal start toward the
				// savings date and ends on a quarter boundary. The query starts there, but the
				// count below uses savingsCal's year and month.
				if (periodCategory == 1007) {//quarter
					Calendar savingsCal = Calendar.getInstance();
					savingsCal.setTime(savingsDate);
					savingsCal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
					Calendar startCal = (Calendar) savingsCal.clone();
					startCal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
					startCal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
					if (startCal.after(savingsCal)) {
						for (int counter=0; counter<4; counter++) {
							startCal.add(Calendar.MONTH, -3);
							if (startCal.before(savingsCal)) {
								break;
							}
						}
					} else if (startCal.before(savingsCal)) {
						for (int counter=0; counter<4; counter++) {
							startCal.add(Calendar.MONTH, 3);
							if (startCal.after(savingsCal)) {
								startCal.add(Calendar.MONTH, -3);
								break;
							}
						}
					}
					savingsDate = startCal.getTime();	
					
					Date weekEnd = df.parse(periodRange[0]);
					calendar = Calendar.getInstance();
					calendar.setTime(weekEnd);
					calendar.add(Calendar.DATE, -1);
					weekEnd = calendar.getTime();
					periodEndDate = weekEnd;
					
					days = (calendar.get(Calendar.YEAR)-savingsCal.get(Calendar.YEAR))*4+
							(calendar.get(Calendar.MONTH)-savingsCal.get(Calendar.MONTH))/3+
							(calendar.get(Calendar.DAY_OF_MONTH) >= savingsCal.get(Calendar.DAY_OF_MONTH)?1:0);//quarters
				}
				
				// Same as the quarterly case, using 6-month steps and at most two moves.
				if (periodCategory == 1008) {//semi-annual
					Calendar savingsCal = Calendar.getInstance();
					savingsCal.setTime(savingsDate);
					Calendar startCal = (Calendar) savingsCal.clone();
					startCal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
					startCal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
					if (startCal.after(savingsCal)) {					
						startCal.add(Calendar.MONTH, -6);
						if (startCal.after(savingsCal)) {
							startCal.add(Calendar.MONTH, -6);
						}
					} else if (startCal.before(savingsCal)) {					
						startCal.add(Calendar.MONTH, 6);
						if (startCal.after(savingsCal)) {
							startCal.add(Calendar.MONTH, -6);
						}
					}
					savingsDate = startCal.getTime();	
					
					Date weekEnd = df.parse(periodRange[0]);
					calendar = Calendar.getInstance();
					calendar.setTime(weekEnd);
					calendar.add(Calendar.DATE, -1);
					weekEnd = calendar.getTime();
					periodEndDate = weekEnd;
					
					days = (calendar.get(Calendar.YEAR)-savingsCal.get(Calendar.YEAR))*2+
							(calendar.get(Calendar.MONTH)-savingsCal.get(Calendar.MONTH))/6+
							(calendar.get(Calendar.DAY_OF_MONTH) >= savingsCal.get(Calendar.DAY_OF_MONTH)?1:0);//half a year
				}
				// The transaction window runs from the start day's beginning to the end of
				// periodEndDate's day, both through ExpenseUtils.
				String dateWhere = "expensed>="+ExpenseUtils.dayStart(df.format(savingsDate))+" and "+"expensed"+"<="+ExpenseUtils.dayEnd(df.format(periodEndDate));		
				String accountName = row.get("account");
				String accountField= "account";
				if (accountName == null || "".equals(accountName) || "All".equalsIgnoreCase(accountName)) {					
				} else {
					dateWhere += " and "+accountField+" in ("+ExpenseUtils.toQuotedList(accountName)+")";
				}
				
				if ("All".equalsIgnoreCase(accountName)) {
					dateWhere += " and account in ("+ExpenseUtils.toQuotedList(ExpenseManager.accountNames)+")";
				}
				
				String property = row.get("category");
				// A row with no category counts only 'Income' transactions.
				if (property == null || "".equals(property)) {
					dateWhere += " and category='Income'";//if no category, income
				} else {
					if ("All-1".equalsIgnoreCase(property)) {
						dateWhere += " and category!='Account Transfer'";
					}
					if (!"All".equalsIgnoreCase(property) && !"All-1".equalsIgnoreCase(property)) {
						dateWhere += " and category in ("+ExpenseUtils.toQuotedList(property.trim())+")";
					}
				}	
				
				String subject3 = row.get("subcategory");
				if (subject3 != null && !"".equals(subject3) && !"All".equalsIgnoreCase(subject3)) {
					dateWhere += " and subcategory in ("+ExpenseUtils.toQuotedList(subject3.trim())+")";
				}
				
				String paymentMethod = row.get("property2");
				if (paymentMethod != null && !"".equals(paymentMethod)) {
					dateWhere += " and payment_method in ("+ExpenseUtils.toQuotedList(paymentMethod.trim())+")";
				}
				
				// Unlike buildWhereClauses, tags here must match expense_tag exactly through an IN
				// list.
				String expenseTag = row.get("property3");
				if (expenseTag != null && !"".equals(expenseTag)) {
					dateWhere += " and expense_tag in ("+ExpenseUtils.toQuotedList(expenseTag.trim())+")";
				}
				
				// Exchange rates are always applied here, and commas are stripped so the
				// subtraction below can parse the total.
				String saved24 = ExpenseUtils.getTotalAmount(database, dateWhere, ExpenseManager.accountExchangeRates);
				saved24 = saved24.replaceAll(",", "");
				// Example: originalAmount 100 and count 2 give 100 × 3 = 300; with 250 recorded,
				// "amount" becomes 50. A null or non-numeric originalAmount throws, and the row is
				// skipped.
				double savedDbl = Double.valueOf(row.get("originalAmount"));
				Double savedDbl2 = savedDbl*(days+1);
				String savedDbl2Text = ""+savedDbl2;
				savedDbl2Text = ""+DateUtils.addAmounts(savedDbl2Text, "-"+saved24);
				row.put("amount", ""+savedDbl2Text);
				row.put("savedFromStart", DateUtils.formatAmount(saved24));
				filteredRows.add(row);
			} catch (Exception ex) {
				// A failure for one row prints the error and leaves that row's previous values in
				// place.
				ex.printStackTrace();
			}
		}
	}
}
