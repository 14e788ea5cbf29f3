/*
 * Lists the budgets stored with frequency '1004' next to the total of the transactions each one
 * matches, and lets the user open, edit or delete them. setupListView drives the flow:
 * loadBudgetRows reads and orders the budget rows, then fillBudgetLists builds one SQL where
 * clause per row and totals the matching transactions. The rows and totals then go to a
 * BudgetListAdapter. budgetRows, whereClauses and amountTexts are parallel lists rebuilt together
 * on every refresh, and the context menu looks up a row's clause by the same index. Returning from
 * any started activity, or confirming a delete, reloads everything from the database.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.BudgetListAdapter;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Needs onCreateView to set rootView before onActivityCreated calls setupListView, because the
 * list view is looked up inside rootView.
 */
public class BudgetSavingsFragment extends Fragment {
    private String defaultTitle = "Personal Expense";
    /**
     * Set in onCreate from the "num" argument, or 1 when the fragment has no arguments.
     */
    int position;
    View rootView;
    ListView listView;
    /**
     * Index i here matches index i in amountTexts and whereClauses, because fillBudgetLists
     * appends one entry to each per row, in row order.
     */
    private List<Map<String, String>> budgetRows;
    private List<String> amountTexts = new ArrayList<String>();
    private List<String> whereClauses = new ArrayList<String>();
    BudgetListAdapter adapter;
    private ExpenseDatabase dbAdapter;

    public BudgetSavingsFragment() {
    }

    /**
     * Stores num under the "num" key that onCreate reads back.
     */
    static BudgetSavingsFragment newInstance(int num) {
        BudgetSavingsFragment f = new BudgetSavingsFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database must exist before setupListView, since loadBudgetRows opens and queries it.
        dbAdapter = new ExpenseDatabase(getActivity());
        setupListView();
    }

