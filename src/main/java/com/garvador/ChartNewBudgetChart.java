/*
 * Queries the goal's transactions oldest first, sums their amounts per formatted day, and draws
 * one bar per day in the order the days first appear. The amount extra is the target, drawn as a
 * limit line on the left axis; the total line shows the amount spent against it.
 */
package com.garvador;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chart of a budget or savings goal in its period: one bar per day with transactions of the
 * goal's where clause, the total against the target amount, which the chart marks as a line.
 */
public class ChartNewBudgetChart extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.budget_chart);
		setTitle(getIntent().getStringExtra("title"));
		// Insertion order is kept, so with the ascending query the bars run from the earliest day
		// to the latest.
		Map<String, Double> days = new LinkedHashMap<String, Double>();
		double total = 0;
		ExpenseDatabase db = new ExpenseDatabase(this).open();
		Cursor cursor = db.queryExpenses(getIntent().getStringExtra("whereClause"), "expensed ASC");
		while (cursor.moveToNext()) {
			String day = DateUtils.formatDate(cursor.getLong(cursor.getColumnIndex("expensed")), ExpenseManager.dateFormat);
			double amount = StringUtils.parseAmount(cursor.getString(cursor.getColumnIndex("amount")));
			// Several transactions on the same day add into one bar: 20 and 15 on one date give a
			// bar of 35.
			days.put(day, (days.containsKey(day) ? days.get(day) : 0) + amount);
			total += amount;
		}
		cursor.close();
		// The database is closed before drawing, because everything needed is already in days and
		// total.
		db.close();
		List<BarEntry> bars = new ArrayList<BarEntry>();
		for (double sum : days.values())
			bars.add(new BarEntry((float) sum, bars.size()));
		BarDataSet set = new BarDataSet(bars, getIntent().getStringExtra("title"));
		set.setColor(Colors.LINE);
		List<BarDataSet> sets = new ArrayList<BarDataSet>();
		sets.add(set);
		BarChart chart = (BarChart) findViewById(R.id.budgetChart);
		chart.setDescription("");
		// The limit line and the total text both use this parsed target amount.
		double target = StringUtils.parseAmount(getIntent().getStringExtra("amount"));
		chart.getAxisLeft().addLimitLine(new LimitLine((float) target, getString(R.string.amount)));
		chart.setData(new BarData(new ArrayList<String>(days.keySet()), sets));
		((TextView) findViewById(R.id.chartTotal)).setText(DateUtils.formatAmount(total) + " / " + DateUtils.formatAmount(target));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
