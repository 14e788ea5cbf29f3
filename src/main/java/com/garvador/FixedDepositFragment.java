/*
 * Lists the repeating records whose property3 starts with "fixedDeposit", works out each one's
 * deposit, interest and balance, and shows per-row text plus grand totals. onCreate reads the
 * section number from the arguments and onCreateView inflates rootView. onActivityCreated then
 * creates dbHelper and calls populateList, which needs both to exist. populateList fills the
 * shared rows list that the adapter, the context menu and onContextItemSelected all index by list
 * position. Tapping a row opens the edit screen, while a long-press offers delete or stop, copy,
 * and export of the schedule as a calendar event.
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

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FixedDepositFragment extends Fragment {
    /**
     * Item ids that onCreateContextMenu assigns and onContextItemSelected compares against to tell
     * which action was picked.
     */
    private static final int CONTEXT_MENU_DELETE = 2;
    private static final int CONTEXT_MENU_COPY_AS = 3;
    private static final int CONTEXT_MENU_ADD_CALENDAR = 4;

    View rootView;
    int sectionNumber;
    private String defaultAccountName = "Personal Expense";
    /**
     * Rebuilt by every populateList call and handed to the adapter, so an adapter position is also
     * a valid index here.
     */
    private List<Map<String, String>> rows;
    private ExpenseDatabase dbHelper;
    ThemedRowAdapter adapter;

    /**
     * Gives the dialog's anonymous click listeners a way to reach dbHelper through the enclosing
     * fragment.
     */
    static ExpenseDatabase getDbHelper(FixedDepositFragment fragment) {
        return fragment.dbHelper;
    }

    /**
     * Stores num under the key "num", which onCreate reads back into sectionNumber.
     */
    static FixedDepositFragment newInstance(int num) {
        FixedDepositFragment f = new FixedDepositFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed key and value to the saved state before the superclass writes its own
        // entries, so outState is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is created here rather than in onCreate, and the fragment lifecycle runs
        // onCreateView first, so rootView is already set when populateList runs.
        dbHelper = new ExpenseDatabase(this.getActivity());

        populateList();
    }



    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        // The position comes from the long-pressed list item, and it matches rows because the
        // adapter was built on this same list.
        Map<String, String> row = rows.get(info.position);
        if (aItem.getItemId() == CONTEXT_MENU_DELETE) {
            String description = row.get("description");
            String rowId = row.get("rowId");
            String category = row.get("category");
            int id = 0;
            // An empty string ends with rowId only when rowId is itself empty, so parsing happens
            // only for a non-null, non-empty id; otherwise id stays 0. A non-numeric id makes
            // Integer.valueOf throw NumberFormatException.
            if (rowId != null && !"".endsWith(rowId))
                id = Integer.valueOf(rowId);
            showDeleteDialog(id, description, category);

        }
        if (aItem.getItemId() == CONTEXT_MENU_COPY_AS) {
            // Copy opens the add/edit screen with fromWhere set to "Copy", and passes only the
            // account and rowId, not the category.
            Bundle bundle = new Bundle();
            Intent launchNewIntent = new Intent(getActivity(),
                    FixedDepositAddEdit.class);
            bundle.putString("account", row.get("account"));
            bundle.putString("rowId", row.get("rowId"));
            bundle.putString("fromWhere", "Copy");
            launchNewIntent.putExtras(bundle);
            startActivityForResult(launchNewIntent, 0);
        }
        if (aItem.getItemId() == CONTEXT_MENU_ADD_CALENDAR) {
            String exp_dateStr = row.get("firstExpenseDate");

            // The first payment date is parsed with ExpenseManager.dateFormat under Locale.US and
            // becomes the start time of the calendar series.
            long startMillis = DateUtils.parseDate(exp_dateStr,
                    ExpenseManager.dateFormat, Locale.US);

            String recurrenceRule = "FREQ=DAILY;COUNT=10";
            // The "10" in the template is only a placeholder for the count. With numberOfPayment
            // "12" the rule becomes "FREQ=DAILY;COUNT=12" before the frequency branches run.
            recurrenceRule = recurrenceRule.replace("10",
                    row.get("numberOfPayment"));
            // Labels match without regard to case, and at most one of them can match because they
            // are all different. The Daily branch leaves the rule unchanged, and any label not
            // listed here also keeps FREQ=DAILY.
            if ("Daily".equalsIgnoreCase(row
                    .get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("DAILY", "DAILY");
            }
            if ("Weekly"
                    .equalsIgnoreCase(row.get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("DAILY", "WEEKLY");
            }
            if ("Every 2 weeks"
                    .equalsIgnoreCase(row.get("frequency"))) {
                // For example, "Every 2 weeks" with 12 payments gives
                // "FREQ=WEEKLY;INTERVAL=2;COUNT=12".
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=WEEKLY;INTERVAL=2");
            }

            if ("Twice a month"
                    .equalsIgnoreCase(row.get("frequency"))) {
                // Twice a month is approximated as every 15 days rather than as two fixed dates in
                // each month.
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=DAILY;INTERVAL=15");
            }
            if ("Every 4 weeks".equalsIgnoreCase(row
                    .get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=WEEKLY;INTERVAL=4");
            }

            if ("Monthly"
                    .equalsIgnoreCase(row.get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("DAILY", "MONTHLY");
            }

            if ("Every 2 month"
                    .equalsIgnoreCase(row.get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=MONTHLY;INTERVAL=2");
            }
            if ("Quarterly"
                    .equalsIgnoreCase(row.get("frequency"))) {
                // For example, "Quarterly" with 8 payments gives
                // "FREQ=MONTHLY;INTERVAL=3;COUNT=8".
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=MONTHLY;INTERVAL=3");
            }
            if ("Every 6 month"
                    .equalsIgnoreCase(row.get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("FREQ=DAILY",
                        "FREQ=MONTHLY;INTERVAL=6");
            }
            if ("Yearly"
                    .equalsIgnoreCase(row.get("frequency"))) {
                recurrenceRule = recurrenceRule.replace("DAILY", "YEARLY");
            }

            // Hands an all-day recurring event, marked free, to whichever calendar app handles
            // ACTION_INSERT on the events URI. The title comes from "description" and the event
            // description from the separate "desc" key. No event is written by this fragment
            // itself.
            Intent calIntent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    .putExtra(Events.ALL_DAY, true)
                    .putExtra(Events.TITLE,row.get("description"))
                    .putExtra(Events.DESCRIPTION, row.get("desc"))
                    .putExtra("rrule", recurrenceRule)
                    .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
            startActivity(calIntent);
        }
        return super.onContextItemSelected(aItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sectionNumber falls back to 1 when getArguments() returns null.
        sectionNumber = ((getArguments() != null) ? getArguments().getInt(
                "num") : 1);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list with id android.R.id.list gets this menu, and its header shows the pressed
        // row's description.
        if (v.getId() == android.R.id.list) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(rows.get(info.position).get("description"));
            menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
            menu.add(0, CONTEXT_MENU_COPY_AS, 0, R.string.saveas);
            menu.add(0, CONTEXT_MENU_ADD_CALENDAR, 0, getString(R.string.add) + ": Google Calendar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.fixed_deposit_list, container,
                false);

        return rootView;

    }

    private void populateList() {
        // DateUtils.processRepeating runs with the same helper before any rows are loaded.
        DateUtils.processRepeating(getActivity(), dbHelper);

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        list.setItemsCanFocus(true);

        ArrayList<Map<String, String>> summaryValues = new ArrayList<Map<String, String>>();
        rows = new ArrayList<Map<String, String>>();

        Map<String, String> row;

        // LIKE with a trailing % matches every property3 that begins with "fixedDeposit", whatever
        // follows.
        String where = "property3 LIKE 'fixedDeposit%'";

        // Loaded records land in summaryValues, and buildRepeatingRows then turns them into
        // display maps in the freshly created rows list.
        DateUtils.loadRepeatingRows(getActivity(), dbHelper,
                where, null, summaryValues);

        ExpenseUtils.buildRepeatingRows(summaryValues, rows,
                0);
        // Running totals over all rows, shown in the summary labels after the loop.
        double _totalInterest = 0;
        double _totalDeposit = 0;
        double _totalBalance = 0;
        String property3 = "";

        for (int i = 0; i < rows.size(); i++) {
            row = rows.get(i);
            StringUtils.parseAmount(row.get("amount"));
            property3 = row.get("property3");
            int paidCycleInt = StringUtils.parseInt(row.get("paidCycleInt"));
            double deposit = 0;
            // These defaults apply when property3 is null or has too few fields. For example,
            // "fixedDeposit,5.5" gives rate 5.5, frequency Monthly and deposit 0.
            // "fixedDeposit,5.5,Quarterly,1000" gives rate 5.5, Quarterly and deposit 1000.
            String rate = "0";
            String frequencyValue = "Monthly";
            // property3 holds comma separated values: type, rate, frequency, deposit
            if (property3 != null) {
                String[] values = property3.split(",");
                if (values.length > 1)
                    rate = values[1];
                if (values.length > 2)
                    frequencyValue = values[2];
                if (values.length > 3)
                    deposit = StringUtils.parseAmount(values[3]);

            }

            String principal = row.get("amount");
            // This value comes from the row's own "frequencyValue" key, while frequencyValue above
            // comes from property3. Both are passed to buildTable.
            String frequency = row.get("frequencyValue");
            double p = StringUtils.parseAmount(principal);
            double r = StringUtils.parseAmount(rate);
            String expensedDateStr = row.get("firstExpenseDate");

            Map<String, String> results = new HashMap<String, String>();
            // buildTable fills results with the formatted strings totalDeposit, totalInterest and
            // totalBalance, which are read back below.
            InterestTable.buildTable(deposit, p, r, paidCycleInt,
                    frequencyValue, frequency, expensedDateStr, results);

            _totalDeposit = _totalDeposit
                    + StringUtils.parseAmount(results.get("totalDeposit"));
            _totalInterest = _totalInterest
                    + StringUtils.parseAmount(results.get("totalInterest"));
            // The balance is recomputed from the two running sums each pass, so it ends as total
            // deposit plus total interest. For example, rows with 1000+50 and 2000+80 give 3130.
            _totalBalance = _totalDeposit + _totalInterest;

            // The per-row text reads as "deposit + interest = balance" and is shown through the
            // totalPaidBalance key.
            String paidBalanceText = results.get("totalDeposit")
                    + " + " + results.get("totalInterest") + " = "
                    + results.get("totalBalance");

            row.put("totalPaidBalance", paidBalanceText);

        }
        TextView tiL = (TextView) rootView.findViewById(R.id.interestLabel);
        TextView tdL = (TextView) rootView.findViewById(R.id.depositLabel);
        TextView tbL = (TextView) rootView.findViewById(R.id.balanceLabel);
        tiL.setText(getString(R.string.total) + " "
                + getString(R.string.interest_amount));
        tdL.setText(getString(R.string.total) + " " + getString(R.string.deposit));
        tbL.setText(getString(R.string.total) + " " + getString(R.string.balance));

        TextView tiT = (TextView) rootView.findViewById(R.id.interestTotal);
        TextView tdT = (TextView) rootView.findViewById(R.id.depositTotal);
        TextView tbB = (TextView) rootView.findViewById(R.id.balanceTotal);
        tiT.setText(DateUtils.formatAmount(_totalInterest));
        tdT.setText(DateUtils.formatAmount(_totalDeposit));
        tbB.setText(DateUtils.formatAmount(_totalBalance));

        // The key array and the view id array pair up by index, so text9 shows totalPaidBalance.
        // Both arrays must keep the same length and order.
        adapter = new ThemedRowAdapter(this.getActivity(),
                rows, R.layout.fixed_income_row, new String[] { "description",
                "frequency",
                "expenseAmount",
                "incomeAmount",
                "property", "paidCycleText",
                "category", "nextPaymentDateStr",
                "totalPaidBalance", "account" },
                new int[] { R.id.text1, R.id.text2,
                        R.id.text3, R.id.text4, R.id.text5, R.id.text6,
                        R.id.text7, R.id.text8, R.id.text9, R.id.text10 },
                null);

        list.setAdapter(adapter);
        // setNestedScrollingEnabled exists only from API level 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            list.setNestedScrollingEnabled(true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The adapter returns the row map itself, which is why this unchecked cast holds.
                Map<String, String> row = (Map<String, String>) parent
                        .getItemAtPosition(position);

                Bundle bundle = new Bundle();
                Intent launchNewIntent = new Intent(getActivity(),
                        FixedDepositAddEdit.class);

                // Edit passes the category as well as the account and rowId, and it marks
                // fromWhere as "Edit".
                bundle.putString("account", row.get("account"));
                bundle.putString("rowId", row.get("rowId"));
                bundle.putString("category", row.get("category"));
                bundle.putString("fromWhere", "Edit");
                launchNewIntent.putExtras(bundle);
                startActivityForResult(launchNewIntent, 0);

            }
        });

        // Without this registration, a long-press would never reach onCreateContextMenu.
        registerForContextMenu(list);
    }

    /**
     * Asks for confirmation, and setCancelable(false) means one of the three buttons must be
     * pressed. Delete removes the repeating record and all of its report entries. Stop removes the
     * record and only the future entries, then renames the remaining past entries with " -
     * Stopped". Cancel does nothing.
     */
    private void showDeleteDialog(final int rowId, final String description, final String category) {

        // Doubling each apostrophe keeps the description inside the quoted SQL literals below. For
        // example, "Bank's CD" becomes "Bank''s CD".
        final String quotedDescription = description == null ? null : description.replace("'", "''");

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getResources().getString(
                R.string.delete_confirmation))
                .setMessage(getResources().getString(R.string.delete_repeating_msg))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(
                        R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // This branch opens the helper unconditionally, while the Stop
                                // branch opens it only when it is not already open. Both branches
                                // close it before reacting to the result.
                                getDbHelper(FixedDepositFragment.this).open();
                                // isSuccess reflects only the expense_repeating delete; the result
                                // of the report cleanup below is not checked.
                                boolean isSuccess = getDbHelper(FixedDepositFragment.this)
                                        .delete("expense_repeating", rowId);
                                // Report entries are tied to the record only through their
                                // description, using one of three prefixes followed by the same
                                // text.
                                String where = "(description='Interest:"
                                        + quotedDescription
                                        + "' or description='Repeating:"
                                        + quotedDescription
                                        + "' or description='Transfer:"
                                        + quotedDescription + "')";
                                String sql = "DELETE from expense_report where "
                                        + where;

                                getDbHelper(FixedDepositFragment.this).execSQL(sql);
                                getDbHelper(FixedDepositFragment.this).close();
                                // On success, the data is flagged as changed and FixedDeposit is
                                // started again so the list is rebuilt; on failure, an alert is
                                // shown instead.
                                if (isSuccess) {
                                    ExpenseUtils.setDataChanged(getActivity(), isSuccess);

                                    Intent expenseReportIntent = new Intent(
                                            getActivity(), FixedDeposit.class);
                                    startActivity(expenseReportIntent);
                                } else {
                                    String errorMsg = getResources().getString(
                                            R.string.alert_delete_fail_msg);
                                    StringUtils.createAlertDialog(getActivity(),
                                            null, getResources().getString(
                                                    R.string.alert),
                                            android.R.drawable.ic_dialog_alert,
                                            errorMsg, getResources().getString(
                                                    R.string.ok), null, null, null).show();
                                }

                            }
                        })
                .setNeutralButton(getResources().getString(
                        R.string.stop),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (!getDbHelper(FixedDepositFragment.this).isOpen()) {
                                    getDbHelper(FixedDepositFragment.this).open();
                                }
                                boolean isSuccess = getDbHelper(FixedDepositFragment.this)
                                        .delete("expense_repeating", rowId);
                                String where = "(description='Interest:"
                                        + quotedDescription
                                        + "' or description='Repeating:"
                                        + quotedDescription
                                        + "' or description='Transfer:"
                                        + quotedDescription + "')";
                                // only future entries are removed when stopping
                                where = where
                                        + " and expensed>="
                                        + (new Date()).getTime();
                                String sql = "DELETE from expense_report where "
                                        + where;

                                getDbHelper(FixedDepositFragment.this).execSQL(sql);

                                String updateColumn = "description";

                                // The prefix depends on the category. "Account Transfer" entries
                                // were stored with "Transfer:", and everything else with
                                // "Repeating:".
                                String type = "Repeating:";
                                if ("Account Transfer".equals(category)) {
                                    type = "Transfer:";

                                }

                                where = "description='" + type + quotedDescription
                                        + "'";
                                // The where clause uses the quoted description, but the new value
                                // uses the raw one. For example, "Savings" becomes
                                // "Repeating:Savings - Stopped".
                                String replaceStr = type + description
                                        + " - Stopped";
                                getDbHelper(FixedDepositFragment.this).updateColumn("expense_report",
                                        where, updateColumn, replaceStr);

                                // Interest entries are renamed the same way whatever the category,
                                // so both kinds of past entries stay visible but marked as
                                // stopped.
                                replaceStr = "Interest:" + description
                                        + " - Stopped";
                                where = "description='Interest:" + quotedDescription
                                        + "'";

                                getDbHelper(FixedDepositFragment.this).updateColumn("expense_report",
                                        where, updateColumn, replaceStr);

                                getDbHelper(FixedDepositFragment.this).close();
                                // The success check and the restart of FixedDeposit work the same
                                // way as in the Delete branch.
                                if (isSuccess) {
                                    ExpenseUtils.setDataChanged(getActivity(), isSuccess);

                                    Intent expenseReportIntent = new Intent(
                                            getActivity(),
                                            FixedDeposit.class);
                                    startActivity(expenseReportIntent);
                                } else {
                                    String errorMsg = getResources().getString(
                                            R.string.alert_delete_fail_msg);
                                    StringUtils.createAlertDialog(getActivity(),
                                            null, getResources().getString(
                                                    R.string.alert),
                                            android.R.drawable.ic_dialog_alert,
                                            errorMsg, getResources().getString(
                                                    R.string.ok), null, null, null).show();
                                }

                            }
                        })
                .setNegativeButton(getResources().getString(
                        R.string.cancel), null);
        AlertDialog alert = builder.create();
        alert.show();

    }

}