    /**
     * Appends one total to amountList and, when whereList is not null, one clause to whereList for
     * each row, in row order. Each clause starts as an Income exclusion and gains one AND term per
     * non-empty filter field. For example, account "Cash" with category "All-1" and no other
     * fields gives "category!='Income' and account in (<list>) and category!='Account Transfer'".
     * The replace step further down then changes its first term. Any exception ends the loop at
     * the catch, so the lists can end up shorter than budgetRows.
     */
    public static void fillBudgetLists(ExpenseDatabase dbAdapter, List<Map<String, String>> budgetRows,
                                List<String> whereList, List<String> amountList) {
        try {
            for (int i = 0; i < budgetRows.size(); i++) {
                String whereClause = "category!='Income'";
                Map budgetRow = (Map) budgetRows.get(i);
                String account = (String) budgetRow.get("account");
                // A null or empty account adds no account filter. "All" limits the query to
                // ExpenseManager.accountNames, and any other value to the listed accounts.
                if ((account != null) && (!"".equals(account)) && (!"All".equalsIgnoreCase(account))) {
                    whereClause = "category!='Income' and account in (" + ExpenseUtils.toQuotedList(account) + ")";

                }
                if ("All".equalsIgnoreCase(account)) {
                    whereClause = whereClause + " and account in (" + ExpenseUtils.toQuotedList(ExpenseManager.accountNames) + ")";
                }
                String property = (String) budgetRow.get("property");
                if ((property != null) && (!"".equals(property))) {
                    // property holds "start;end" as yyyy-MM-dd dates. They are converted to the
                    // app's display format before ExpenseUtils turns them into day-start and
                    // day-end bounds on the expensed column.
                    String[] strDates = property.split(";");
                    // A date range is added only when both halves are non-empty. Otherwise the row
                    // is totalled over all dates.
                    if (("".equals(strDates[0])) || ("".equals(strDates[1]))) {
                    } else {
                        String start = DateUtils.convertDate(
                                "yyyy-MM-dd", ExpenseManager.dateFormat,
                                strDates[0]);
                        String end = DateUtils.convertDate(
                                "yyyy-MM-dd", ExpenseManager.dateFormat,
                                strDates[1]);
                        whereClause = whereClause + " and expensed>=" +
                                ExpenseUtils.dayStart(start) + " AND expensed<=" +
                                ExpenseUtils.dayEnd(end);
                    }
                }
                String category = (String) budgetRow.get("category");
                if ((category != null) && (!"".equals(category))) {
                    // "All-1" means every category except Account Transfer, and "All" means no
                    // category filter. Both skip the category list below.
                    if ("All-1".equalsIgnoreCase(category)) {
                        whereClause = whereClause + " and category!='Account Transfer'";
                    }
                    if ((
                            ("All".equalsIgnoreCase(category)) || ("All-1".equalsIgnoreCase(category)))) {
                    } else {
                        whereClause = whereClause + " and category in (" + ExpenseUtils.toQuotedList(category.trim()) + ")";
                    }
                }
                String subcategory = (String) budgetRow.get("subcategory");
                if ((subcategory != null) && (!"".equals(subcategory)) &&
                        (!"All".equalsIgnoreCase(subcategory))) {
                    whereClause = whereClause + " and subcategory in (" +
                            ExpenseUtils.toQuotedList(subcategory.trim()) + ")";
                }
                String property2 = (String) budgetRow.get("property2");
                // property2 is matched against the payment_method column.
                if ((property2 != null) && (!"".equals(property2))) {
                    whereClause = whereClause + " and payment_method in (" +
                            ExpenseUtils.toQuotedList(property2.trim()) + ")";
                }
                // Runs after all filters are built, so the final query tests only for a non-empty
                // category. The Income exclusion written above does not reach getTotalAmount.
                whereClause = whereClause.replace("category!='Income'", "category!=''");
                String property3 = (String) budgetRow.get("property3");
                if ((property3 != null) && (!"".equals(property3))) {
                    // The tag condition is wrapped in parentheses so whatever buildTagCondition
                    // returns stays one term among the ANDs.
                    whereClause = whereClause + " and  (" + ExpenseUtils.
                            buildTagCondition("expense_tag",
                                    property3) + ")";
                }
                HashMap accountMap = null;
                // Exchange rates are passed only when the account string carries a currency, so
                // totals across accounts can be converted. Otherwise the map stays null.
                if (ExpenseUtils.hasCurrency(account))
                    accountMap = ExpenseManager.accountExchangeRates;
                String savings = ExpenseUtils.getTotalAmount(dbAdapter, whereClause, accountMap);
                amountList.add(savings);
                if (whereList != null)
                    whereList.add(whereClause);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only rows whose property holds a non-empty end date after the ';'. Rows without a
     * date range never reach the list. The database is closed before returning, whether or not the
     * query failed.
     */
    public static ArrayList<Map<String, String>> loadBudgetRows(ExpenseDatabase dbAdapter) {

        ArrayList<Map<String, String>> budgetList = new ArrayList<>();
        String subCategory = "";
        String description = "";
        String strAmount = "";
        String category = "";
        Cursor c = null;
        try {
            if (!dbAdapter.isOpen())
                dbAdapter.open();
            // The cursor is sorted by account, category and subcategory. Prepending active rows
            // below reverses that order for them, while expired rows keep it.
            c = dbAdapter.queryBudgets("frequency='1004'", "account ASC, category ASC, subcategory ASC");


            if ((c != null) && (c.moveToFirst())) {
                int rowIdIndex = c.getColumnIndex("_id");
                int accountIndex = c.getColumnIndex("account");

                int amountIndex = c.getColumnIndex("amount");
                int categoryIndex = c.getColumnIndex("category");
                int subCategoryIndex = c.getColumnIndex("subcategory");

                int alertIndex = c.getColumnIndex("alert");
                int descIndex = c.getColumnIndex("description");

                int frequencyIndex = c.getColumnIndex("frequency");

                int propertyIndex = c.getColumnIndex("property");
                int searchStringIndex = c.getColumnIndex("property2");
                int tagsIndex = c.getColumnIndex("property3");

                do {
                    String str1 = "";
                    // The numeric _id is stored as text. confirmDelete parses it back with
                    // Integer.valueOf.
                    str1 = str1 + c.getLong(rowIdIndex);
                    String rowId = str1;
                    String account = c.getString(accountIndex);
                    strAmount = c.getString(amountIndex);
                    category = c.getString(categoryIndex);
                    subCategory = c.getString(subCategoryIndex);
                    description = c.getString(descIndex);
                    String frequency = c.getString(frequencyIndex);
                    String date = c.getString(propertyIndex);
                    String searchString = c.getString(searchStringIndex);
                    String tags = c.getString(tagsIndex);
                    String alert = c.getString(alertIndex);

                    Map map = new HashMap();
                    map.put("rowId", rowId);
                    map.put("account", account);
                    map.put("category", category);
                    map.put("subcategory", subCategory);
                    map.put("period", frequency);
                    map.put("amount", strAmount);
                    // The amount is kept twice so the value sent to the editor is the stored one,
                    // whatever the list does to "amount".
                    map.put("originalAmount", strAmount);
                    map.put("alert", alert);
                    map.put("description", description);
                    map.put("property", date);
                    map.put("property2", searchString);
                    map.put("property3", tags);

                    if ((date != null) && (!"".equals(date))) {
                        // The end date is read from index 1. A property with no end date after
                        // a ';' is skipped like one with an empty end date.
                        String[] strDates = date.split(";");

                        if ((strDates.length > 1) && (!"".equals(strDates[1]))) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date endDate = null;
                            Date currentDate = new Date();
                            // The end date parses to midnight at the start of that day.
                            endDate = sdf.parse(strDates[1]);
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DAY_OF_YEAR, -1);
                            Date yesterdayDate = calendar.getTime();
                            // active budgets go to the top, expired ones to the end
                            if (yesterdayDate.after(endDate)) {
                                map.put("expired", "expired");
                                budgetList.add(map);
                            } else {
                                map.put("expired", "");
                                // daysLeft is counted from now to the end date and is set only for
                                // active rows.
                                map.put("daysLeft", StringUtils.daysBetween(currentDate, endDate));
                                budgetList.add(0, map);
                            }
                        }
                    }
                }
                while (c.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null)
            c.close();
        dbAdapter.close();
        return budgetList;
    }

    private void setupListView() {
        budgetRows = loadBudgetRows(dbAdapter);
        // Both lists must be emptied first because fillBudgetLists only appends. A refresh would
        // otherwise leave stale entries misaligned with the new rows.
        whereClauses.clear();
        amountTexts.clear();

        listView = (ListView) rootView.findViewById(R.id.listview);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header_view = inflater.inflate(R.layout.budget_savings_list_header, null);
        SharedPreferences portfolios = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", android.content.Context.MODE_PRIVATE);
        // setupListView runs again after each activity result and delete, so the header is added
        // only once.
        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(header_view);
        int colorTheme = portfolios.getInt("THEME_COLOR", 0);
        if ((colorTheme == 1) || (colorTheme > 3))
            header_view.setBackgroundColor(-1725816286);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header was added with no data object, so tapping it yields a null map.
                // openBudgetEditor treats null as a request for a new budget.
                Map map = (Map) parent.getItemAtPosition(position);
                BudgetSavingsFragment.this.onBudgetClicked(map);
            }
        });
        fillBudgetLists(dbAdapter, budgetRows, whereClauses, amountTexts);
        adapter = new BudgetListAdapter(getActivity(), R.layout.budget_list_row, budgetRows, amountTexts);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
    }


