/*
 * Turns comma-joined label and amount strings into MPAndroidChart pie and bar data: splitValues
 * pairs the i-th label with the i-th amount, and toFloat reads each amount leniently. Other static
 * helpers write a chart bitmap to a PNG in the external cache and hand it to StringUtils for
 * mailing. They also sort chart rows by amount or by a key, list the years from the oldest
 * transaction to now, and run a multi-choice dialog whose answer is stored as a comma list in a
 * TextView. The class holds no state; every method works only on its arguments.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.widget.TextView;

import app.ui.Colors;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Chart helpers shared by the home page, the summaries and the chart screens: fill a chart from
 * comma-joined labels and values, e-mail a chart's image, sort chart rows, list the years that
 * hold transactions, and pick values (accounts, categories) into a comma list.
 */
public class AccountLoader {

    /**
     * Fills a pie with one slice per label of xCsv, valued by the same position of yCsv, and shows
     * centerText in its middle.
     */
    public static void setupPieChart(PieChart chart, String xCsv, String yCsv, String centerText, int textColor) {
        ArrayList<String> xVals = new ArrayList<String>();
        float[] values = splitValues(xCsv, yCsv, xVals);
        ArrayList<Entry> entries = new ArrayList<Entry>();
        int[] colors = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            entries.add(new Entry(values[i], i));
            // Colours repeat through the palette by index modulo its length, so with a palette of
            // 8 the ninth slice gets the first colour again.
            colors[i] = Colors.palette[i % Colors.palette.length];
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        PieData data = new PieData(xVals, dataSet);
        data.setValueTextColor(textColor);
        chart.setDescription("");
        chart.setCenterText(centerText);
        chart.setCenterTextColor(textColor);
        chart.getLegend().setTextColor(textColor);
        chart.setData(data);
    }

