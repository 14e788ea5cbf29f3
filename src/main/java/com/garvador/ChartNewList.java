/*
 * Shows a list of chart names and opens the matching chart screen when one is tapped. onCreate
 * builds the localized titles, three of them joined from several string resources and kept in
 * fields, and gives them to a ColorStripAdapter. A tap passes the tapped title through
 * dispatchChartClick to openChart, which compares it against each known chart title. On a match it
 * starts that chart's activity with the title and the account name in the extras, sometimes with a
 * "type" value too. Because routing is by text, the joined titles must be built in onCreate before
 * any click.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ColorStripAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartNewList extends AppCompatActivity {
    /**
     * Always this activity; used as the Intent context and for most startActivity calls.
     */
    Context activity;
    /**
     * Set in onCreate from the "account" intent extra and passed unchanged to every chart; null if
     * the launching intent had no such extra.
     */
    String accountName;
    /**
     * The three joined titles start as "" and are replaced in onCreate; openChart matches taps
     * against them instead of a single resource.
     */
    String periodChartTitle;
    String monthEndChartTitle;
    String filterChartTitle;

    public ChartNewList() {
        activity = this;
        accountName = "";
        periodChartTitle = "";
        monthEndChartTitle = "";
        filterChartTitle = "";
    }

    /**
     * The position is passed along, but openChart never reads it and routes by the title text
     * alone.
     */
    static void dispatchChartClick(ChartNewList list, int i, String str) {
        list.openChart(i, str);
    }

    /**
     * Each check is a separate if, not else-if, so every branch whose text equals str starts its
     * activity; if two resources resolved to the same text, one tap would open two screens.
     */
    private void openChart(int i, String str) {
        Intent newIntent;
        Bundle bundle;
        if (str.equals(getResources().getString(R.string.category_chart))) {
            newIntent = new Intent(activity, ChartNewSummary.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.monthly_compare_chart))) {
            newIntent = new Intent(activity, ChartNewMonthlyCompare.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.date_chart))) {
            newIntent = new Intent(activity, ChartNewDate.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.monthly_chart))) {
            newIntent = new Intent(activity, ChartNewMonthly.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        // The expense, income and subcategory charts all open ChartNewBar; the title extra is the
        // only thing that tells them apart.
        if (str.equals(getResources().getString(R.string.expense_category_chart))) {
            newIntent = new Intent(activity, ChartNewBar.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            // Called on this activity directly instead of through the activity field; both refer
            // to the same object.
            startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.income_category_chart))) {
            newIntent = new Intent(activity, ChartNewBar.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.subcategory_chart))) {
            newIntent = new Intent(activity, ChartNewBar.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            startActivity(newIntent);
        }
        // The custom chart also gets type "new".
        if (str.equals(getResources().getString(R.string.my_chart))) {
            newIntent = new Intent(activity, ChartNewCustom.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            bundle.putString("type", "new");
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        // Compared with the field built in onCreate, since this title is joined from four
        // resources.
        if (str.equals(periodChartTitle)) {
            newIntent = new Intent(activity, ChartNewPeriod.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        // Expense and income share one activity; the "type" extra ("expense" or "income") tells
        // them apart.
        if (str.equals(getResources().getString(R.string.monthly_expense_chart))) {
            newIntent = new Intent(activity, ChartNewMonthlyExpenseIncomeBalance.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("account", accountName);
            bundle.putString("type", "expense");
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.monthly_income_chart))) {
            newIntent = new Intent(activity, ChartNewMonthlyExpenseIncomeBalance.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("type", "income");
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(getResources().getString(R.string.monthly_balance_chart))) {
            newIntent = new Intent(activity, ChartNewMonthlyBalance.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("type", "balance");
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        // The month-end and filter charts also send type "balance", as the monthly balance chart
        // does.
        if (str.equals(monthEndChartTitle)) {
            newIntent = new Intent(activity, ChartNewMonthlyEndBalance.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("type", "balance");
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
        if (str.equals(filterChartTitle)) {
            newIntent = new Intent(activity, ChartNewFilter.class);
            bundle = new Bundle();
            bundle.putString("title", str);
            bundle.putString("type", "balance");
            bundle.putString("account", accountName);
            newIntent.putExtras(bundle);
            activity.startActivity(newIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ExpenseUtils.applyTheme(this, true);
        setContentView(R.layout.listview);
        setTitle(R.string.chart);
        // May be null when the extra is missing; openChart forwards it as is.
        accountName = getIntent().getStringExtra("account");
        Resources resources = getResources();
        // Joins weekly, "/", monthly, "/", yearly, " ", chart; if those resources read Weekly,
        // Monthly, Yearly and Chart, the title is "Weekly/Monthly/Yearly Chart". openChart must
        // compare against this exact string.
        periodChartTitle = new StringBuilder()
                .append(resources.getString(R.string.weekly))
                .append("/")
                .append(resources.getString(R.string.monthly))
                .append("/")
                .append(resources.getString(R.string.yearly))
                .append(" ")
                .append(resources.getString(R.string.chart))
                .toString();
        // Joins balance_month_end, a space and chart into one title, the same way.
        monthEndChartTitle = new StringBuilder()
                .append(resources.getString(R.string.balance_month_end))
                .append(" ")
                .append(resources.getString(R.string.chart))
                .toString();
        // Joins filter, a space and chart into one title.
        filterChartTitle = new StringBuilder()
                .append(resources.getString(R.string.filter))
                .append(" ")
                .append(resources.getString(R.string.chart))
                .toString();
        // The 14 entries set the on-screen order, and the click listener reads this array by
        // position. It is final so the anonymous listener can capture it. Reordering is safe
        // because routing goes by text, but each entry must still equal one of openChart's
        // comparison strings, or the tap does nothing.
        final String[] title = new String[]{
                resources.getString(R.string.category_chart),
                resources.getString(R.string.monthly_compare_chart),
                resources.getString(R.string.date_chart),
                resources.getString(R.string.monthly_chart),
                resources.getString(R.string.expense_category_chart),
                resources.getString(R.string.income_category_chart),
                resources.getString(R.string.monthly_expense_chart),
                resources.getString(R.string.monthly_income_chart),
                resources.getString(R.string.monthly_balance_chart),
                monthEndChartTitle,
                resources.getString(R.string.subcategory_chart),
                resources.getString(R.string.my_chart),
                periodChartTitle,
                filterChartTitle
        };
        // Each row is a one-key map; the adapter's "text" key and R.id.text1 arrays bind that
        // value to the row's text view.
        List<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < title.length; i++) {
            Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("text", title[i]);
            arrayList.add(hashMap);
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ColorStripAdapter(this, arrayList, R.layout.simple_list_item_color, new String[]{"text"}, new int[]{R.id.text1}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Looks up the title by the clicked position, which assumes the adapter rows stay
                // in the same order as the title array.
                ChartNewList.dispatchChartClick(ChartNewList.this, i, title[i]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true shows the options menu; nothing is added to it here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home button behaves as back; the item still goes on to super.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
