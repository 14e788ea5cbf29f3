/*
 * Tests the tax calculator opened from Tools. Key presses build an expression, the quick keys
 * plus4 and minus4 apply a percent, and each finished calculation becomes a list row with its
 * expression, tax and net or result. The tests also cover the settings screen changing a key's
 * percent and the decimals, the saved history screen, and the static evaluate method.
 */
package com.garvador;

import static com.garvador.SharedTestData.idle;
import static com.garvador.SharedTestData.text;
import static com.garvador.SharedTestData.type;
import static com.garvador.ToolsTestData.openFromTools;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaxVatGstTest {

    /**
     * Clicks the views by id in order, as a user tapping keys would.
     */
    private static void press(Activity calc, int... keys) {
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
    }

    private static Map<?, ?> row(Activity calc, int position) {
        return (Map<?, ?>) ((ListView) calc.findViewById(R.id.listview)).getAdapter().getItem(position);
    }

    @Test public void addsEighteenPercentToHundredKeepsAndListsTheHistory() {
        TaxVatGstCalculator calc = openFromTools(TaxVatGstCalculator.class);
        // a percent with no number is not calculated
        press(calc, R.id.digit1, R.id.digit0, R.id.digit0, R.id.plus, R.id.percent);
        // "100+" followed by % has no number for the percent, so no row is added.
        assertEquals(0, ((ListView) calc.findViewById(R.id.listview)).getAdapter().getCount());
        press(calc, R.id.clearAll);
        // plus4 adds 18%: 100 + 18 gives 118.00, with tax 18.00 and net 100.00.
        press(calc, R.id.digit1, R.id.digit0, R.id.digit0, R.id.plus4, R.id.equal);
        assertEquals("118.00", text(calc, R.id.input));
        Map<?, ?> row = row(calc, 0);
        assertEquals("100+18%", row.get("expression"));
        assertEquals("18.00", row.get("tax"));
        assertEquals("100.00", row.get("net"));

        ListView list = calc.findViewById(R.id.listview);
        // text3 in a row starts a new transaction for the row's total in the Cash account.
        list.getAdapter().getView(0, null, list).findViewById(R.id.text3).performClick();
        Intent add = shadowOf(calc).getNextStartedActivity();
        assertEquals(ExpenseNewTransaction.class.getName(), add.getComponent().getClassName());
        assertEquals("118.00", add.getStringExtra("amount"));
        assertEquals("Cash", add.getStringExtra("account"));

        // Confirming the grand total saves the calculation to the history.
        press(calc, R.id.grandTotal);
        AlertDialog total = ShadowAlertDialog.getLatestAlertDialog();
        total.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        TaxVatGstHistory history = Robolectric.buildActivity(TaxVatGstHistory.class).setup().get();
        ListView saved = history.findViewById(R.id.listview);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("100+18% = 118.00", ((Map<?, ?>) saved.getAdapter().getItem(0)).get("text1"));

        // delete all empties the list at once
        shadowOf(history).clickMenuItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, saved.getAdapter().getCount());
    }

    @Test public void settingsChangeTheQuickKeysAndTheDecimals() {
        TaxVatGstCalculator calc = openFromTools(TaxVatGstCalculator.class);
        // Menu item 0 opens the settings for a result.
        shadowOf(calc).clickMenuItem(0);
        Intent open = shadowOf(calc).getNextStartedActivityForResult().intent;
        assertEquals(TaxVatGstSettings.class.getName(), open.getComponent().getClassName());

        TaxVatGstSettings settings = Robolectric.buildActivity(TaxVatGstSettings.class, open).setup().get();
        // plus4 now adds 20% instead of 18%.
        type(settings, R.id.plus4, "20");
        ((android.widget.Spinner) settings.findViewById(R.id.spinner)).setSelection(0);
        // Back sets RESULT_OK; onPause is then called by hand, since this activity is not paused
        // through a controller.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        settings.onPause();

        shadowOf(calc).receiveResult(open, Activity.RESULT_OK, new Intent());
        // 50 + 20% gives 60, shown with no decimals after the spinner's first entry was chosen.
        assertEquals("+20%", text(calc, R.id.plus4));
        press(calc, R.id.digit5, R.id.digit0, R.id.plus4, R.id.equal);
        assertEquals("60", text(calc, R.id.input));
    }

    @Test public void minusPercentBacksOutTheTaxOrTakesADiscount() {
        TaxVatGstCalculator calc = openFromTools(TaxVatGstCalculator.class);
        EditText input = calc.findViewById(R.id.input);
        // "100+1080" evaluates to 1180, and the cursor sits at the end for the key that follows.
        input.setText("100+1080");
        input.setSelection(input.length());
        press(calc, R.id.minus4, R.id.equal);
        Map<?, ?> gst = row(calc, 0);
        // The default minus mode takes the tax back out: 1180 / 1.18 gives 1000, with tax 180.
        assertEquals("1,000.00", gst.get("result"));
        assertEquals("180.00", gst.get("tax"));

        // PERCENT mode makes minus4 a discount: 50 - 18% gives 41, with tax 9.
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit()
                .putString("MINUS_PERCENT_MODE", "PERCENT").commit();
        press(calc, R.id.clearAll, R.id.digit5, R.id.digit0, R.id.minus4, R.id.equal);
        assertEquals("41.00", text(calc, R.id.input));
        assertEquals("9.00", row(calc, 0).get("tax"));
    }

    @Test public void evaluatorKeepsPrecedenceParenthesesAndRefusesBadInput() {
        // evaluate formats its result to this static's decimals, so it is set first.
        TaxVatGstCalculator.decimalPlaces = 2;
        // Multiplication goes before addition: 3*(4-1) is 9, plus 2 gives 11.
        assertEquals("11.00", TaxVatGstCalculator.evaluate("2+3*(4-1)"));
        assertEquals("-1.50", TaxVatGstCalculator.evaluate("-3/2"));
        assertEquals("20.00", TaxVatGstCalculator.evaluate("200*10%"));
        // An operator with no operand and an unclosed parenthesis both give "".
        assertEquals("", TaxVatGstCalculator.evaluate("2+*3"));
        assertEquals("", TaxVatGstCalculator.evaluate("(2+3"));
    }
}
