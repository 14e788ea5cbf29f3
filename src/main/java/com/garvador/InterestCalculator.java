/*
 * Implements an Android screen that projects savings growth from a principal, a monthly deposit, a
 * period in months, an annual percentage rate and a chosen compounding frequency. setUpViews
 * inflates the layout, wires every button and is rerun by reset to clear the form. The calculate
 * handler reads the fields, uses the spinner position to pick a label from compoundingOptions, and
 * combines a power formula for the principal with futureValueOfDeposits for the deposits. The
 * other buttons forward the entered or computed values to InterestTable or ExpenseNewTransaction
 * through intent extras.
 */
package com.garvador;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.StringUtils;

import com.garvador.pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import app.ui.DateUtils;

public class InterestCalculator extends androidx.appcompat.app.AppCompatActivity {
	private EditText principalField;
	private EditText monthlyDepositField;
	private EditText periodField;
	private EditText interestRateField;
	private TextView firstPaymentDateField;
	/**
	 * Kept so the anonymous listeners below can pass the activity where a Context is needed, since
	 * inside them this refers to the listener.
	 */
	Context context = this;

	private Spinner compoundingSpinner;
	/**
	 * The calculate handler indexes this array by spinner position, so its order must match the
	 * labels in the compounding_list resource shown in the spinner.
	 */
	private String[] compoundingOptions = new String[]{
			"Daily", "Weekly", "Monthly", "Quarterly", "Semiannually", "Annually", "No Compound",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setTitle(getIntent().getStringExtra("title"));
		// Keeps the keyboard hidden when the screen opens, so it does not pop up for the first
		// input field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setUpViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	public static double futureValueOfDeposits(double deposit, double interestRate,
			int monthsPerYear, int months) {
		double futureValue = 0.0d;
		double rate = interestRate / 100;
		// Each deposit is treated as made at the start of its month and compounds for the months
		// still left; months of zero or less returns 0.
		for (int i = 0; i < months; i++) { // iterate monthly deposit
			double monthsLeft = months - i;
			// Converts months left into compounding periods, e.g. deposit 100, rate 12,
			// monthsPerYear 12, months 2 gives 100*1.01^2 + 100*1.01^1 = 102.01 + 101 = 203.01.
			double power = (monthsPerYear * (monthsLeft / 12));
			futureValue = futureValue
					+ deposit * Math.pow((1 + rate / monthsPerYear), power);
		}
		return futureValue;
	}

	public static double futureValueOfCompounding(final double principal, final double interestRate,
			int monthsPerYear, final int months, final String compounding) {
		// Values of compounding power
		int monthly = 12;
		int daily = 365;
		int weekly = 52;
		int biweekly = 26;
		int semimonthly = 24;
		// Divisor of the remaining months, monthly unless the compounding says otherwise
		int monthlyDeposits = monthly;
		// These checks run one after another without else, but each accepts distinct strings, so
		// at most one applies; null or any unmatched value such as "No Compound" leaves the
		// divisor at 12.
		if ("Daily".equalsIgnoreCase(compounding) || "1d".equalsIgnoreCase(compounding)) {
			monthlyDeposits = daily;
		}
		if ("Weekly".equalsIgnoreCase(compounding) || "7d".equalsIgnoreCase(compounding)) {
			monthlyDeposits = weekly;
		}
		if ("Biweekly".equalsIgnoreCase(compounding) || "14d".equalsIgnoreCase(compounding)) {
			monthlyDeposits = biweekly;
		}
		if ("Semimonthly".equalsIgnoreCase(compounding) || "15d".equalsIgnoreCase(compounding)) {
			monthlyDeposits = semimonthly;
		}
		if ("Monthly".equalsIgnoreCase(compounding) || "1m".equalsIgnoreCase(compounding))
			monthlyDeposits = monthly;
		int quarterly = 4;
		int semiannually = 2;
		int annually = 1;
		if ("Quarterly".equalsIgnoreCase(compounding) || "3m".equalsIgnoreCase(compounding)) {
			monthlyDeposits = quarterly;
		}
		if ("Semiannually".equalsIgnoreCase(compounding) || "6m".equalsIgnoreCase(compounding)) {
			monthlyDeposits = semiannually;
		}
		if ("Annually".equalsIgnoreCase(compounding) || "12m".equalsIgnoreCase(compounding)) {
			monthlyDeposits = annually;
		}
		double futureValue = 0.0d;
		double rate = interestRate / 100.0d;// from percentage {10,20,30} to interest {0.10, 0.20 ...}
		for (int i = 0; i < months; i++) { // iterate monthly deposit
			double monthsLeft = months - i;
			final double rRate = rate/monthsPerYear;
			final double ratePowerR = rRate+1;
			// The period count is monthsPerYear times months left over the divisor, e.g.
			// monthsPerYear 12, "Quarterly" (divisor 4) and 2 months left give 12*(2/4) = 6
			// periods at rate/12.
			final double savingsPowerR = monthsPerYear*(monthsLeft/ monthlyDeposits);
			// Power r to the n
			final double result = Math.pow(ratePowerR, savingsPowerR);
			futureValue = futureValue + principal * result;
		}
		return futureValue;
	}