    /**
     * Fills a bar chart with one bar per label of xCsv, valued by the same position of yCsv, in
     * barColor. drawValues shows each bar's value; a non-null avgText adds an "Avg:" line at that
     * amount.
     */
    public static void setupBarChart(BarChart chart, String xCsv, String yCsv, int textColor, int barColor,
                                     boolean drawValues, String avgText) {
        ArrayList<String> xVals = new ArrayList<String>();
        float[] values = splitValues(xCsv, yCsv, xVals);
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new BarEntry(values[i], i));
        }
        BarDataSet dataSet = new BarDataSet(entries, "");
        dataSet.setColor(barColor);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(dataSet);
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextColor(textColor);
        data.setDrawValues(drawValues);

        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.getXAxis().setTextColor(textColor);
        // Only the left axis is kept and the legend is hidden, since a single unnamed data set is
        // drawn.
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        YAxis left = chart.getAxisLeft();
        left.setTextColor(textColor);
        // The chart is set up again on each reload, so the previous average goes first.
        left.removeAllLimitLines();
        if (avgText != null) {
            // The line sits at toFloat of the text, so "1,200.50" draws at 1200.5 while the label
            // keeps the text as given.
            LimitLine average = new LimitLine(toFloat(avgText), "Avg: " + avgText);
            average.setTextColor(textColor);
            left.addLimitLine(average);
        }
        chart.setData(data);
    }

    /**
     * Saves the chart image as a PNG named fileName in the external cache folder and offers it,
     * with text as the message, to the apps that send mail.
     */
    public static void emailChart(Context context, Bitmap bitmap, String fileName, String text) {
        File file = new File(context.getExternalCacheDir(), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // When writing fails, no mail is offered at all; the error is only printed.
            return;
        }
        // The subject is the app name, a colon and the file name.
        StringUtils.sendEmailWithFile(context, context.getString(R.string.app_name) + ": " + fileName, text, file);
    }

    /** Puts the labels of xCsv into xVals and returns the amounts of yCsv at the same positions. */
    private static float[] splitValues(String xCsv, String yCsv, List<String> xVals) {
        // An empty label string gives no labels, because splitting "" would yield one empty label
        // and so one phantom entry.
        String[] x = "".equals(xCsv) ? new String[0] : xCsv.split(",");
        String[] y = yCsv.split(",");
        float[] values = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            xVals.add(x[i]);
            // Labels set the length: amounts past the last label are dropped and missing ones
            // become 0, so labels "A,B,C" with amounts "5,7" give 5, 7 and 0.
            values[i] = i < y.length ? toFloat(y[i]) : 0f;
        }
        return values;
    }

    /** An amount as text ("1,250.00", "$ 30") as a number; 0 when it holds none. */
    private static float toFloat(String amount) {
        try {
            // Every character other than digits, dot and minus is removed first: "1,250.00"
            // becomes "1250.00" and "$ 30" becomes "30".
            return Float.parseFloat(amount.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            // Text with no digits left, a lone "-", or two dots such as "1.2.3" fails to parse and
            // counts as 0.
            return 0f;
        }
    }

    /**
     * Sorts chart rows: with byAmount by their income (isIncome) or expense amount, largest first,
     * else by the key alone; returns the list.
     */
    public static List<Map<String, Object>> sortByKey(List<Map<String, Object>> rows, boolean isIncome, final String key, boolean byAmount) {
        // Amount order is delegated to ExpenseUtils.sortRows, whose result is handed back as is.
        if (byAmount) {
            return ExpenseUtils.sortRows(rows, isIncome, key);
        }
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Case is ignored, and a row lacking the key compares as the text "null" because
                // of String.valueOf.
                return String.valueOf(a.get(key)).compareToIgnoreCase(String.valueOf(b.get(key)));
            }
        });
        // The list is sorted in place, so the caller's list is changed as well as returned.
        return rows;
    }

    /** Every year from the first year holding a transaction up to the current year, oldest first. */
    public static void loadYears(ExpenseDatabase db, List<Integer> years) {
        int current = Calendar.getInstance().get(Calendar.YEAR);
        int first = current;
        // expensed holds epoch milliseconds, as read below with setTimeInMillis.
        Cursor cursor = db.rawQuery("SELECT min(expensed) FROM expense_report", null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cursor.getLong(0));
            // Math.min keeps a future-dated oldest transaction from producing an empty range; an
            // empty table gives a null minimum and leaves only the current year.
            first = Math.min(current, calendar.get(Calendar.YEAR));
        }
        cursor.close();
        // Years are appended, not replaced: if the oldest transaction is two years back, three
        // entries are added after whatever the list held.
        for (int year = first; year <= current; year++) {
            years.add(year);
        }
    }

    /** The years of loadYears as text (the year spinner of the overview). */
    public static void loadAccounts(ExpenseDatabase db, List<String> items) {
        List<Integer> years = new ArrayList<Integer>();
        // Items are appended in the same oldest-first order as loadYears.
        loadYears(db, years);
        for (Integer year : years) {
            items.add(String.valueOf(year));
        }
    }

    /**
     * A multi-choice dialog of the items, those named in the target's comma list ticked; OK writes
     * the ticked items (in item order) into the target as a comma list, Select all writes them all.
     */
    public static void showAccountChoiceDialog(Context context, final String[] items, final TextView target) {
        // The same array backs the dialog's initial ticks and is updated by the listener, so OK
        // reads the user's latest choice.
        final boolean[] checked = new boolean[items.length];
        // Ticks need an exact, case-sensitive match with no trimming, so a target of "Cash, Bank"
        // ticks "Cash" but not "Bank".
        List<String> current = Arrays.asList(target.getText().toString().split(","));
        for (int i = 0; i < items.length; i++) {
            checked[i] = current.contains(items[i]);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.please_select)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> selected = new ArrayList<String>();
                        for (int i = 0; i < items.length; i++) {
                            if (checked[i]) {
                                selected.add(items[i]);
                            }
                        }
                        // The output follows item order rather than the order of ticking.
                        target.setText(StringUtils.join(selected, ","));
                    }
                })
                .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Select all ignores the ticks and writes every item.
                        target.setText(StringUtils.join(items, ","));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
