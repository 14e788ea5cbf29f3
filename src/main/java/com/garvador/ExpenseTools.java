/*
 * Shows the tool names in a plain list and opens the matching screen on a tap. The names are
 * resolved from titles once in onCreate, and the tapped position indexes both names and screens.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/**
 * The tools hub, opened by the drawer item "tools" (extras tabId, account). It lists the calculators,
 * the currency converter, the fixed deposits and the loans; each row opens its screen with fromWhere
 * "tools", the account and the row's name as title.
 */
public class ExpenseTools extends AppCompatActivity {

	/** The screens the rows open and their names; a subclass sets its own before onCreate. */
	protected Class<?>[] screens = { LoanCalculator.class, InterestCalculator.class,
			CreditCardPayOffCalculator.class, TaxVatGstCalculator.class, CurrencyConverter.class, FixedDeposit.class,
			ExpenseRepeatingLoan.class };
	/**
	 * Parallel to screens: the list has one row per title and a tap at position i opens
	 * screens[i], so both arrays need the same length and order.
	 */
	protected int[] titles = { R.string.loan_calculator, R.string.interest_calculator,
			R.string.credit_card_payoff, R.string.tax_vax, R.string.currency_converter, R.string.fixed_deposit,
			R.string.loans };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true shows the Up arrow, which onOptionsItemSelected answers by finishing.
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.tools);

		// Final so the click listener can pass each resolved name on as the opened screen's title.
		final String[] names = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			names[i] = getString(titles[i]);
		}
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ExpenseTools.this, screens[position]);
				intent.putExtra("fromWhere", "tools");
				// The account is taken from the intent that opened this screen and is null when it
				// carried none.
				intent.putExtra("account", getIntent().getStringExtra("account"));
				intent.putExtra("title", names[position]);
				startActivity(intent);
			}
		});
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
