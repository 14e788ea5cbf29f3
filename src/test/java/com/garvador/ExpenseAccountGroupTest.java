/*
 * Covers account groups end to end. The edit list, opened for result from the group screen, saves
 * a group's member accounts and currency into ACCOUNT_GROUP_NAME settings. That result is handed
 * back to the group screen, whose first page shows the totals converted to the group's currency.
 * fillGroupForm drives the newest dialog and drains the main looper, so saved settings can be read
 * straight after it returns. Renaming and deleting a group must move or remove its keyed settings.
 */
package com.garvador;

import static com.garvador.SharedTestData.count;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountGroupTest {

    @After
    public void restore() {
        // The tests change ExpenseManager's static state, which is reset here after each one.
        SharedTestData.restoreManager();
    }

    /** The group form of the edit list: name and checked accounts (by position), then OK. */
    private static void fillGroupForm(ExpenseAccountGroupEditList list, String name, int... accounts) {
        // The newest dialog is the group form, opened by a menu item or a row tap just before this
        // call.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        list.nameField.setText(name);
        // Every check is cleared first, so only the positions passed in end up checked, whatever
        // the form was prefilled with.
        for (int i = 0; i < list.accountList.getCount(); i++)
            list.accountList.setItemChecked(i, false);
        for (int position : accounts)
            list.accountList.setItemChecked(position, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by OK runs here, so callers can assert on settings right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupOfTwoAccountsShowsTheirTotalsAndDrillsDown() {
        setting("MY_ACCOUNT_NAMES", "Home,Work,Car");
        // Work gets currency index 1 and a value of 2, which the comment further down reads as 50
        // EUR being 100 in the base currency.
        setting("Work_CURRENCY", "1");
        setting("Work", "2");
        long now = System.currentTimeMillis() - 1000;
        expense("Home", "1000", "Income", "", "", "", now);
        expense("Home", "100", "Food", "", "", "", now);
        expense("Work", "50", "Travel", "", "", "", now);
        expense("Car", "999", "Fuel", "", "", "", now);
        ExpenseDatabase db = SharedTestData.db();
        // Reloads ExpenseManager from the database, so the currency settings above are in force
        // before the screens open.
        ExpenseManager.loadSettings(RuntimeEnvironment.getApplication(), db);
        db.close();

        // HomeFragment's "more" popup opens the groups with tabId and account; its edit item opens the list
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseAccountGroup.class)
                .putExtra("tabId", 0).putExtra("account", "Home");
        ExpenseAccountGroup groups = Robolectric.buildActivity(ExpenseAccountGroup.class, intent).setup().get();
        // Menu item 0 starts the edit list for result; that result is passed back by hand further
        // down.
        shadowOf(groups).clickMenuItem(0);
        ShadowActivity.IntentForResult started = shadowOf(groups).getNextStartedActivityForResult();
        ExpenseAccountGroupEditList edit = Robolectric.buildActivity(ExpenseAccountGroupEditList.class, started.intent).setup().get();
        shadowOf(edit).clickMenuItem(0);
        // Spinner position 1 is saved as "EUR".
        edit.currencySpinner.setSelection(1);
        fillGroupForm(edit, "Pair", 0, 1);
        assertEquals("Pair", setting("ACCOUNT_GROUP_NAME"));
        assertEquals("Home,Work", setting("ACCOUNT_GROUP_NAME_Pair"));
        assertEquals("EUR", setting("ACCOUNT_GROUP_NAME_CURRENCY_Pair"));
        // Hands the edit list's result back to the group screen, which lets it reload and show the
        // new group.
        shadowOf(groups).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // in euros: Work's 50 EUR is 100 in the base currency, which is 2 to the euro
        View page = groups.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertEquals("Pair (EUR)", groups.getTitle().toString());
        assertEquals("Home,Work", ((TextView) page.findViewById(R.id.expenseAccount)).getText().toString());
        // Income is 1000 / 2 = 500. Expenses are 100 / 2 + 50 = 100, so the balance is 500 − 100 =
        // 400. Car is not in the group.
        assertEquals("500.00", ((TextView) page.findViewById(R.id.income)).getText().toString());
        assertEquals("400.00", ((TextView) page.findViewById(R.id.balance)).getText().toString());

        page.findViewById(R.id.balanceLayout).performClick();
        Intent drill = shadowOf(groups).getNextStartedActivity();
        assertEquals(ExpenseCategoryExpandableActivities.class.getName(), drill.getComponent().getClassName());
        assertEquals("Home,Work", drill.getStringExtra("account"));
        assertEquals("Pair (EUR)", drill.getStringExtra("title"));
        // The drill-down's where clause covers Home's two rows and Work's one, and leaves Car's
        // out.
        assertEquals(3, count("select _id from expense_report where " + drill.getStringExtra("whereClause")));
    }

    @Test
    public void renamingOrDeletingAGroupDropsItsOldSettings() {
        setting("MY_ACCOUNT_NAMES", "Home,Work");
        // Two groups exist beforehand, with a currency stored only for Pair.
        setting("ACCOUNT_GROUP_NAME", "Pair,Solo");
        setting("ACCOUNT_GROUP_NAME_Pair", "Home,Work");
        setting("ACCOUNT_GROUP_NAME_CURRENCY_Pair", "EUR");
        setting("ACCOUNT_GROUP_NAME_Solo", "Home");
        ExpenseAccountGroupEditList edit = Robolectric.buildActivity(ExpenseAccountGroupEditList.class).setup().get();

        ((ListView) edit.findViewById(R.id.accountList)).performItemClick(null, 0, 0);
        // Spinner items read "x:CODE", so the part after the colon is the currency code.
        assertEquals("EUR", edit.currencySpinner.getSelectedItem().toString().split(":")[1]);
        fillGroupForm(edit, "Both", 0, 1);
        // The rename keeps the group's place in the list and moves its member and currency keys to
        // the new name, dropping the old ones.
        assertEquals("Both,Solo", setting("ACCOUNT_GROUP_NAME"));
        assertEquals("Home,Work", setting("ACCOUNT_GROUP_NAME_Both"));
        assertEquals("EUR", setting("ACCOUNT_GROUP_NAME_CURRENCY_Both"));
        assertNull(setting("ACCOUNT_GROUP_NAME_Pair"));
        assertNull(setting("ACCOUNT_GROUP_NAME_CURRENCY_Pair"));

        // a name already used, or "All", is refused
        shadowOf(edit).clickMenuItem(0);
        fillGroupForm(edit, "All", 0);
        // "All" is refused, so the group list stays as it was.
        assertEquals("Both,Solo", setting("ACCOUNT_GROUP_NAME"));

        ((ListView) edit.findViewById(R.id.accountList)).performItemClick(null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is Solo, and its dialog's neutral button deleted it. The group name and its
        // member key are both gone.
        assertEquals("Both", setting("ACCOUNT_GROUP_NAME"));
        assertNull(setting("ACCOUNT_GROUP_NAME_Solo"));
    }
}
