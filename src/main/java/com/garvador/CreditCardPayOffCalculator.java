/*
 * Computes a credit card payoff plan from a balance, an annual interest rate in percent, and
 * either a monthly payment or a target number of months, solving for whichever of the two is
 * missing. initViews inflates the layout and wires the buttons. Calculate stores its answer in
 * payoffMonths or payoffPayment, and payBalance later reads those fields to fill the extras for
 * ExpenseRepeatingTransaction. The result is either started as a new screen or returned to the
 * caller, depending on the incoming "fromWhere" extra.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.StringUtils;

import com.garvador.pro.R;
import app.ui.DateUtils;

public class CreditCardPayOffCalculator extends AppCompatActivity {
	private Context context = this;
	/**
	 * Rounded-up month count from the last payment-based calculation. It is not cleared by reset,
	 * so it keeps its old value until the next calculation.
	 */
	int payoffMonths = 0;
	/**
	 * Formatted payment from the last months-based calculation. It may contain grouping commas,
	 * which payBalance strips.
	 */
	String payoffPayment = "";

	private void initViews() {
        setContentView(R.layout.credit_card_payoff_calculator);

        LinearLayout results = (LinearLayout) findViewById(R.id.results);
        Button calculate = (Button) findViewById(R.id.calc);
		Button reset = (Button) findViewById(R.id.reset);
		Button payBalance = (Button) findViewById(R.id.payBalance);
		StringUtils.styleButton(this, reset, -1);
		StringUtils.styleButton(this, calculate, -1);
		StringUtils.styleButton(this, payBalance, -1);
		
		final EditText balanceInput = (EditText) findViewById(R.id.balanceInput);
		final EditText interestInput = (EditText) findViewById(R.id.interestInput);
		final EditText paymentInput = (EditText) findViewById(R.id.paymentInput);
		final EditText desiredMonthInput = (EditText) findViewById(R.id.desiredMonthInput);
		
		// Payment and desired month are mutually exclusive: typing in one clears the other
		paymentInput.setOnKeyListener(new View.OnKeyListener()
	    {
	        // Returning false leaves the key unconsumed, so the typed character still reaches this
	        // field after the other field is cleared.
	        public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN) desiredMonthInput.setText("");
                return false;
            }
        });
		desiredMonthInput.setOnKeyListener(new View.OnKeyListener()
	    {
	        public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN) paymentInput.setText("");
                return false;
            }
        });
		
		final TextView result = (TextView) findViewById(R.id.result);
		calculate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Requires balance, rate, and at least one of payment or months; otherwise the
				// click does nothing.
				if ("".equals(balanceInput.getText().toString()) || "".equals(interestInput.getText().toString())
						|| ("".equals(paymentInput.getText().toString()) && "".equals(desiredMonthInput.getText().toString()))) {
					
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(
						      INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(balanceInput.getApplicationWindowToken(), 0);
					imm.hideSoftInputFromWindow(interestInput.getApplicationWindowToken(), 0);
					imm.hideSoftInputFromWindow(paymentInput.getApplicationWindowToken(), 0);
					imm.hideSoftInputFromWindow(desiredMonthInput.getApplicationWindowToken(), 0);
					results.setVisibility(View.VISIBLE);
					// Any parse failure, including Integer.parseInt on a non-integer month count,
					// lands in the empty catch. The results panel stays visible with its previous
					// text.
					try {
						double balance = StringUtils.parseAmount(balanceInput.getText().toString());
						double interestRate = StringUtils.parseAmount(interestInput.getText().toString());
						String resultStr = "";
						if (paymentInput.getText().toString() != null && !"".equals(paymentInput.getText().toString())) {
							double paymentMonth = StringUtils.parseAmount(paymentInput.getText().toString());
							double months = calcPayoffMonths(balance, interestRate, paymentMonth);
		            		// The value is truncated to two decimals before ceil, so tiny
		            		// overshoots do not add a month: 12.004 becomes 12.00 and then 12,
		            		// while 12.37 becomes 13.
		            		int roundedMonths = (int) Math.ceil(Math.floor(months * 100) / 100);
		            		
		            		resultStr = getResources().getString(R.string.payoff_result_month).replace("xx", "" + DateUtils.formatAmount(months));
		            		payoffMonths = roundedMonths;
		            		// A payment that never clears the balance yields infinity or NaN and
		            		// shows the error text instead.
		            		if (Double.isInfinite(months) || Double.isNaN(months)) {
		            			resultStr = getResources().getString(R.string.payoff_result_error);
		            		}
		            	} else {
		            		double payment = calcMonthlyPayment(balance, interestRate, Integer.parseInt(desiredMonthInput.getText().toString()));
		            		resultStr = getResources().getString(R.string.payoff_result_payment).replace("xx", DateUtils.formatAmount(payment));
		            		payoffPayment = DateUtils.formatAmount(payment);
			            }
		            	result.setText(resultStr);
					} catch (Exception e) {
					}
				}
			}
		});

		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reloadScreen(CreditCardPayOffCalculator.this);
			}
		});
		
		payBalance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fromWhere = getIntent().getStringExtra("fromWhere");
				
				Intent intent = new Intent(getHostContext(CreditCardPayOffCalculator.this), ExpenseRepeatingTransaction.class);
				String monthlyPayment = paymentInput.getText().toString();
				String month = desiredMonthInput.getText().toString();
				// Whichever field the user filled is passed through as typed, and the other comes
				// from the stored calculation.
				if (paymentInput.getText().toString() != null && !"".equals(paymentInput.getText().toString())) {
					month = "" + payoffMonths;
				} else {
					monthlyPayment = payoffPayment.replaceAll(",", "");
				}
				Bundle b = new Bundle();
				b.putString("fromWhere", fromWhere);
				b.putString("monthlyPayment", monthlyPayment);
				b.putString("month", month);
				b.putString("account", getIntent().getStringExtra("account"));
				intent.putExtras(b);
				// Launched from tools, it opens the next screen directly; otherwise it hands the
				// intent back as this activity's result and closes.
				if ("tools".equalsIgnoreCase(fromWhere)) {
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	/**
	 * calculate monthly payment given balance, interest rate(in %) and payoff month
	 * @param balance
	 * @param interestRate
	 * @param payOffMonth
	 * @return paymentMonth
	 */
	public static double calcMonthlyPayment(double balance, double interestRate, int payOffMonth) {
		// Converts an annual percent rate to a monthly fraction, for example 12 gives 0.01.
		double m = interestRate/100.0/12.0;
		// Standard annuity payment formula. For a balance of 1000 at 12% over 12 months, (1.01)^12
		// is about 1.126825, so M is 1000*0.01*1.126825/0.126825, about 88.85.
		double M = (balance*m*Math.pow(1+m, payOffMonth))/(Math.pow(1+m, payOffMonth)-1);
		// With zero interest the formula above is 0/0 (NaN), so the balance is split evenly
		// instead.
		if (m == 0) M = balance / payOffMonth;
		// Rounds to whole cents.
		return ((double)Math.round(M * 100)) / 100;
	}
	
	/**
	 * calculate how many months can pay off the balance given balance, interest rate (in %) and monthly payment.
	 * @param balance
	 * @param interestRate
	 * @param paymentMonth
	 * @return payoffMonths
	 */
	public static double calcPayoffMonths(double balance, double interestRate, double paymentMonth) {
		double m = interestRate/100/12;
        double n = 0;
        if (m != 0) {
        	// Inverse of the annuity formula. For 1000 at 12% paying 88.85, 1-10/88.85 is about
        	// 0.88745, and -ln(0.88745)/ln(1.01) is about 12.0. A payment at or below the monthly
        	// interest (balance*m) makes the log argument zero or negative, giving infinity or
        	// NaN.
        	n = -(Math.log(1-balance*m/paymentMonth)/Math.log(m+1));	
        } else {
        	n = balance/paymentMonth;
        }
        
        return n;
	}
	
	static Context getHostContext(CreditCardPayOffCalculator ccp) {
		return ccp.context;
	}

	static void reloadScreen(CreditCardPayOffCalculator ccp) {
		ccp.initViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before initViews so the theme is in place when the layout is inflated.
		ExpenseUtils.applyTheme(this, true);
		setTitle(getIntent().getStringExtra("title"));
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up/home button behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
