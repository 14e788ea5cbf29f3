/*
 * Covers two AccountLoader behaviours. The first is the multi-choice account picker, which
 * pre-ticks the names already in a TextView and writes the ticked names back in item order. The
 * second is the year list, which runs from the first stored transaction to the current year,
 * together with the sortByKey ordering of map rows. Dialogs are posted to the main looper, so the
 * looper is idled before each dialog is read or its result is checked.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import app.ui.ExpenseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountLoaderTest {

    @Test
    public void pickerTicksTheNamesShownAndWritesTheTickedOnesInItemOrder() {
        // A real started activity is needed as the dialog's host window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView target = new TextView(activity);
        // The current text decides which items start ticked, so "Bank" should tick index 1.
        target.setText("Bank");
        String[] items = {"Cash", "Bank", "Card"};
        AccountLoader.showAccountChoiceDialog(activity, items, target);
        // Runs the posted work so the dialog exists before getLatestDialog is called.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getListView().isItemChecked(1));
        // Ticks "Card" (position 2) next to the pre-ticked "Bank".
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Ticked names are joined with commas in the order of the items array, not the order they
        // were clicked.
        assertEquals("Bank,Card", target.getText().toString());

        // The neutral button writes every item, whatever is ticked.
        AccountLoader.showAccountChoiceDialog(activity, items, target);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cash,Bank,Card", target.getText().toString());
    }

    @Test
    public void yearsRunFromTheFirstTransactionToNowAndRowsSortByAmountOrName() {
        ExpenseDatabase db = SharedTestData.db();
        Calendar then = Calendar.getInstance();
        int year = then.get(Calendar.YEAR);
        // One transaction dated two years back makes the list span three years.
        then.add(Calendar.YEAR, -2);
        SharedTestData.expense("Cash", "1", "Food", "", "", "", then.getTimeInMillis());
        List<String> years = new ArrayList<String>();
        AccountLoader.loadAccounts(db, years);
        // Both ends are included: the first transaction's year, the year between, and the current
        // year.
        assertEquals("[" + (year - 2) + ", " + (year - 1) + ", " + year + "]", years.toString());

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String[] r : new String[][]{{"b", "5"}, {"A", "9"}, {"c", "12"}}) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("name", r[0]);
            row.put("expense", r[1]);
            rows.add(row);
        }
        // The name key is compared as text: true as the last argument puts "c" first, and false
        // puts "A" first.
        assertEquals("c", AccountLoader.sortByKey(rows, false, "name", true).get(0).get("name"));
        assertEquals("A", AccountLoader.sortByKey(rows, false, "name", false).get(0).get("name"));
        db.close();
    }
}