    /**
     * Item ids 10, 11 and 12 match the entries added in onCreateContextMenu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (!isAdded())
            return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.id is used directly as an index into both budgetRows and whereClauses. This relies
        // on the two lists being filled in the same order.
        Map budgetRow = (Map) budgetRows.get((int) info.id);

        if (item.getItemId() == 10) {
            String category = (String) budgetRow.get("category");
            String subcategory = (String) budgetRow.get("subcategory");

            // Reuses the clause that produced the row's total, so the opened activity lists
            // exactly the transactions that were summed.
            String whereClause = whereClauses.get((int) info.id);
            Bundle bundle = new Bundle();

            Intent intent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);
            bundle.putString("title",
                    ((String) budgetRow.get("account")) + ":" + category + ":" + subcategory);
            bundle.putString("account", (String) budgetRow.get("account"));
            bundle.putString("whereClause", whereClause);
            intent.putExtras(bundle);

            // Request code 0 is shared by every started activity. onActivityResult reloads the
            // list whatever the codes are.
            startActivityForResult(intent, 0);
        }
        if (item.getItemId() == 11)
            openBudgetEditor(budgetRow);

        if (item.getItemId() == 12) {
            confirmDelete(budgetRow);
        }
        // Returning false lets other handlers still see the selection.
        return false;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = (getArguments() != null ? getArguments().getInt("num") : 1);

    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Negative ids, such as the header row's, get no menu.
        if (info.id < 0L)
            return;
        menu.setHeaderTitle(R.string.budget);

        menu.add(0, 10, 0, R.string.view_transactions);
        menu.add(0, 11, 0, R.string.edit);
        menu.add(0, 12, 0, R.string.delete);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.listview_bottom_margin, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is rebuilt even when the result is cancelled, so edits made elsewhere are
        // always picked up.
        super.onActivityResult(requestCode, resultCode, data);
        setupListView();
    }

    /**
     * A null row opens the editor empty. Otherwise every stored field is passed in, with isNew
     * false, period 4 and fromWhere "Savings".
     */
    private void openBudgetEditor(Map budgetRow) {
        if (budgetRow == null) {
            Intent intent = new Intent(getActivity(), ExpenseBudgetAdd.class);
            startActivityForResult(intent, 0);
        } else {
            Bundle bundle = new Bundle();

            Intent intent = new Intent(BudgetSavingsFragment.this.getActivity(), ExpenseBudgetAdd.class);
            bundle.putString("rowId", StringUtils.asString(budgetRow.get("rowId")));

            bundle.putString("category", StringUtils.asString(budgetRow.get("category")));
            bundle.putString("account", StringUtils.asString(budgetRow.get("account")));
            // Sends originalAmount, the amount exactly as read from the database.
            bundle.putString("amount", StringUtils.asString(budgetRow.get("originalAmount")));
            bundle.putString("alertAmount", StringUtils.asString(budgetRow.get("alert")));

            bundle.putString("subcategory", StringUtils.asString(budgetRow.get("subcategory")));
            bundle.putString("property", StringUtils.asString(budgetRow.get("property")));
            bundle.putString("property2", StringUtils.asString(budgetRow.get("property2")));
            bundle.putString("property3", StringUtils.asString(budgetRow.get("property3")));
            bundle.putString("description", StringUtils.asString(budgetRow.get("description")));
            bundle.putString("fromWhere", "Savings");
            bundle.putBoolean("isNew", false);
            bundle.putInt("period", 4);

            intent.putExtras(bundle);

            startActivityForResult(intent, 0);
        }
    }

