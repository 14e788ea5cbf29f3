/*
 * Exercises the calculator screens reached from the tools list: loan with amortization, interest
 * with its table, and credit card payoff. Each calculator reads its inputs and shows formatted
 * results. From its action buttons it starts a repeating or new transaction prefilled with a
 * result, plus the account it was opened with. The last test shows that a calculator opened from
 * another screen returns its result and finishes instead of starting a new screen. The expected
 * figures follow the standard annuity and logarithmic payoff formulas, rounded to cents.
 */
package com.garvador;

import static com.garvador.SharedTestData.text;
import static com.garvador.SharedTestData.type;
import static com.garvador.ToolsTestData.click;
import static com.garvador.ToolsTestData.openFromTools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /**
     * Each of the seven rows, in list order, must start its own screen with fromWhere "tools" and
     * the drawer's account.
     */
    @Test public void toolsRowsOpenTheirScreensWithFromWhereAndAccount() {
        Intent drawer = new Intent().putExtra("tabId", 0).putExtra("account", "Cash");
        ExpenseTools tools = Robolectric.buildActivity(ExpenseTools.class, drawer).setup().get();
        ListView list = tools.findViewById(R.id.listview);
        String[] screens = { "LoanCalculator", "InterestCalculator", "CreditCardPayOffCalculator", "TaxVatGstCalculator",
                "CurrencyConverter", "FixedDeposit", "ExpenseRepeatingLoan" };
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            // Taking the next started intent removes it, so each pass of the loop sees only its
            // own row's intent.
            Intent started = shadowOf(tools).getNextStartedActivity();
            assertEquals("com.garvador." + screens[i], started.getComponent().getClassName());
            assertEquals("tools", started.getStringExtra("fromWhere"));
            assertEquals("Cash", started.getStringExtra("account"));
        }
    }

    @Test public void loanPaymentTotalsAndRepeatingPayment() {
        LoanCalculator loan = openFromTools(LoanCalculator.class);
        // The grouping comma is accepted in the typed amount.
        type(loan, R.id.loanAmount, "100,000");
        type(loan, R.id.interestRate, "6");
        type(loan, R.id.loanYear, "30");
        loan.findViewById(R.id.calc).performClick();
        // The monthly rate is 0.5% over 360 months: 100000 × 0.005 / (1 − 1.005^−360) = 599.55;
        // 599.55 × 360 = 215,838.00, of which 115,838.00 is interest.
        assertEquals("599.55", text(loan, R.id.monthlyPayment));
        assertEquals("215,838.00", text(loan, R.id.totalPayment));
        assertEquals("115,838.00", text(loan, R.id.totalInterest));
        Intent repeating = click(loan, R.id.okButton, ExpenseRepeatingTransaction.class);
        assertEquals("599.55", repeating.getStringExtra("monthlyPayment"));
        // The month count is the 30 years times 12.
        assertEquals("360", repeating.getStringExtra("month"));
        assertEquals("Cash", repeating.getStringExtra("account"));

        // an extra payment shortens the loan; the empty year counts as 0
        loan.findViewById(R.id.reset).performClick();
        // At 1% a month over 12 months: 1200 × 0.01 / (1 − 1.01^−12) = 106.62.
        type(loan, R.id.loanAmount, "1200");
        type(loan, R.id.interestRate, "12");
        type(loan, R.id.loanMonth, "12");
        type(loan, R.id.extraPerMonth, "100");
        loan.findViewById(R.id.calc).performClick();
        // The base payment stays 106.62. The extra 100 brings the loan to 7 months, 5 earlier than
        // 12, and saves 37.01 of interest.
        assertEquals("106.62", text(loan, R.id.monthlyPayment));
        assertEquals("37.01", text(loan, R.id.interestSaving));
        assertEquals("5", text(loan, R.id.earlierBy));
        repeating = click(loan, R.id.okButton, ExpenseRepeatingTransaction.class);
        // The repeating transaction takes the payment including the extra (106.62 + 100) and the
        // shortened term.
        assertEquals("206.62", repeating.getStringExtra("monthlyPayment"));
        assertEquals("7", repeating.getStringExtra("month"));

        // an empty amount is refused with the form's alert
        type(loan, R.id.loanAmount, "");
        loan.findViewById(R.id.calc).performClick();
        assertEquals("Please enter a valid number!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The month field still offers its "Months" hint after the refused calculation.
        assertEquals("Months", ((TextView) loan.findViewById(R.id.loanMonth)).getHint().toString());
    }

    @Test public void amortizationListsEachMonthUntilTheLoanIsPaid() {
        LoanCalculator loan = openFromTools(LoanCalculator.class);
        type(loan, R.id.loanAmount, "1200");
        type(loan, R.id.interestRate, "12");
        type(loan, R.id.loanMonth, "12");
        Intent intent = click(loan, R.id.amortization, AmortizationSchedule.class);
        // The schedule gets the loan's length in months under the "Loan Period" extra.
        assertEquals(12, intent.getIntExtra("Loan Period", 0));

        AmortizationSchedule schedule = Robolectric.buildActivity(AmortizationSchedule.class, intent).setup().get();
        ListView list = schedule.findViewById(R.id.listview);
        // One heading row comes before the twelve month rows.
        assertEquals(1 + 12, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(1);
        // Month one: interest is 1% of 1200 = 12.00, principal 106.62 − 12.00 = 94.62, and the
        // balance 1200 − 94.62 = 1,105.38.
        assertEquals("106.62 94.62 12.00 1,105.38",
                first.get("payment") + " " + first.get("principal") + " " + first.get("interest") + " " + first.get("balance"));
        // The twelfth month clears the balance exactly to 0.00.
        assertEquals("0.00", ((Map<?, ?>) list.getAdapter().getItem(12)).get("balance"));
    }

    @Test public void interestWithAndWithoutCompoundingAndAddAsIncome() {
        InterestCalculator calc = openFromTools(InterestCalculator.class);
        type(calc, R.id.principleInput, "1000");
        type(calc, R.id.monthlyDepositInput, "0");
        type(calc, R.id.periodInput, "12");
        type(calc, R.id.interestRateInput, "12");
        calc.findViewById(R.id.calc).performClick();
        // Monthly compounding: 1000 × 1.01^12 = 1,126.83, so the interest is 126.83.
        assertEquals("1,126.83", text(calc, R.id.totalResult));
        assertEquals("126.83", text(calc, R.id.interestAmountResult));
        // an empty rate is no number: the results stay as they were
        type(calc, R.id.interestRateInput, "");
        calc.findViewById(R.id.calc).performClick();
        assertEquals("1,126.83", text(calc, R.id.totalResult));
        type(calc, R.id.interestRateInput, "12");
        // The interest is offered as a new Income transaction in the calculator's account.
        Intent income = click(calc, R.id.addInterest, ExpenseNewTransaction.class);
        assertEquals("126.83", income.getStringExtra("amount"));
        assertEquals("Income", income.getStringExtra("category"));
        assertEquals("Cash", income.getStringExtra("account"));
        Intent table = click(calc, R.id.interestTable, InterestTable.class);
        assertEquals("Monthly", table.getStringExtra("Compounding"));
        assertEquals("1000", table.getStringExtra("Principal Amount"));
        ListView schedule = Robolectric.buildActivity(InterestTable.class, table).setup().get().findViewById(R.id.listview);
        // The rounded schedule is used here instead of the closed form.
        assertEquals(13, schedule.getCount()); // twelve months and the total
        // each month's interest is rounded to the cent, so the schedule ends a cent above the closed form
        assertEquals("1,010.00 1,126.84", ((Map<?, ?>) schedule.getItemAtPosition(0)).get("balance") + " "
                + ((Map<?, ?>) schedule.getItemAtPosition(11)).get("balance"));

        ((Spinner) calc.findViewById(R.id.paymentSpinner)).setSelection(6);
        type(calc, R.id.monthlyDepositInput, "100");
        calc.findViewById(R.id.calc).performClick();
        assertEquals("2,320.00", text(calc, R.id.totalResult));
        assertEquals("120.00", text(calc, R.id.interestAmountResult));
        // The amount handed to the transaction form has no grouping separator, unlike the shown
        // total.
        assertEquals("2320.00", click(calc, R.id.addValue, ExpenseNewTransaction.class).getStringExtra("amount"));
    }

    @Test public void creditCardPayoffMonthsOrPaymentAndPayBalance() {
        CreditCardPayOffCalculator calc = openFromTools(CreditCardPayOffCalculator.class);
        calc.findViewById(R.id.calc).performClick();
        // With every field empty, the calculation leaves the result blank.
        assertEquals("", text(calc, R.id.result));

        type(calc, R.id.balanceInput, "1000");
        type(calc, R.id.interestInput, "12");
        type(calc, R.id.paymentInput, "50");
        calc.findViewById(R.id.calc).performClick();
        // The balance is 1000 at 1% a month, paying 50: −ln(1 − 0.01 × 1000 / 50) / ln(1.01) =
        // 0.2231 / 0.00995 ≈ 22.43 months.
        assertEquals("It takes 22.43 months to pay off the balance.", text(calc, R.id.result));
        Intent repeating = click(calc, R.id.payBalance, ExpenseRepeatingTransaction.class);
        assertEquals("50", repeating.getStringExtra("monthlyPayment"));
        // The fractional 22.43 months is rounded up to 23 whole payments.
        assertEquals("23", repeating.getStringExtra("month"));

        type(calc, R.id.paymentInput, "");
        type(calc, R.id.balanceInput, "1200");
        type(calc, R.id.interestInput, "0");
        // With the payment empty and a desired month count given, the payment is solved for
        // instead: 1200 at 0% over 12 months is 100.00.
        type(calc, R.id.desiredMonthInput, "12");
        calc.findViewById(R.id.calc).performClick();
        assertEquals("Pay 100.00 a month to pay off the balance.", text(calc, R.id.result));
        assertEquals("100.00", click(calc, R.id.payBalance, ExpenseRepeatingTransaction.class).getStringExtra("monthlyPayment"));

        // a payment of just the interest never ends (infinite months), one below it neither (NaN): the error text
        String error = calc.getString(R.string.payoff_result_error);
        type(calc, R.id.desiredMonthInput, "");
        type(calc, R.id.balanceInput, "1000");
        type(calc, R.id.interestInput, "12");
        type(calc, R.id.paymentInput, "10");
        calc.findViewById(R.id.calc).performClick();
        // The same error text is expected for both cases.
        assertEquals(error, text(calc, R.id.result));
        type(calc, R.id.paymentInput, "5");
        calc.findViewById(R.id.calc).performClick();
        assertEquals(error, text(calc, R.id.result));
    }

    /**
     * Any fromWhere other than "tools" makes OK return the result to the caller.
     */
    @Test public void calculatorsNotOpenedFromToolsReturnTheirResult() {
        Intent intent = new Intent().putExtra("fromWhere", "ExpenseNewTransaction").putExtra("account", "Cash");
        LoanCalculator loan = Robolectric.buildActivity(LoanCalculator.class, intent).setup().get();
        type(loan, R.id.loanAmount, "1200");
        type(loan, R.id.interestRate, "0");
        type(loan, R.id.loanMonth, "12");
        loan.findViewById(R.id.calc).performClick();
        loan.findViewById(R.id.okButton).performClick();
        assertNull(shadowOf(loan).getNextStartedActivity());
        // 1200 at 0% over 12 months is 100.00 a month.
        assertEquals("100.00", shadowOf(loan).getResultIntent().getStringExtra("monthlyPayment"));
        assertEquals(true, loan.isFinishing());
    }
}
