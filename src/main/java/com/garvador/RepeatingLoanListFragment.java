/*
 * Shows the repeating loan entries as a list with three summary totals, and for each loan offers
 * editing, copying, deleting, stopping, an amortization view, its activity list and a calendar
 * entry. onCreateView inflates the layout into rootView, then onActivityCreated creates the
 * database helper, and loadLoanList fills the list and the totals from it. A long press builds a
 * five-item context menu whose ids 0 to 4 are handled in onContextItemSelected, each using the row
 * map at the pressed position in loanRows. Deleting goes through showDeleteDialog, whose button
 * handlers read the accountName field set just before the dialog opens.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RepeatingLoanListFragment extends Fragment
{

	/**
	 * Created in onActivityCreated and shared by the list load and both delete handlers, which
	 * open and close it around their writes.
	 */
	private ExpenseDatabase dbAdapter;

	/**
	 * Backs the list adapter directly, so an adapter position from a context menu indexes the same
	 * row here.
	 */
	private List<Map<String, String>> loanRows;

	ThemedRowAdapter		rowAdapter;
	View					rootView;
	int						num;

	/**
	 * Overwritten with the pressed row's account just before the delete dialog is shown; the
	 * dialog handlers read it when a button is clicked.
	 */
	private String			accountName	= "Personal Expense";

	/**
	 * Puts num in the arguments bundle so onCreate can read it back, including after the fragment
	 * is recreated.
	 */
	static RepeatingLoanListFragment newInstance(int num)
	{
		RepeatingLoanListFragment repeatingLoanListFragment = new RepeatingLoanListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		repeatingLoanListFragment.setArguments(args);

		return repeatingLoanListFragment;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Adds a fixed key and value to the saved state before the superclass writes its own
		// entries.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{

		super.onActivityCreated(savedInstanceState);
		// rootView from onCreateView already exists here, and loadLoanList needs both it and this
		// helper.
		dbAdapter = new ExpenseDatabase(getActivity());
		loadLoanList();
	}

	/**
	 * Queries the loan rows, binds them to the list, wires clicks and the context menu, then sums
	 * loan, paid and balance totals into the three header fields.
	 */
	private void loadLoanList()
	{
		DateUtils.processRepeating(getActivity(), dbAdapter);

		ListView lv = (ListView) rootView.findViewById(android.R.id.list);

		// Lets focusable views inside a row take focus.
		lv.setItemsCanFocus(true);

		List<Map<String, String>> cursorRows = new ArrayList<Map<String, String>>();

		loanRows = new ArrayList<Map<String, String>>();
		// Only rows whose property3 begins with "loan" are read; buildRepeatingRows then turns
		// these raw rows into the display maps in loanRows.
		DateUtils.loadRepeatingRows(getActivity(), dbAdapter, "property3 LIKE 'loan%'", null, cursorRows);

		ExpenseUtils.buildRepeatingRows(cursorRows, loanRows, 0);

		// Keys and view ids pair by index, so description goes to text1 and account to text10;
		// both arrays must keep the same length and order.
		lv.setAdapter(rowAdapter = new ThemedRowAdapter(getActivity(), loanRows, R.layout.expense_repeating_loan_row,

				new String[] { "description", "frequency", "expenseAmount", "incomeAmount", "property", "paidCycleText", "category",
						"nextPaymentDateStr", "totalPaidBalance", "account" },
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9,
						R.id.text10 }, null));
		// setNestedScrollingEnabled exists only from API 21, hence the version check.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			lv.setNestedScrollingEnabled(true);
		}

		// A tap opens the loan transaction screen in Edit mode for the row's account, rowId and
		// category.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> l, View v, int position, long id )
			{

				@SuppressWarnings("unchecked")
				Map<String, String> o = (Map<String, String>) l.getItemAtPosition(position);

				Bundle bundle = new Bundle();

				Intent intent = new Intent(getActivity(), ExpenseRepeatingLoanTransaction.class);

				bundle.putString("account", o.get("account"));
				bundle.putString("rowId", o.get("rowId"));
				bundle.putString("category", o.get("category"));
				bundle.putString("fromWhere", "Edit");

				intent.putExtras(bundle);
				startActivityForResult(intent, 0);

			}
		});

		registerForContextMenu(lv);

		// For an empty list all three totals stay 0 and are shown as formatted zeros.
		double loanTotal = 0;
		double paidTotal = 0;
		double balance = 0;

		for (int i = 0; i < loanRows.size(); ++i)
		{
			Map<String, String> mapView = loanRows.get(i);

			String property = mapView.get("property3");

			if (property.startsWith("loan"))
			{
				// For example "loan,5000" splits into ["loan", "5000"], adding 5000 to loanTotal;
				// a property3 with no comma adds nothing.
				String[] loanAmounts = property.split(",");

				if (loanAmounts.length > 1)
				{
					loanTotal = loanTotal + StringUtils.parseAmount(loanAmounts[1]);
				}
			}

			paidTotal = paidTotal + StringUtils.parseAmount(mapView.get("paidPrincipal"));
			// Recomputed on each pass, so after the last row it holds loanTotal minus paidTotal;
			// with loans 5000 and 3000 and paid 1200 it ends as 6800.
			balance = loanTotal - paidTotal;

		}

		TextView loanTotalTextView = (TextView) rootView.findViewById(R.id.loanTotal);
		TextView paidTotalTextView = (TextView) rootView.findViewById(R.id.paidTotal);
		TextView balanceTotalTextView = (TextView) rootView.findViewById(R.id.balanceTotal);

		loanTotalTextView.setText(DateUtils.formatAmount(loanTotal));
		paidTotalTextView.setText(DateUtils.formatAmount(paidTotal));
		balanceTotalTextView.setText(DateUtils.formatAmount(balance));

	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate(R.layout.expense_repeating_loan_list, container, false);
		return rootView;

	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the fragment was created without arguments.
		num = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is only built for the loan list, which is registered in loadLoanList.
		if( v.getId() == android.R.id.list )
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Map<String, String> item = loanRows.get(info.position);

			menu.setHeaderTitle(item.get("description"));
			// These ids 0 to 4 are the values tested in onContextItemSelected.
			menu.add(0, 0, 0, R.string.amortization);
			menu.add(0, 1, 0, R.string.repeating_transaction);
			menu.add(0, 2, 0, R.string.delete);
			menu.add(0, 3, 0, R.string.saveas);
			menu.add(0, 4, 0, getString(R.string.add) + ": Google Calendar");
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Each id check is separate, and every path ends by returning the superclass result.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Map<String, String> o = loanRows.get(info.position);
		if( item.getItemId() == 0 )
		{
			{
				Bundle bundle = new Bundle();

				// Passes the loan's property3, payment count, frequency value, amount and first
				// date to the amortization screen.
				Intent intent = new Intent(getActivity(), ExpenseRepeatingLoanAmortization.class);

				bundle.putString("account", o.get("account"));
				bundle.putString("rowId", o.get("rowId"));

				bundle.putString("loan", o.get("property3"));
				bundle.putString("period", o.get("numberOfPayment"));
				bundle.putString("frequency", o.get("frequencyValue"));
				bundle.putString("amount", o.get("amount"));
				bundle.putString("firstExpenseDateLong", o.get("firstExpenseDateLong"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		if( item.getItemId() == 1 )
		{
			// The "Repeating:" prefix matches the description used for this loan's report rows,
			// the same form the delete handlers match on.
			String title = "Repeating:" + o.get("description");

			// Quotes are doubled, so an account O'Neil becomes 'O''Neil' inside the clause.
			String where = "account='" + escapeSql(o.get("account")) + "' and " + "description='" + escapeSql(title) + "'";

			Bundle bundle = new Bundle();

			Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);

			bundle.putString("title", title);
			bundle.putString("account", o.get("account"));
			bundle.putString("whereClause", where);

			intent.putExtras(bundle);
			startActivity(intent);
		}
		if( item.getItemId() == 2 )
		{
			String description = o.get("description");
			String id = o.get("rowId");

			// The stored id becomes an int, or 0 when it is null or empty.
			int rowId = id != null && ! "".endsWith(id) ? Integer.valueOf(id) : 0;
			// Must be set before showDeleteDialog, whose handlers build their SQL from this field.
			accountName = o.get("account");

			showDeleteDialog(rowId, description);

		}
		if( item.getItemId() == 3 )
		{
			Bundle bundle = new Bundle();

			Intent intent = new Intent(getActivity(), ExpenseRepeatingLoanTransaction.class);

			bundle.putString("account", o.get("account"));
			bundle.putString("rowId", o.get("rowId"));
			bundle.putString("category", o.get("category"));
			// Same screen as a row tap, but in Copy mode.
			bundle.putString("fromWhere", "Copy");
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);

		}

		if( item.getItemId() == 4 )
		{
			// The first payment date is parsed with the app's date format in the US locale, giving
			// the event start.
			long dateStart = DateUtils.parseDate(o.get("firstExpenseDate"), ExpenseManager.dateFormat, Locale.US);

			// Recurrence rule built from the loan's frequency and number of payments
			String rrule = "FREQ=DAILY;COUNT=10";

			// The payment count replaces the COUNT placeholder, so 24 payments give
			// "FREQ=DAILY;COUNT=24" before the frequency is applied.
			rrule = rrule.replace("10", o.get("numberOfPayment"));

			// A frequency matching none of the labels below keeps the daily rule.
			if( "Daily".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("DAILY", "DAILY");
			}

			if( "Weekly".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("DAILY", "WEEKLY");
			}

			if( "Every 2 weeks".equalsIgnoreCase(o.get("frequency")) )
			{
				// For example 12 payments every 2 weeks give "FREQ=WEEKLY;INTERVAL=2;COUNT=12".
				rrule = rrule.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=2");
			}

			if( "Twice a month".equalsIgnoreCase(o.get("frequency")) )
			{
				// Twice a month is expressed as every 15 days.
				rrule = rrule.replace("FREQ=DAILY", "FREQ=DAILY;INTERVAL=15");
			}

			if( "Every 4 weeks".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=4");
			}

			if( "Monthly".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("DAILY", "MONTHLY");
			}

			if( "Every 2 month".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=2");
			}

			if( "Quarterly".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=3");
			}

			if( "Every 6 month".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=6");
			}

			if( "Yearly".equalsIgnoreCase(o.get("frequency")) )
			{
				rrule = rrule.replace("DAILY", "YEARLY");
			}

			// Hands an all-day recurring event, marked free, to the calendar insert screen, titled
			// with the description and carrying the row's desc text.
			startActivity(new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart).putExtra(Events.ALL_DAY, true)
					.putExtra(Events.TITLE, o.get("description")).putExtra(Events.DESCRIPTION, o.get("desc")).putExtra(Events.RRULE, rrule)
					.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE));
		}

		return super.onContextItemSelected(item);
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql( String value )
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Offers Delete, Stop and Cancel; the dialog cannot be dismissed by tapping outside it.
	 */
	private void showDeleteDialog( final int rowId, final String description )
	{

		// Stop: removes the repeating entry and the loan's report rows dated from now on, then
		// renames its remaining earlier report rows.
		DialogInterface.OnClickListener sinf = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id )
			{
				// Opens the helper only if it is not already open.
				if( true != dbAdapter.isOpen() )
					dbAdapter.open();

				// Report rows are matched on accountName, the account of the pressed row. The report
				// SQL runs even when deleteRow fails.
				boolean deleteFlag = dbAdapter.delete("expense_repeating", rowId);
				// expensed is compared with the current time in milliseconds, so only rows at or
				// after this moment are deleted.
				String whereExpenseReport = "account='" + escapeSql(accountName) + "' and description='Repeating:" + escapeSql(description) + "'"
						+ " and expensed>=" + new Date().getTime();

				String sql = "DELETE from " + "expense_report" + " where " + whereExpenseReport;
				dbAdapter.execSQL(sql);

				// Rows left by the delete above, now only earlier ones, get a new description;
				// "Repeating:Car" becomes "Repeating:Car - Stopped".
				String whereStopExpenseReport = "account='" + escapeSql(accountName) + "' and description='Repeating:" + escapeSql(description) + "'";
				String newDescription = "Repeating:" + description + " - " + "Stopped";
				dbAdapter.updateColumn("expense_report", whereStopExpenseReport, "description", newDescription);

				dbAdapter.close();

				// On success the data-changed flag is set and the loan list activity is started
				// again; otherwise an alert reports the failure.
				if( deleteFlag )
				{
					ExpenseUtils.setDataChanged(getActivity(), deleteFlag);
					startActivity(new Intent(getActivity(), ExpenseRepeatingLoan.class));
				}
				else
				{
					String alert_msg = getResources().getString(R.string.alert_delete_fail_msg);

					AlertDialog alert = StringUtils.createAlertDialog(getActivity(), null,
							getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, alert_msg,
							getResources().getString(R.string.ok), null, null, null);
					alert.show();
				}
			}
		};

		// Delete: removes the repeating entry and every report row for this loan, whatever its
		// date.
		DialogInterface.OnClickListener dinf = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id )
			{

				// Opened here without first checking whether it is already open.
				dbAdapter.open();
				boolean deleteFlag = dbAdapter.delete("expense_repeating", rowId);

				String whereExpenseReport = "account='" + escapeSql(accountName) + "' and description='Repeating:" + escapeSql(description) + "'";

				String sql = "DELETE from " + "expense_report" + " where " + whereExpenseReport;
				dbAdapter.execSQL(sql);

				dbAdapter.close();

				if( deleteFlag )
				{
					ExpenseUtils.setDataChanged(getActivity(), deleteFlag);
					startActivity(new Intent(getActivity(), ExpenseRepeatingLoan.class));
				}
				else
				{
					String alert_msg = getResources().getString(R.string.alert_delete_fail_msg);

					AlertDialog alert = StringUtils.createAlertDialog(getActivity(), null,
							getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, alert_msg,
							getResources().getString(R.string.ok), null, null, null);
					alert.show();
				}
			}
		};

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

		// The positive button runs the full delete, the neutral button the stop, and the negative
		// button closes the dialog with no change.
		ad.setTitle(getResources().getString(R.string.delete_confirmation))
				.setMessage(getResources().getString(R.string.delete_repeating_msg))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.delete), dinf)
				.setNeutralButton(getResources().getString(R.string.stop), sinf)
				.setNegativeButton(getResources().getString(R.string.cancel), null);
		ad.show();
	}
}