    private void confirmDelete(Map budgetRow) {
        String strRowId = (String) budgetRow.get("rowId");
        // Rows without a stored id are skipped, so no dialog is shown for them.
        if ((strRowId == null) || ("".equals(strRowId)))
            return;
        final int rowId = Integer.valueOf(strRowId).intValue();

        // Runs only when OK is pressed, since the cancel button gets a null listener. The database
        // is reopened if needed, because loadBudgetRows closes it after each load.
        DialogInterface.OnClickListener deleteLoanListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!dbAdapter.isOpen()) {
                    dbAdapter.open();
                }
                boolean success = dbAdapter.delete("expense_budget", rowId);
                if (success) {
                    // The data-changed flag is set only after a successful delete.
                    ExpenseUtils.setDataChanged(BudgetSavingsFragment.this.getActivity(), success);
                    Toast.makeText(BudgetSavingsFragment.this.getActivity(), BudgetSavingsFragment.this.getResources().getString(R.string.delete_success_msg), Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(BudgetSavingsFragment.this.getActivity(), BudgetSavingsFragment.this.getResources().getString(R.string.alert_delete_fail_msg), Toast.LENGTH_LONG)
                            .show();
                }
                // Reloads the list whether or not the delete succeeded.
                setupListView();
            }
        };
        Resources res = BudgetSavingsFragment.this.getActivity().getResources();
        StringUtils.createAlertDialog(BudgetSavingsFragment.this.getActivity(),
                null, res.getString(R.string.delete_confirmation),
                17301543, res.getString(R.string.delete_record_msg),
                res.getString(R.string.ok), deleteLoanListener, res.getString(R.string.cancel), null).show();
    }

    /**
     * A tap on a row and a tap on the header both lead to openBudgetEditor. The header's null map
     * opens the editor for a new budget.
     */
    private void onBudgetClicked(Map budgetRow) {
        openBudgetEditor(budgetRow);
    }

}
