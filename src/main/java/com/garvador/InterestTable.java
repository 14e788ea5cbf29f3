package com.garvador;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The interest schedule of a deposit: the screen the interest calculator opens (monthly deposits
 * over the period in months), and the table that fixed deposits show and post.
 */
public class InterestTable extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.interest_table);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		Map<String, String> totals = new HashMap<String, String>();
		ArrayList<Map<String, String>> rows = buildTable(StringUtils.parseAmount(extras.getString("Principal Amount")),
				StringUtils.parseAmount(extras.getString("Monthly Deposit")), StringUtils.parseAmount(extras.getString("Interest Rate")),
				StringUtils.parseInt(extras.getString("Period")), extras.getString("Compounding"), "1m",
				extras.getString("firstPaymentDate"), totals);
		ListView list = (ListView) findViewById(R.id.listview);
		View footer = LayoutInflater.from(this).inflate(R.layout.interest_row, null, false);
		String[] texts = { getString(R.string.total), totals.get("totalDeposit"), totals.get("totalInterest"), totals.get("totalBalance") };
		int[] ids = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		for (int i = 0; i < ids.length; i++) {
			((TextView) footer.findViewById(ids[i])).setText(texts[i]);
			((TextView) footer.findViewById(ids[i])).setTypeface(Typeface.DEFAULT_BOLD);
		}
		list.addFooterView(footer);
		list.setAdapter(new ThemedRowAdapter(this, rows, R.layout.interest_row,
				new String[] { "no", "amount", "monthly interest", "balance" }, ids, null));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Compounding periods per year of a compounding name; 0 for "No Compound" (simple interest). */
	private static int periodsPerYear(String compounding) {
		String[] names = { "Daily", "Weekly", "Monthly", "Quarterly", "Semiannually", "Annually" };
		int[] counts = { 365, 52, 12, 4, 2, 1 };
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(compounding))
				return counts[i];
		return "No Compound".equalsIgnoreCase(compounding) ? 0 : 12;
	}

	/**
	 * One row per payment of the deposit: no (its date, payments frequency steps after the first
	 * date), amount (the deposit paid then: the periodic amount, plus the initial one at first),
	 * monthly interest (what the balance earns until the next payment) and balance (after that
	 * interest). The annual rate in percent compounds as named; with "No Compound" only the initial
	 * amount earns simple interest. totals, when given, gets totalDeposit, totalInterest and
	 * totalBalance.
	 */
	public static ArrayList<Map<String, String>> buildTable(double principal, double amount, double rate, int payments,
			String compounding, String frequency, String firstDate, Map<String, String> totals) {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		double months = ExpenseUtils.monthsPerPeriod(String.valueOf(frequency));
		int perYear = periodsPerYear(compounding);
		double growth = perYear == 0 ? 0 : Math.pow(1 + rate / 100 / perYear, perYear * months / 12) - 1;
		double deposits = 0, interests = 0, balance = 0;
		for (int i = 0; i < payments; i++) {
			double deposit = amount + (i == 0 ? principal : 0);
			balance += deposit;
			double interest = StringUtils.round(perYear == 0 ? principal * rate / 100 * months / 12 : balance * growth);
			balance += interest;
			deposits += deposit;
			interests += interest;
			Map<String, String> row = new HashMap<String, String>();
			row.put("no", DateUtils.nextDate(firstDate, frequency, String.valueOf(i)));
			row.put("amount", StringUtils.formatDecimal(deposit));
			row.put("monthly interest", StringUtils.formatDecimal(interest));
			row.put("balance", DateUtils.formatAmount(balance));
			rows.add(row);
		}
		if (totals != null) {
			totals.put("totalDeposit", DateUtils.formatAmount(deposits));
			totals.put("totalInterest", DateUtils.formatAmount(interests));
			totals.put("totalBalance", DateUtils.formatAmount(balance));
		}
		return rows;
	}
}
