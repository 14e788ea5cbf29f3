/*
 * Builds the loan's payment table inside the activity from the loan terms passed as extras. It
 * takes the base payment from LoanCalculator.calculateMonthlyPayment and then tracks the balance
 * month by month. A SimpleAdapter maps the rows onto the VIEWS text fields, below a header row in
 * the same layout.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The month-by-month schedule of a loan from LoanCalculator's extras: "Loan Amount", "Interest Rate"
 * (% a year), "Loan Period" (months) and the optional "Extra Monthly", "Property Tax" and
 * "Property Insurance" (a year), "Property Price" and "PMI" (% a year of the loan). Each row shows the
 * month, the payment, the principal and interest in it, and the balance left. As in LoanCalculator,
 * PMI is paid while the loan is over 80% of the price.
 */
public class AmortizationSchedule extends AppCompatActivity {

	/**
	 * KEYS and VIEWS pair by index: the first key fills text1 and the last fills text5, for the
	 * rows and the header labels alike.
	 */
	private static final String[] KEYS = { "month", "payment", "principal", "interest", "balance" };
	private static final int[] VIEWS = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.amortization);

		Bundle extras = getIntent().getExtras();
		double amount = StringUtils.parseAmount(extras.getString("Loan Amount"));
		double rate = StringUtils.parseAmount(extras.getString("Interest Rate"));
		int months = extras.getInt("Loan Period");
		double extra = StringUtils.parseAmount(extras.getString("Extra Monthly"));
		// Yearly tax and insurance are spread evenly, so 1200 and 600 a year add 150 to every
		// month.
		double costs = (StringUtils.parseAmount(extras.getString("Property Tax"))
				+ StringUtils.parseAmount(extras.getString("Property Insurance"))) / 12;
		double price = StringUtils.parseAmount(extras.getString("Property Price"));
		// PMI is a yearly percentage of the original loan split into months: 1% of 240000 adds 200
		// a month. None is charged without a price or when the loan exceeds it.
		double pmi = price > 0 && amount <= price ? StringUtils.parseAmount(extras.getString("PMI")) / 100 * amount / 12 : 0;

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The extra monthly amount raises the payment, so the balance can reach zero before the
		// last month and end the loop early.
		double payment = LoanCalculator.calculateMonthlyPayment(amount, rate, months) + extra;
		double balance = amount;
		// The loop stops once less than half a cent remains, so rounding leftovers add no extra
		// row.
		for (int month = 1; month <= months && balance >= 0.005; month++) {
			// Monthly interest is the yearly percentage over 1200, rounded to cents: 100000 at 6%
			// gives 500.00.
			double interest = Math.round(balance * rate / 1200 * 100) / 100.0;
			// The last principal is capped at the remaining balance, so the balance never goes
			// below zero.
			double principal = Math.min(payment - interest, balance);
			balance -= principal;
			// PMI is tested against the balance after this month's principal.
			double paid = principal + interest + costs + (balance > 0.8 * price ? pmi : 0);
			Map<String, String> row = new HashMap<String, String>();
			row.put("month", "" + month);
			row.put("payment", DateUtils.formatAmount(paid));
			row.put("principal", DateUtils.formatAmount(principal));
			row.put("interest", DateUtils.formatAmount(interest));
			row.put("balance", DateUtils.formatAmount(balance));
			rows.add(row);
		}

		ListView listView = findViewById(R.id.listview);
		View header = getLayoutInflater().inflate(R.layout.tax_vat_gst_total_list_row, listView, false);
		String[] labels = { "#", getString(R.string.payment), getString(R.string.principal),
				getString(R.string.interest), getString(R.string.balance) };
		for (int i = 0; i < VIEWS.length; i++) {
			((TextView) header.findViewById(VIEWS[i])).setText(labels[i]);
		}
		listView.addHeaderView(header, null, false);
		listView.setAdapter(new SimpleAdapter(this, rows, R.layout.tax_vat_gst_total_list_row, KEYS, VIEWS));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
