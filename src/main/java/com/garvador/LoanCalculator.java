/*
 * Activity that works out an amortized loan payment from an amount, an annual percentage rate and
 * a term given in years plus months. It can also take in an extra monthly payment, property tax,
 * insurance and PMI. The calculate handler parses the fields, calls the static
 * calculateMonthlyPayment, fills the result views and builds a text summary. It also stores
 * paymentValue and loanMonths, which the OK handler later sends to ExpenseRepeatingTransaction.
 * The advanced button's label doubles as state: tax, insurance and PMI count only while it reads
 * "Basic". The amortization handler passes the raw inputs on to AmortizationSchedule.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.StringUtils;
import app.ui.DateUtils;

public class LoanCalculator extends AppCompatActivity {

    EditText loanAmountInput;
    EditText interestRateInput;
    EditText loanYearInput;
    EditText loanMonthInput;
    EditText extraPaymentInput;

    EditText propertyPriceInput;
    EditText propertyTaxInput;
    EditText insuranceInput;
    EditText pmiInput;
    /**
     * Principal-and-interest payment from the last calculation, with any extra monthly amount
     * added. It excludes tax, insurance and PMI. It is still 0 if no calculation has run, and the
     * OK handler sends it on.
     */
    double paymentValue;
    Button advancedButton;
    private Context activityContext = this;
    /**
     * Term in months from the last calculation. When an extra payment is entered, it is replaced
     * by the shorter payoff term.
     */
    int loanMonths;
    /**
     * Plain-text summary that the calculate handler rebuilds from scratch on each successful run.
     */
    private String reportText;

    /**
     * The theme is applied before initViews inflates the layout. The soft keyboard starts hidden,
     * so it does not cover the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);
        setTitle(this.getIntent().getStringExtra("title"));
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initViews();
    }

    /**
     * Inflates the layout, binds every view and wires all button handlers. The reset handler calls
     * it again, which replaces every view and listener and refills the fields from the launching
     * intent's extras. The year field is never prefilled, so the "months" extra supplies the whole
     * term.
     */
    private void initViews(){
        setContentView(R.layout.loan_calculator);
        loanAmountInput = findViewById(R.id.loanAmount);
        interestRateInput = findViewById(R.id.interestRate);
        loanYearInput = findViewById(R.id.loanYear);
        loanMonthInput = findViewById(R.id.loanMonth);
        loanAmountInput.setText(this.getIntent().getStringExtra("loanAmount"));
        interestRateInput.setText(this.getIntent().getStringExtra("interestRate"));
        loanMonthInput.setText(this.getIntent().getStringExtra("months"));
        final LinearLayout advancedLayout = findViewById(R.id.advancedLayout);
        SharedPreferences ret;
        final Button calculateButton = findViewById(R.id.calc);
        Button resetLayoutButton = findViewById(R.id.reset);

        advancedButton = findViewById(R.id.advanced);

        Button button = findViewById(R.id.okButton);

        Button amortizationButton = findViewById(R.id.amortization);

        StringUtils.styleButton(this, calculateButton, -1);

        StringUtils.styleButton(this, resetLayoutButton, -1);
        StringUtils.styleButton(this, button, -1);
        StringUtils.styleButton(this, amortizationButton, -1);

        final TextView monthlyPaymentOutput = findViewById(R.id.monthlyPayment);
        final TextView totalPaymentOutput = findViewById(R.id.totalPayment);
        final TextView totalInterestOutput = findViewById(R.id.totalInterest);
        final TextView annualPaymentOutput = findViewById(R.id.annualPayment);
        final TextView mortgageConstantOutput = findViewById(R.id.mortgageConstant);
        final TextView pmiAmountOutput;
        final LinearLayout loanResultLayout = findViewById(R.id.loanResults);
        extraPaymentInput = findViewById(R.id.extraPerMonth);
        final TextView interestSavingOutput = findViewById(R.id.interestSaving);
        final TextView earlierByOutput = findViewById(R.id.earlierBy);
        final LinearLayout extraLayout = findViewById(R.id.extraResults);
        propertyPriceInput = findViewById(R.id.propertyPrice);
        propertyTaxInput = findViewById(R.id.propertyTax);
        insuranceInput = findViewById(R.id.insurance);
        pmiInput = findViewById(R.id.pmi);


        // Restores the last PMI rate, which the calculate handler saves only when PMI actually
        // applies.
        ret = this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        pmiInput.setText(ret.getString("pmi", ""));
        final SharedPreferences sharedPreferences = ret;
        final TextView pmiPaymentOutput = findViewById(R.id.pmiMonthlyPayment);
        final TextView pmiPaymentLabel = findViewById(R.id.pmiMonthlyPaymentLabel);
        final TextView pmiPaymentText = findViewById(R.id.pmiMonthlyPaymentText);
        pmiAmountOutput = findViewById(R.id.pmiAmount);
        final LinearLayout pmiLayout = findViewById(R.id.pmiMonthlyPaymentLayout);

        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard first so the result views are not covered.
                InputMethodManager inputManager = (InputMethodManager) LoanCalculator.this.getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                try {
                    double loanAmount = StringUtils.parseDouble(LoanCalculator.this.loanAmountInput.getText().toString());
                    double interestRate = StringUtils.parseDouble(LoanCalculator.this.interestRateInput.getText().toString());
                    String loanYearString = LoanCalculator.this.loanYearInput.getText().toString();
                    // An empty year or month counts as 0, so the term can be typed in either
                    // field. Non-numeric text makes Integer.parseInt throw NumberFormatException,
                    // which the catch below turns into a dialog.
                    if ("".equals(loanYearString)) {
                        loanYearString = "0";
                    }

                    String loanMonthString = LoanCalculator.this.loanMonthInput.getText().toString();
                    if ("".equals(loanMonthString)) {
                        loanMonthString = "0";
                    }

                    final int month = Integer.parseInt(loanYearString) * 12 + Integer.parseInt(loanMonthString);
                    // A zero term keeps earlier results unchanged and avoids dividing by zero
                    // months in calculateMonthlyPayment.
                    if (month == 0) {
                        return;
                    }

                    LoanCalculator.this.loanMonths = month;
                    double payment = LoanCalculator.calculateMonthlyPayment(loanAmount, interestRate, month);
                    // Same value as payment. payment later grows by tax and insurance, while
                    // monthlyPayment stays pure principal and interest for the total.
                    double monthlyPayment = LoanCalculator.calculateMonthlyPayment(loanAmount, interestRate, month);
                    double totalPayment = monthlyPayment * (double) month;
                    double pmiFirstPayment = 0.0D;
                    // At 0% the total is set to exactly the loan amount, so the rounded payment
                    // does not drift. Example: 1000 over 3 months gives 333.33 × 3 = 999.99, which
                    // is replaced by 1000.
                    if (interestRate == 0.0) {
                        totalPayment = loanAmount;
                    }

                    double totalInterest = totalPayment - loanAmount;
                    LoanCalculator.this.paymentValue = payment;
                    String interestSaving;
                    // With no extra amount, the savings panel is hidden and the savings text stays
                    // empty for the report.
                    if ("".equals(LoanCalculator.this.extraPaymentInput.getText().toString())) {
                        extraLayout.setVisibility(View.GONE);
                        interestSaving = "";
                    } else {
                        // The term with extra comes from solving the annuity formula for n: n =
                        // −log(1 − r·P/A) / log(1 + r). Example: 100000 at 6% over 360 months
                        // gives r = 0.005 and a 599.55 payment. Adding 100 makes A = 699.55, so 1
                        // − 500/699.55 = 0.28525 and n = 1.2544/0.0049875 ≈ 251.5.
                        double monthlyRate = interestRate / 100.0D / 12.0D;
                        double paymentWithExtra = payment + StringUtils.parseDouble(LoanCalculator.this.extraPaymentInput.getText().toString());
                        LoanCalculator.this.paymentValue = paymentWithExtra;
                        // Number of months needed to repay the loan with the higher payment
                        double monthsWithExtra = -Math.log10(1.0D - monthlyRate * loanAmount / paymentWithExtra) / Math.log10(monthlyRate + 1.0D);
                        // The total with extra uses the fractional month count, so the last
                        // partial payment is charged in proportion, then rounded to cents.
                        double totalPaymentWithExtra = (double) Math.round(monthsWithExtra * paymentWithExtra * 100.0D) / 100.0D;
                        // At 0% both logarithms are 0 and the formula yields NaN, so plain
                        // division replaces it.
                        if (interestRate == 0.0D) {
                            monthsWithExtra = loanAmount / paymentWithExtra;
                            totalPaymentWithExtra = loanAmount;
                        }

                        // Partial months round up, so 251.5 becomes 252 and "earlier by" shows 360
                        // − 252 = 108.
                        int numberOfMonthsWithExtra = (int) Math.round(Math.ceil(monthsWithExtra));
                        // The OK handler passes this shorter term on instead of the typed term.
                        LoanCalculator.this.loanMonths = numberOfMonthsWithExtra;
                        // Savings compare principal-and-interest totals only, because tax and
                        // insurance have not been added yet.
                        interestSaving = DateUtils.formatAmount(totalPayment - totalPaymentWithExtra);
                        interestSavingOutput.setText(interestSaving);
                        earlierByOutput.setText("" + (month - numberOfMonthsWithExtra));
                        totalInterest = totalPaymentWithExtra - loanAmount;
                        extraLayout.setVisibility(View.VISIBLE);
                        totalPayment = totalPaymentWithExtra;
                    }

                    // Monthly amount that goes against the balance, including any extra. The PMI
                    // loop below uses it to pay down the balance.
                    double principalPayment = !"".equals(LoanCalculator.this.extraPaymentInput.getText().toString().trim())
                            ? StringUtils.parseDouble(LoanCalculator.this.extraPaymentInput.getText().toString()) + payment : payment;

                    // Counts only when the field is non-blank and the advanced panel is open,
                    // which means the button reads "Basic". The annual tax is split into twelfths.
                    // The total adds it over the typed term month, even when an extra payment
                    // shortened the loan.
                    if (!"".equals(LoanCalculator.this.propertyTaxInput.getText().toString().trim())
                            && "Basic".equals(LoanCalculator.this.advancedButton.getText().toString())) {
                        double monthlyTax = StringUtils.parseDouble(LoanCalculator.this.propertyTaxInput.getText().toString()) / 12.0D;
                        payment += monthlyTax;
                        totalPayment += monthlyTax * (double) month;
                    }

                    // Same gating and monthly split as property tax.
                    if (!"".equals(LoanCalculator.this.insuranceInput.getText().toString().trim())
                            && "Basic".equals(LoanCalculator.this.advancedButton.getText().toString())) {
                        double monthlyInsurance = StringUtils.parseDouble(LoanCalculator.this.insuranceInput.getText().toString()) / 12.0D;
                        payment += monthlyInsurance;
                        totalPayment += monthlyInsurance * (double) month;
                    }

                    boolean pmiApplied;
                    int pmiMonths;
                    // PMI needs a rate, a property price and the advanced panel open.
                    if (!"".equals(LoanCalculator.this.pmiInput.getText().toString().trim()) && !"".equals(LoanCalculator.this.propertyPriceInput.getText().toString().trim()) && "Basic".equals(LoanCalculator.this.advancedButton.getText().toString())) {
                        double propertyPrice = StringUtils.parseDouble(LoanCalculator.this.propertyPriceInput.getText().toString().trim());
                        // PMI applies only when the loan-to-value ratio is above 80% and the loan
                        // does not exceed the price. Example: 190000 on a 200000 property is 0.95.
                        // The rate is a yearly percentage of the original loan, so 0.5% gives
                        // 190000 × 0.005 / 12 ≈ 79.17 a month. The first-period payment already
                        // includes tax and insurance.
                        if (loanAmount / propertyPrice > 0.8D && loanAmount <= propertyPrice) {
                            double monthlyPmi = StringUtils.parseDouble(LoanCalculator.this.pmiInput.getText().toString()) / 100.0D * loanAmount / 12.0D;
                            pmiFirstPayment = payment + monthlyPmi;
                            double remainingBalance = loanAmount;
                            pmiMonths = 1;
                            // Count the months until the balance drops to 80% of the property price
                            while (true) {
                                // Each pass takes one month's principal off the balance:
                                // principalPayment minus that month's interest. If the balance
                                // reaches 80% of the price on pass k, pmiMonths ends at k − 1,
                                // which equals the number of PMI charges added to the total. If
                                // the term runs out first, month − 1 charges have been added and
                                // pmiMonths is reset to 0.
                                if (pmiMonths >= month) {
                                    pmiApplied = true;
                                    pmiMonths = 0;
                                    break;
                                }
                                remainingBalance -= principalPayment - remainingBalance * interestRate / 100.0D / 12.0D;
                                if (remainingBalance / propertyPrice <= 0.8D) {
                                    pmiApplied = true;
                                    pmiMonths--;
                                    break;
                                }

                                totalPayment += monthlyPmi;
                                pmiMonths++;
                            }

                            pmiPaymentLabel.setText("First " + pmiMonths + " months: ");
                            pmiPaymentOutput.setText(DateUtils.formatAmount(pmiFirstPayment));
                            pmiAmountOutput.setText(DateUtils.formatAmount(monthlyPmi));
                            pmiPaymentText.setText("After " + pmiMonths + " months");
                            // The PMI panel is shown only when formatting produced text.
                            if (!"".equals(DateUtils.formatAmount(pmiFirstPayment))) {
                                pmiLayout.setVisibility(View.VISIBLE);
                            }

                            // commit writes synchronously, so the next initViews sees this rate.
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putString("pmi", LoanCalculator.this.pmiInput.getText().toString());
                            edit.commit();
                        } else {
                            pmiLayout.setVisibility(View.GONE);
                            pmiMonths = 0;
                            pmiApplied = false;
                        }
                    } else {
                        pmiLayout.setVisibility(View.GONE);
                        pmiMonths = 0;
                        pmiApplied = false;
                    }

                    // The displayed monthly and annual figures include tax and insurance but not
                    // PMI. The mortgage constant is the annual payment as a percentage of the
                    // loan. Example: 599.55 × 12 / 100000 × 100 = 7.19%.
                    monthlyPaymentOutput.setText(DateUtils.formatAmount(payment));
                    totalPaymentOutput.setText(DateUtils.formatAmount(totalPayment));
                    totalInterestOutput.setText(DateUtils.formatAmount(totalInterest));
                    annualPaymentOutput.setText(DateUtils.formatAmount(payment * 12.0D));
                    mortgageConstantOutput.setText(DateUtils.formatAmount(100.0D * payment * 12.0D / loanAmount) + "%");
                    loanResultLayout.setVisibility(View.VISIBLE);
                    // The report uses the raw field text rather than the parsed numbers, with
                    // blank term fields shown as 0.
                    reportText = "Loan Amount: " + LoanCalculator.this.loanAmountInput.getText().toString() + "\n";
                    reportText = reportText + "Interest Rate: " + LoanCalculator.this.interestRateInput.getText().toString() + "% per year \n";
                    String loanYearText = LoanCalculator.this.loanYearInput.getText().toString();
                    String loanMonthText = LoanCalculator.this.loanMonthInput.getText().toString();
                    String loanYear = "".equals(LoanCalculator.this.loanYearInput.getText().toString()) ? "0" : loanYearText;
                    String loanMonth = "".equals(LoanCalculator.this.loanMonthInput.getText().toString()) ? "0" : loanMonthText;
                    reportText = reportText + "Loan Term: " + loanYear + " years " + loanMonth + " months\n";
                    if (!"".equals(LoanCalculator.this.extraPaymentInput.getText().toString())) {
                        reportText = reportText + "Extra Payment Per Month: " + LoanCalculator.this.extraPaymentInput.getText().toString() + "\n";
                    }

                    if (!"".equals(LoanCalculator.this.propertyTaxInput.getText().toString().trim()) && "Basic".equals(LoanCalculator.this.advancedButton.getText().toString())) {
                        reportText = reportText + "Property Tax: " + LoanCalculator.this.propertyTaxInput.getText().toString() + " per year\n";
                    }

                    if (!"".equals(LoanCalculator.this.insuranceInput.getText().toString().trim())) {
                        reportText = reportText + "Insurance: " + LoanCalculator.this.insuranceInput.getText().toString() + " per year\n";
                    }

                    // pmiApplied is true only on the PMI branch above, so the PMI lines appear
                    // only when the ratio test passed.
                    if (pmiApplied) {
                        reportText = reportText + "PMI: " + LoanCalculator.this.pmiInput.getText().toString() + "% per year\n";
                        reportText = reportText + "Property Price: " + LoanCalculator.this.propertyPriceInput.getText().toString() + "\n";
                    }

                    reportText = reportText + "\nYou will pay: \n\n";
                    if (pmiApplied) {
                        reportText = reportText + "First " + pmiMonths + " months: " + DateUtils.formatAmount(pmiFirstPayment) + "\n";
                        reportText = reportText + "Monthly PMI: " + pmiAmountOutput.getText().toString() + "\n\n";
                        reportText = reportText + "After " + pmiMonths + " months:\n";
                    }

                    reportText = reportText + "Monthly payment: " + DateUtils.formatAmount(payment) + "\n";
                    reportText = reportText + "Total payment: " + DateUtils.formatAmount(totalPayment) + "\n";
                    reportText = reportText + "Total Interest: " + DateUtils.formatAmount(totalInterest) + "\n";
                    // Annual payment and mortgage constant are copied from the views just set, so
                    // they match what the screen shows.
                    reportText = reportText + "Annual Payment: " + annualPaymentOutput.getText().toString() + "\n";
                    reportText = reportText + "Mortgage Constant: " + mortgageConstantOutput.getText().toString() + "\n\n";
                    if (!"".equals(LoanCalculator.this.extraPaymentInput.getText().toString())) {
                        reportText = "\n" + reportText + "With Additional Payment: \n";
                        reportText = reportText + "Interest Saving: " + interestSaving + "\n";
                        reportText = reportText + "Payoff Earlier by: \n";
                    }
                } catch (NumberFormatException e) {
                    // The Close button has an empty listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(LoanCalculator.this.activityContext).setTitle("Attention").setMessage("Please enter a valid number!").setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
                }

            }
        });
        // The label is the only record of the panel state. The calculate and amortization handlers
        // compare it to "Basic", so changing these strings changes which inputs count.
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                if ("Advanced".equalsIgnoreCase(button.getText().toString())) {
                    advancedLayout.setVisibility(View.VISIBLE);
                    button.setText("Basic");
                }
                else {
                    advancedLayout.setVisibility(View.GONE);
                    button.setText("Advanced");
                }
            }
        });

        // Re-inflating restores the intent's prefill, but paymentValue and loanMonths keep their
        // last values.
        resetLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initViews();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fromWhere = LoanCalculator.this.getIntent().getStringExtra("fromWhere");
                Intent intent = new Intent(activityContext, ExpenseRepeatingTransaction.class);
                // Commas are removed from the formatted amount, so the receiving screen gets a
                // plain number string.
                String payment = DateUtils.formatAmount(paymentValue);
                String months = "" + loanMonths;
                if (payment != null && !"".equals(payment)) {
                    payment = payment.replaceAll(",", "");
                }

                Bundle bundle = new Bundle();
                bundle.putString("fromWhere", fromWhere);
                bundle.putString("monthlyPayment", payment);
                bundle.putString("month", months);
                String account = LoanCalculator.this.getIntent().getStringExtra("account");
                bundle.putString("account", account);
                intent.putExtras(bundle);
                // From the tools entry this opens the repeating-transaction screen. Otherwise the
                // values go back to the caller as a result and this screen closes.
                if ("tools".equalsIgnoreCase(fromWhere)) {
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        amortizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works out the term on its own here, so the schedule can open without a prior
                // calculation. Empty fields count as 0, as in the calculate handler.
                String yearStr = loanYearInput.getText().toString();
                if ("".equals(yearStr)) {
                    yearStr = "0";
                }

                String monthStr = loanMonthInput.getText().toString();
                if ("".equals(monthStr)) {
                    monthStr = "0";
                }

                int loanMonths;
                try {
                    loanMonths = Integer.parseInt(yearStr) * 12 + Integer.parseInt(monthStr);
                } catch (NumberFormatException e) {
                    new AlertDialog.Builder(activityContext).setTitle("Attention").setMessage("Please enter a valid number!").setPositiveButton("Close", null).show();
                    return;
                }
                // A zero term opens nothing.
                if (loanMonths == 0) {
                    return;
                }
                // Amount and rate must be non-empty. They are passed as typed, without parsing
                // here.
                if (!"".equals(loanAmountInput.getText().toString()) && !"".equals(interestRateInput.getText().toString())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Loan Amount", loanAmountInput.getText().toString());
                    bundle.putString("Interest Rate", interestRateInput.getText().toString());
                    bundle.putInt("Loan Period", loanMonths);
                    if (!"".equals(extraPaymentInput.getText().toString())) {
                        bundle.putString("Extra Monthly", extraPaymentInput.getText().toString());
                    }
                    bundle.putInt("Loan Period", loanMonths);
                    // Tax, insurance and PMI use the same "Basic" gating as the calculate handler.
                    // PMI is passed without the 80% loan-to-value test.
                    if (!"".equals(propertyTaxInput.getText().toString().trim()) && "Basic".equals(advancedButton.getText().toString())) {
                        bundle.putString("Property Tax", propertyTaxInput.getText().toString().trim());
                    }

                    if (!"".equals(insuranceInput.getText().toString().trim()) && "Basic".equals(advancedButton.getText().toString())) {
                        bundle.putString("Property Insurance", insuranceInput.getText().toString().trim());
                    }

                    if (!"".equals(pmiInput.getText().toString().trim()) && !"".equals(propertyPriceInput.getText().toString().trim()) && "Basic".equals(advancedButton.getText().toString())) {
                        bundle.putString("Property Price", propertyPriceInput.getText().toString().trim());
                        bundle.putString("PMI", pmiInput.getText().toString().trim());
                    }

                    Intent intent = new Intent(activityContext, AmortizationSchedule.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the back button.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    // Amortized monthly payment, rounded to two decimals
    public static double calculateMonthlyPayment(double borrowedAmount, double rate, int months) {
        // The annual percentage becomes a monthly fraction, so 6 gives 0.005. The payment is
        // P·r·(1+r)^n / ((1+r)^n − 1). Example: 100000, 6, 360 gives 1.005^360 ≈ 6.0226, so 500 ×
        // 6.0226 / 5.0226 ≈ 599.55.
        double monthlyInterest = (rate / 100.0D) / 12.0D;
        double baseInterest = monthlyInterest + 1.0D;
        double paymentNotRounded = borrowedAmount * monthlyInterest * Math.pow(baseInterest, months) / (Math.pow(baseInterest, months) - 1.0D);
        // At 0% the formula is 0/0, so the payment becomes an even split of the amount over the
        // months. Callers guard against months being 0.
        if (monthlyInterest == 0.0D) {
            paymentNotRounded = borrowedAmount / months;
        }
        // Multiplying by 100, rounding and dividing back keeps two decimals, so 599.5505 becomes
        // 599.55.
        return (double) Math.round(paymentNotRounded * 100.0D) / 100.0D;
    }
}
