package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The amortization schedule of a loan: for each payment its date, the interest and principal it
 * pays and the balance left. loan is "loan,amount,ratePercent"; the annual rate is compounded
 * monthly over the period of the frequency code, as the loan form computes the payment.
 */
public class ExpenseRepeatingLoanAmortization extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.interest_table);
		setTitle(R.string.amortization);
		List<Map<String, String>> rows = schedule(getIntent().getStringExtra("loan"), getIntent().getStringExtra("period"),
				getIntent().getStringExtra("frequency"), getIntent().getStringExtra("amount"),
				StringUtils.parseLong(getIntent().getStringExtra("firstExpenseDateLong")));
		((ListView) findViewById(R.id.listview)).setAdapter(new ThemedRowAdapter(this, rows, R.layout.interest_row,
				new String[] { "date", "interest", "principal", "balance" },
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 }, null));
	}

	static List<Map<String, String>> schedule(String loan, String payments, String code, String amount, long first) {
		String[] terms = StringUtils.nullToEmpty(loan).split(",");
		double balance = terms.length > 1 ? StringUtils.parseAmount(terms[1]) : 0;
		double rate = terms.length > 2
				? Math.pow(1 + StringUtils.parseAmount(terms[2]) / 1200, ExpenseUtils.monthsPerPeriod(String.valueOf(code))) - 1 : 0;
		double payment = StringUtils.parseAmount(amount);
		String firstDate = DateUtils.formatDate(first, ExpenseManager.dateFormat);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < StringUtils.parseInt(payments) && balance > 0.005; i++) {
			double interest = balance * rate;
			double principal = i + 1 == StringUtils.parseInt(payments) ? balance : Math.min(balance, payment - interest);
			balance -= principal;
			Map<String, String> row = new HashMap<String, String>();
			row.put("date", DateUtils.nextDate(firstDate, code, String.valueOf(i)));
			row.put("interest", DateUtils.formatAmount(interest));
			row.put("principal", DateUtils.formatAmount(principal));
			row.put("balance", DateUtils.formatAmount(balance));
			rows.add(row);
		}
		return rows;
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
