/*
 * Tests turning inbox SMS into transactions. Before each test, a provider registered for the "sms"
 * authority is filled with three messages, two from BANK and one from MOM. openBankFromSenders
 * sets BANK's account, category and template through SMSMain's long-press dialog, then opens
 * SMSList for BANK. A row counts as recorded when its background is a ColorDrawable.
 */
package com.garvador;

import static com.garvador.SharedTestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Epoch milliseconds of the first message. The later messages are FIRST + 1 and FIRST + 2, and
     * the value comes back in the SMS_ID_ tag.
     */
    private static final long FIRST = 1700000000000L;

    @Before public void inbox() {
        // READ_SMS is granted so the screens may query the provider.
        Robolectric.setupContentProvider(ToolsTestData.SmsProvider.class, "sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        String[][] messages = { { "BANK", "Spent 1,250.50 at Grocer on card 1234", "" + FIRST },
                { "MOM", "Call me", "" + (FIRST + 1) }, { "BANK", "Spent 20 at Cafe on card 1234", "" + (FIRST + 2) } };
        for (String[] message : messages) {
            ContentValues values = new ContentValues();
            values.put("address", message[0]);
            values.put("body", message[1]);
            values.put("date", Long.parseLong(message[2]));
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
    }

    private static SMSList openBankFromSenders() {
        SMSMain main = Robolectric.buildActivity(SMSMain.class).setup().get();
        ListView senders = main.findViewById(R.id.listview);
        // The three messages are grouped by address into two senders, BANK and MOM.
        assertEquals(2, senders.getAdapter().getCount());
        // A long-press on position 0, BANK, opens its setup dialog.
        senders.getOnItemLongClickListener().onItemLongClick(senders, null, 0, 0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.smsAccount)).setText("Cash");
        ((EditText) form.findViewById(R.id.smsCategory)).setText("Food");
        ((EditText) form.findViewById(R.id.smsTemplate)).setText("Spent {amount} at {payee} on *");
        // With this template, "Spent 1,250.50 at Grocer on card 1234" gives the amount and payee
        // the test asserts below.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        senders.performItemClick(null, 0, 0);
        // The list is started for a result, and the intent names the sender in sender_no.
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("BANK", list.getStringExtra("sender_no"));
        return Robolectric.buildActivity(SMSList.class, list).setup().get();
    }

    private static View row(SMSList list, int position) {
        ListView listView = list.findViewById(R.id.listview);
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Only rows 0 and 1 are checked, which are the two BANK messages.
     */
    private static int recordedRows(SMSList list) {
        int recorded = 0;
        for (int i = 0; i < 2; i++) {
            recorded += row(list, i).getBackground() instanceof ColorDrawable ? 1 : 0;
        }
        return recorded;
    }

    @Test public void messageBecomesATransactionAndIsMarkedRecorded() {
        SMSList list = openBankFromSenders();
        assertEquals(0, recordedRows(list));
        // Position 1 holds the Grocer message sent at FIRST; the Cafe message, sent later, sits at
        // position 0.
        row(list, 1).performClick();
        Intent form = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ExpenseNewTransaction.class.getName(), form.getComponent().getClassName());
        // The thousands separator is dropped, so "1,250.50" becomes "1250.50".
        assertEquals("1250.50", form.getStringExtra("amount"));
        assertEquals("Grocer", form.getStringExtra("payee"));
        assertEquals("Cash", form.getStringExtra("account"));
        assertEquals("Food", form.getStringExtra("category"));
        assertEquals("SMS,BANK,SMS_ID_" + FIRST, form.getStringExtra("tag"));
        // No fromWhere starts a new transaction. Once the message is recorded, the same click
        // passes "EditActivity".
        assertNull(form.getStringExtra("fromWhere"));

        // the transaction form saves the transaction with the tag and returns
        ExpenseDatabase db = new ExpenseDatabase(list).open();
        // Saves the transaction with the message's tag, which is what marks the message as
        // recorded.
        db.insert("expense_report", db.createExpenseValues("Cash", "1250.50", "Food", "", "", form.getStringExtra("description"),
                "", "Grocer", "", "", form.getStringExtra("tag"), "", "", "", "", FIRST, FIRST));
        db.close();
        // The position extra names the row that changes its background.
        shadowOf(list).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("position", 1));
        assertEquals(1, recordedRows(list));
        assertEquals(ColorDrawable.class, row(list, 1).getBackground().getClass());

        row(list, 1).performClick();
        assertEquals("EditActivity", shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("fromWhere"));
    }

    @Test public void saveAllRecordsTheMessagesNotYetRecorded() {
        SMSList list = openBankFromSenders();
        // selectAll, once confirmed, saves every BANK message not yet recorded.
        shadowOf(list).clickMenuItem(R.id.selectAll);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, recordedRows(list));

        ExpenseDatabase db = new ExpenseDatabase(list).open();
        // Ordering by expensed puts the Grocer message, dated FIRST, first.
        Cursor cursor = db.rawQuery("select amount, property, expense_tag from expense_report order by expensed", null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1250.50 Grocer SMS,BANK,SMS_ID_" + FIRST, cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
        // A second save-all finds nothing left to record and returns 0.
        assertEquals(0, SMSMain.saveAllMessages(list, db, "BANK", true));
        db.close();
    }
}
