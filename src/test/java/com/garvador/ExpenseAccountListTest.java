/*
 * Covers the account list screen: adding and renaming accounts through the new-account form,
 * reordering by drag, hiding by swipe, unhiding from the hidden list, and picking an account when
 * started with no extras. Every change must reach the MY_ACCOUNT_NAMES setting,
 * ExpenseManager.accountNames and the list's result. openList builds the tab list from
 * ExpenseManager.accountNames, so tests set that field first. saveForm finishes a form the list
 * started and hands the form's result back to the list by hand.
 */
package com.garvador;

import static com.garvador.SharedTestData.count;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.row;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;


import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExpenseAccountListTest {

    @After
    public void restore() {
        // ExpenseManager's static account names are reset after each test.
        SharedTestData.restoreManager();
    }

    /** Opened as MainActivity's options item `account` opens it. */
    private static ExpenseAccountList openList(String account) {
        // Built from the static field, not the setting, so the two must already agree.
        ArrayList<String> tabs = new ArrayList<String>(Arrays.asList(ExpenseManager.accountNames.split(",")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseAccountList.class)
                .putExtra("tabId", 0).putExtra("account", account).putStringArrayListExtra("accountList", tabs);
        return Robolectric.buildActivity(ExpenseAccountList.class, intent).setup().get();
    }

    /** Opens the form the list started, types the name and saves; hands the form's result back to the list. */
    private static ExpenseNewAccount saveForm(ExpenseAccountList list, String name) {
        // The form the list started for result must be the new-account screen.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ExpenseNewAccount.class.getName(), started.intent.getComponent().getClassName());
        ExpenseNewAccount form = Robolectric.buildActivity(ExpenseNewAccount.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.accountName)).setText(name);
        form.findViewById(R.id.save).performClick();
        // Passes the form's result code and intent back to the list, so the list reacts to the
        // save.
        shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }

    @Test
    public void addsASecondAccount() {
        ExpenseAccountList list = openList("Personal Expense");
        // Menu item 0 starts the form in new-account mode.
        shadowOf(list).clickMenuItem(0);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("isNew", false));
        ExpenseNewAccount form = Robolectric.buildActivity(ExpenseNewAccount.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.accountName)).setText("Work");
        ((Spinner) form.findViewById(R.id.currencySpinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.accountDescription)).setText("Office costs");
        ((Spinner) form.findViewById(R.id.mileageSpinner)).setSelection(2);
        form.findViewById(R.id.save).performClick();
        shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        assertEquals("Personal Expense,Work", setting("MY_ACCOUNT_NAMES"));
        // Currency position 1 is stored as "1", and mileage position 2 as "km".
        assertEquals("1", setting("Work_CURRENCY"));
        assertEquals("km", setting("Work_AUTO_ACCOUNT"));
        assertEquals("Office costs", setting("Work_DESCRIPTION"));
        assertEquals("Personal Expense,Work", ExpenseManager.accountNames);
        // The list reloads to show both accounts.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.accountList)).getAdapter().getItemCount());
        // the home page rebuilds its tabs and moves to the new account
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Work", shadowOf(list).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void renamesAnAccountWithItsTransactionsThenReordersTheAccounts() {
        // Work has a currency, belongs to group Pair, and holds one transaction, all of which the
        // rename must carry over.
        setting("MY_ACCOUNT_NAMES", "Home,Work,Car");
        setting("Work_CURRENCY", "2");
        setting("ACCOUNT_GROUP_NAME", "Pair");
        setting("ACCOUNT_GROUP_NAME_Pair", "Home,Work");
        expense("Work", "12.50", "Food", "", "", "", System.currentTimeMillis());
        ExpenseManager.accountNames = "Home,Work,Car";
        ExpenseAccountList list = openList("Home");
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.accountList);

        // row gives the view holder at a position; tapping Work opens the form in edit mode for
        // that account.
        row(rows, 1).itemView.performClick();
        // peek leaves the intent queued for saveForm to take.
        Intent edit = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals("Work", edit.getStringExtra("account"));
        assertFalse(edit.getBooleanExtra("isNew", true));
        ExpenseNewAccount form = saveForm(list, "Office");

        assertEquals("Home,Office,Car", setting("MY_ACCOUNT_NAMES"));
        // The rename moves transactions, the currency key and group membership to Office, and
        // drops the old Work key.
        assertEquals(1, count("select _id from expense_report where account='Office'"));
        assertEquals("2", setting("Office_CURRENCY"));
        assertNull(setting("Work_CURRENCY"));
        assertEquals("Home,Office", setting("ACCOUNT_GROUP_NAME_Pair"));
        assertEquals("Office", shadowOf(form).getResultIntent().getStringExtra("account"));

        // drag Office above Home and let go
        list.touchCallback.onMove(rows, row(rows, 1), row(rows, 0));
        list.touchCallback.clearView(rows, row(rows, 0));
        assertEquals("Office,Home,Car", setting("MY_ACCOUNT_NAMES"));
        assertEquals("Office,Home,Car", ExpenseManager.accountNames);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void hidesAnAccountAndShowsItAgain() {
        setting("MY_ACCOUNT_NAMES", "Home,Work");
        ExpenseManager.accountNames = "Home,Work";
        ExpenseAccountList list = openList("Home");
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.accountList);

        // A START swipe moves Work from the shown names to HIDDEN_ACCOUNT_NAMES. Afterwards the
        // one row left gets no swipe directions: bits 8–15 of its movement flags are zero.
        list.touchCallback.onSwiped(row(rows, 1), ItemTouchHelper.START);
        assertEquals("Home", setting("MY_ACCOUNT_NAMES"));
        assertEquals("Work", setting("HIDDEN_ACCOUNT_NAMES"));
        assertEquals("Home", ExpenseManager.accountNames);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // the last account cannot be swiped away
        assertEquals(0, list.touchCallback.getMovementFlags(rows, row(rows, 0)) >> 8 & 0xFF);

        // HomeFragment's "more" popup opens the hidden accounts with tabId and account
        Intent intent = new Intent(list, ExpenseAccountHiddenList.class).putExtra("tabId", 0).putExtra("account", "Home");
        // Opened with the same extras the home page's popup uses.
        ExpenseAccountHiddenList hidden = Robolectric.buildActivity(ExpenseAccountHiddenList.class, intent).setup().get();
        ListView names = (ListView) hidden.findViewById(R.id.accountList);
        assertEquals("Work", names.getAdapter().getItem(0));
        // Tapping a hidden name shows it again. HIDDEN_ACCOUNT_NAMES becomes an empty string
        // rather than being removed.
        names.performItemClick(null, 0, 0);

        assertEquals("Home,Work", setting("MY_ACCOUNT_NAMES"));
        assertEquals("", setting("HIDDEN_ACCOUNT_NAMES"));
        assertEquals("Home,Work", ExpenseManager.accountNames);
        assertEquals(Activity.RESULT_OK, shadowOf(hidden).getResultCode());
        assertEquals("Work", shadowOf(hidden).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void picksAnAccountForAFixedDeposit() {
        setting("MY_ACCOUNT_NAMES", "Home,Savings");
        // FixedDepositAddEdit starts it with no extras (request codes 6 and 7)
        ExpenseAccountList picker = Robolectric.buildActivity(ExpenseAccountList.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpenseAccountList.class)).setup().get();
        ((ListView) picker.findViewById(R.id.accountList)).performItemClick(null, 1, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Savings", shadowOf(picker).getResultIntent().getStringExtra("account"));
        assertNull(setting("HIDDEN_ACCOUNT_NAMES"));
    }

    @Test
    public void refusesEmptyCommaAndTakenNames() {
        setting("MY_ACCOUNT_NAMES", "Home");
        setting("HIDDEN_ACCOUNT_NAMES", "Old");
        ExpenseAccountList list = openList("Home");
        // A blank name, a name with a comma, a shown name and a hidden name are all refused, and
        // the form stays open for each.
        for (String name : new String[] { " ", "A,B", "Home", "Old" }) {
            shadowOf(list).clickMenuItem(0);
            ExpenseNewAccount form = saveForm(list, name);
            assertFalse(name, form.isFinishing());
        }
        assertEquals("Home", setting("MY_ACCOUNT_NAMES"));
        // No save went through, so the list's result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void draggingTheDefaultAccountKeepsItTheDefault() {
        setting("MY_ACCOUNT_NAMES", "A,B,C");
        // The default account index starts out pointing at A.
        setting("Default_Account_Index", "0");
        ExpenseManager.accountNames = "A,B,C";
        ExpenseAccountList list = openList("A");
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.accountList);

        // drag A below C and let go
        RecyclerView.ViewHolder a = row(rows, 0);
        // The drag starts through onSelectedChanged, then two moves carry A from position 0 to 2.
        list.touchCallback.onSelectedChanged(a, ItemTouchHelper.ACTION_STATE_DRAG);
        list.touchCallback.onMove(rows, a, row(rows, 1));
        list.touchCallback.onMove(rows, a, row(rows, 2));
        list.touchCallback.clearView(rows, a);
        assertEquals("B,C,A", setting("MY_ACCOUNT_NAMES"));
        // The default index follows A to its new position, 2.
        assertEquals("2", setting("Default_Account_Index"));
    }
}
