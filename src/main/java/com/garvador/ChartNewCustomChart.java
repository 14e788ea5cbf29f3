/*
 * Runs the shared chart life cycle. onCreate sets the theme and text colour, opens the database,
 * calls loadChart, closes the database and shows whatever chart loadChart left in the chart field.
 * Subclasses override loadChart; they must end it with showPie or showBars and do all database
 * work inside it. addBars pushes one where array per data set onto wheres, in the same order as
 * barSets, so onValueSelected can pick the clause by data set index and x index.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart that "my chart" and the filter chart hand over: a pie of the labels in xStr valued by
 * the same positions of yStr, the total in its middle. A tap on a slice lists its transactions:
 * whereClause ends in the grouping column, which the slice's label completes (the tag chart's
 * clause holds no column, so the slice's tag is matched). The other chart screens extend it: they
 * compute their labels, values and the clause behind each bar, and draw through the same code.
 */
public class ChartNewCustomChart extends AppCompatActivity implements OnChartValueSelectedListener {

	ExpenseDatabase db;
	String account;
	int textColor = Color.BLACK;
	Chart<?> chart;
	/** The x labels, and per data set the where clause behind each x index. */
	final ArrayList<String> xVals = new ArrayList<String>();
	final ArrayList<BarDataSet> barSets = new ArrayList<BarDataSet>();
	final ArrayList<String[]> wheres = new ArrayList<String[]>();
	/** The list a tap opens. */
	Class<?> target = ExpenseCategoryExpandableActivities.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		String title = getIntent().getStringExtra("title");
		setTitle("payee_payer".equals(title) ? getString(R.string.payee_payer) : title);
		int theme = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).getInt("THEME_COLOR", 0);
		// Theme 1 and themes above 3 get white chart text; the rest keep black.
		if (theme == 1 || theme > 3)
			textColor = Color.WHITE;
		db = new ExpenseDatabase(this);
		account = getIntent().getStringExtra("account");
		// A missing or empty account means all accounts.
		if (account == null || account.length() == 0)
			account = "All";
		loadChart();
		// Closed right after loadChart, so no later method may query db.
		db.close();
		// Registered only after loadChart, because chart is null until showPie or showBars runs.
		chart.setOnChartValueSelectedListener(this);
		setContentView(chart);
	}

	void loadChart() {
		Bundle extras = getIntent().getExtras();
		String where = extras.getString("whereClause");
		String[] labels = StringUtils.nullToEmpty(extras.getString("xStr")).split(",");
		String[] slices = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// The label "NA" becomes an empty value in the clause.
			String label = "NA".equals(labels[i]) ? "" : labels[i];
			// A tag clause gets a tag condition appended. Any other clause is completed as an
			// equality with the label, with quotes doubled, so "x and category" with O'Neil
			// becomes "x and category='O''Neil'".
			slices[i] = where.trim().endsWith("expense_tag!=''")
					? where + " and (" + ExpenseUtils.buildTagCondition("expense_tag", label) + ")"
					: where + "='" + label.replace("'", "''") + "'";
		}
		showPie(extras.getString("xStr"), extras.getString("yStr"), extras.getString("total"), slices);
	}

	/** Whether the amounts of several accounts meet, so they are converted. */
	boolean multiAccount() {
		// True for "All" in any case, or for a comma list of two or more accounts.
		return "All".equalsIgnoreCase(account) || account.split(",").length > 1;
	}

	void showPie(String xCsv, String yCsv, String total, String[] slices) {
		PieChart pie = new PieChart(this);
		AccountLoader.setupPieChart(pie, StringUtils.nullToEmpty(xCsv), StringUtils.nullToEmpty(yCsv), total, textColor);
		// A pie has one data set, so its slice clauses sit at index 0 of wheres.
		wheres.add(slices);
		chart = pie;
	}

	/** One more set of bars over xVals: the amounts in the colour, bar i listing where[i]. */
	void addBars(String name, int color, List<String> amounts, String[] where) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		// Bar i gets x index i, so the amounts must line up with xVals and where.
		for (int i = 0; i < amounts.size(); i++)
			entries.add(new BarEntry((float) StringUtils.parseAmount(amounts.get(i)), i));
		BarDataSet set = new BarDataSet(entries, name);
		set.setColor(color);
		barSets.add(set);
		wheres.add(where);
	}

	void showBars(String description) {
		BarChart bars = new BarChart(this);
		BarData data = new BarData(xVals, barSets);
		data.setValueTextColor(textColor);
		bars.setDescription(description);
		bars.setDrawGridBackground(false);
		bars.getXAxis().setTextColor(textColor);
		bars.getAxisLeft().setTextColor(textColor);
		bars.getAxisRight().setEnabled(false);
		bars.getLegend().setTextColor(textColor);
		bars.setData(data);
		chart = bars;
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		// Taps on a null or zero-valued entry are ignored.
		if (e == null || e.getVal() == 0)
			return;
		Intent intent = new Intent(this, target);
		intent.putExtra("account", account);
		// The data set index chooses the where array, and the x index chooses the clause inside
		// it.
		intent.putExtra("whereClause", wheres.get(dataSetIndex)[e.getXIndex()]);
		// The list is titled with the tapped entry's x label.
		intent.putExtra("title", chart.getXValue(e.getXIndex()));
		startActivity(intent);
	}

	@Override
	public void onNothingSelected() {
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