	public static double simpleInterestOfDeposits(double deposit, double interestRate, int months) {
		double interest = 0.0;
		// Simple interest per deposit plus the deposit itself, e.g. deposit 100, rate 12, months
		// 2: 100*(1+0.02) + 100*(1+0.01) = 203.
		double monthlyInterestRate = interestRate / 100 / 12;// convert percentage to real monthly rate
		for (int i = 0; i < months; i++) {
			double monthsLeft = months - i;
			double result = (deposit * ((monthlyInterestRate * monthsLeft) + 1));
			interest = interest + result;
		}
		return interest;
	}

	/**
	 * Rebuilding the views empties every input and restores the default compounding and today's
	 * date.
	 */
	static void reset(InterestCalculator calc) {
		calc.setUpViews();
	}

	private void setUpViews() {
		// setContentView replaces the whole view tree, so every field and listener must be looked
		// up and attached again here each time this runs.
		setContentView(R.layout.interest_calculator);
		final LinearLayout resultsLayout = findViewById(R.id.results);
		Button calcButton = findViewById(R.id.calc);
		Button resetButton = findViewById(R.id.reset);
		Button addValueButton = findViewById(R.id.addValue);
		Button addInterestButton = findViewById(R.id.addInterest);
		Button interestTableButton = findViewById(R.id.interestTable);
		StringUtils.styleButton(this, calcButton, -1);
		StringUtils.styleButton(this, resetButton, -1);
		StringUtils.styleButton(this, addValueButton, -1);
		StringUtils.styleButton(this, addInterestButton, -1);
		StringUtils.styleButton(this, interestTableButton, -1);
		principalField = findViewById(R.id.principleInput);
		monthlyDepositField = findViewById(R.id.monthlyDepositInput);
		periodField = findViewById(R.id.periodInput);
		interestRateField = findViewById(R.id.interestRateInput);
		final TextView totalPrincipalResult = findViewById(R.id.totalPrincipalResult);
		final TextView interestAmountResult = findViewById(R.id.interestAmountResult);
		final TextView totalResult = findViewById(R.id.totalResult);
		String compounding_string = this.getResources().getString(R.string.compounding_list);
		String[] compounding_list = compounding_string.split(",");

		ArrayAdapter<String> comp = new ArrayAdapter<>(this, R.layout.simple_spinner_item, compounding_list);
		comp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		compoundingSpinner = findViewById(R.id.paymentSpinner);
		compoundingSpinner.setAdapter(comp);
		// Position 2 maps to "Monthly" in compoundingOptions.
		compoundingSpinner.setSelection(2);// monthly
		firstPaymentDateField = findViewById(R.id.firstPaymentDate);
		// Locale.US with the same pattern as the parser in the date listener lets the displayed
		// text parse back to the same date.
		String systemDate = (new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US)).format(new Date());
		firstPaymentDateField.setText(systemDate);

		View.OnClickListener filterDateText = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Process to get Current Date
				final Calendar c = Calendar.getInstance();
				try {
					DateFormat simpleDateFormat = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
					String selectedDate = firstPaymentDateField.getText().toString();
					// Empty text is skipped and unparsable text is caught below, so in both cases
					// the picker opens on today.
					if (!"".equals(selectedDate)) {
						Date date1 = simpleDateFormat.parse(selectedDate);
						c.setTime(date1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Launch Date Picker Dialog
				DatePickerDialog dpd = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// DatePicker months are zero-based, so March arrives as 2 and
								// becomes "03"; day and month are zero-padded to build yyyy-MM-dd
								// before conversion to the app's format.
								monthOfYear++;
								String value = monthOfYear + "";
								if (monthOfYear < 10)
									value = "0" + monthOfYear;
								String value1 = dayOfMonth + "";
								if (dayOfMonth < 10)
									value1 = "0" + dayOfMonth;
								// Display Selected date
								firstPaymentDateField.setText(DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat,year + "-" + value + "-"
										+ value1));
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				// DatePicker.setFirstDayOfWeek exists only from API 21.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					dpd.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				}
				dpd.show();

			}
		};
		firstPaymentDateField.setOnClickListener(filterDateText);
		// when the calculate button is clicked
		calcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Hides the keyboard for each input so it does not cover the results.
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(principalField.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(monthlyDepositField.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(periodField.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(interestRateField.getApplicationWindowToken(), 0);
				// show result section
				resultsLayout.setVisibility(View.VISIBLE);

				// Uses the position rather than the displayed text, so the label always comes from
				// compoundingOptions.
				String compounding = compoundingOptions[compoundingSpinner.getSelectedItemPosition()];
				/**
				 * Calculate results
				 */
				try {

					double principal = StringUtils.parseDouble(principalField.getText().toString());
					double monthlyDeposit = StringUtils.parseDouble(monthlyDepositField.getText().toString());
					// Compound with deposits

					final int DAYS = 365;
					final int MONTH = 12;
					final int WEEK = 52;
					final int YEAR = 1;
					final int HALF = 2;
					final int QUARTER = 4;

					double totalAmount = 0;
					double period = StringUtils.parseDouble(periodField.getText().toString());
					double interestRate = StringUtils.parseDouble(interestRateField.getText().toString());
					double tempResult = 0;
					// Monthly compound, used unless another compounding is selected
					tempResult = Math.pow((1 + (interestRate / MONTH) / 100),
							period);
					// Monthly compounding is computed first and kept unless a later branch
					// matches, e.g. principal 1000, rate 12, period 12 gives 1000*1.01^12 ≈
					// 1126.83 before deposits. The deposit loop truncates period to whole months
					// while the exponent uses the full value.
					totalAmount = principal * tempResult + futureValueOfDeposits(monthlyDeposit, interestRate, MONTH, (int)period);

					// Daily Compound
					if ("Daily".equalsIgnoreCase(compounding)) {
						// The exponent is period in years times 365, e.g. 6 months gives
						// (6/12)*365 = 182.5 daily periods.
						tempResult = Math.pow((1 + (interestRate / DAYS) / 100),
								(period / MONTH) * DAYS);
						totalAmount = principal * tempResult
								+ futureValueOfDeposits(monthlyDeposit, interestRate, DAYS, (int)period); // Monthly
																				// Deposit
																				// *
																				// Days
					}
					// Weekly Compound

					if ("Weekly".equalsIgnoreCase(compounding)) {
						// Same pattern with 52 periods a year, e.g. 6 months gives 26 weeks.
						tempResult = Math.pow((1 + (interestRate / WEEK) / 100),
								(period / MONTH) * WEEK);
						totalAmount = principal * tempResult
								+ futureValueOfDeposits(monthlyDeposit, interestRate, WEEK, (int)period); // Monthly
																				// Deposit
																				// *
																				// Week
					}
					// Quarterly Compound

					if ("Quarterly".equalsIgnoreCase(compounding)) {
						// The exponent is the number of quarters, e.g. 12 months gives 4.
						tempResult = Math.pow((1 + (interestRate / QUARTER) / 100),
								(period / 3));
						totalAmount = principal * tempResult
								+ futureValueOfDeposits(monthlyDeposit, interestRate, QUARTER, (int)period); // Monthly
																				// Deposit
																				// *
																				// Quarter
					}
					// Semi annually Compound

					if ("Semiannually".equalsIgnoreCase(compounding)) {
						// The exponent counts half-years, e.g. 18 months gives 3.
						tempResult = Math.pow((1 + (interestRate / HALF) / 100),
								(period / 6));
						totalAmount = principal * tempResult
								+ futureValueOfDeposits(monthlyDeposit, interestRate, HALF, (int)period); // Monthly
																				// Deposit
																				// *
																				// Half
					}
					// Annual

					if ("Annually".equalsIgnoreCase(compounding)) {
						// The exponent counts years, e.g. 24 months gives 2.
						tempResult = Math.pow((1 + (interestRate / YEAR) / 100),
								(period / 12));
						totalAmount = principal * tempResult
								+ futureValueOfDeposits(monthlyDeposit, interestRate, YEAR, (int)period); // Monthly
																				// Deposit
																				// *
																				// Year
					}

					// No compound

					if ("No Compound".equalsIgnoreCase(compounding)) {
						// Simple interest on the principal, with deposits adding no interest, e.g.
						// principal 1000, rate 12, period 6, deposit 100 gives 1000*1.06 + 600 =
						// 1660.
						totalAmount = principal * (1 + (period / MONTH) * interestRate / 100)
								+ monthlyDeposit *period;
					}
					totalAmount = StringUtils.round(totalAmount);
					// Interest is the difference in the total amount and the
					// principal and cumulative monthly deposits

					double interestAmount = StringUtils.round(totalAmount - principal
							- monthlyDeposit * period);
					// Deriving the principal from the rounded total and interest makes the three
					// shown values add up exactly, e.g. total 1660, interest 1660-1000-600 = 60,
					// principal 1600.
					double principalAmount = totalAmount - interestAmount;
					totalPrincipalResult.setText(DateUtils.formatAmount(principalAmount));
					interestAmountResult.setText(DateUtils.formatAmount(interestAmount));
					totalResult.setText(DateUtils.formatAmount(totalAmount));

				} catch (Exception e) {
					// Invalid input leaves the results unchanged
				}

			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reset(InterestCalculator.this);

			}
		});

		interestTableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Bundle bundle = new Bundle();
				// Sends the spinner's displayed text, not the compoundingOptions label used for
				// the calculation.
				bundle.putString("Compounding", compoundingSpinner.getSelectedItem().toString());
				bundle.putString("Principal Amount", principalField.getText().toString());
				bundle.putString("Monthly Deposit", monthlyDepositField.getText().toString());
				bundle.putString("Period", periodField.getText().toString());
				bundle.putString("Interest Rate", interestRateField.getText().toString());
				bundle.putString("firstPaymentDate", firstPaymentDateField.getText().toString());
				// InterestTable receives the raw field text under these keys, unparsed and
				// unvalidated.
				final Intent interestTable = new Intent(context, InterestTable.class);
				interestTable.putExtras(bundle);
				startActivity(interestTable);
			}
		});

		addInterestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String fromWhere = getIntent().getStringExtra("fromWhere");
				final Intent main = new Intent(context, ExpenseNewTransaction.class);
				// Reads the interest as displayed, removing grouping commas so the receiver gets a
				// plain number; before any calculation this is whatever text the layout starts
				// with.
				final String amt = interestAmountResult.getText().toString().replaceAll(",", "");
				final Bundle bundle = new Bundle();
				bundle.putString("fromWhere", fromWhere);
				bundle.putString("amount", amt);
				bundle.putString("account", getIntent().getStringExtra("account"));
				bundle.putString("category", "Income");
				bundle.putString("firstPaymentDate", firstPaymentDateField.getText().toString());

				main.putExtras(bundle);

				// When opened from "tools" a new transaction screen is started; otherwise the data
				// is returned to the calling activity and this screen closes.
				if ("tools".equalsIgnoreCase(fromWhere)) {
					startActivity(main);
				} else {
					setResult(RESULT_OK, main);
					finish();
				}
			}
		});

		addValueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String fromWhere = getIntent().getStringExtra("fromWhere");

				final Intent main = new Intent(context, ExpenseNewTransaction.class);
				// Same flow as the interest button, but forwards the displayed total.
				final String amt = totalResult.getText().toString().replaceAll(",", "");
				final Bundle bundle = new Bundle();
				bundle.putString("fromWhere", fromWhere);
				bundle.putString("amount", amt);
				bundle.putString("account", getIntent().getStringExtra("account"));
				bundle.putString("category", "Income");
				bundle.putString("firstPaymentDate", firstPaymentDateField.getText().toString());

				main.putExtras(bundle);

				if ("tools".equalsIgnoreCase(fromWhere)) {
					startActivity(main);
				} else {
					setResult(RESULT_OK, main);
					finish();
				}
			}
		});
	}
}
