/*
 * Lists the text messages from one sender, shades the ones that already have a matching expense
 * transaction, and opens the transaction editor prefilled from a tapped message. loadMessages
 * builds the whole screen: it reads the sender from the launching intent, loads that sender's
 * settings and messages, and attaches an adapter that queries the database once for each row. When
 * the editor returns with request code 0 and RESULT_OK, the list is rebuilt and then scrolled to
 * the "position" extra. The select-all menu item asks for confirmation, saves every message from
 * the sender, and then rebuilds the list.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSList extends AppCompatActivity {
    /**
     * Sender key taken from the "sender_no" extra. It keeps any "_" suffix when used for settings,
     * the title and the transaction tag, but the suffix is cut off before messages are looked up.
     */
    String senderNo;
    ListView listView;
    /**
     * Rows returned by SMSMain.getMessages. Each map is read by "date", a numeric string passed to
     * Long.parseLong, and by "body".
     */
    List<Map<String, String>> messageRows;
    /**
     * Settings for the sender, read by "account", "category", "paymentMethod", "status",
     * "referenceNumber" and "body". The "body" value is handed to SMSMain.parseMessage along with
     * each message.
     */
    Map<String, String> accountDetails = new HashMap<String, String>();
    private ExpenseDatabase dbHelper;
    SharedPreferences prefs;
    Context context = this;

    /**
     * The selection is posted so that it runs after the list has laid out, because rows may not
     * exist yet right after setAdapter. getChildAt counts visible children, not adapter positions,
     * so v can be null or a different row once the list has scrolled.
     */
    private void scrollToPosition(final ListView listView, final int position) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
                View v = listView.getChildAt(position);
                if (v != null) {
                    v.requestFocus();
                }
            }
        });
    }

    /**
     * Rebuilds everything, including the content view, the prefs, a new database helper and the
     * adapter. It runs from onCreate, after a successful edit and after a save-all, so each reload
     * replaces listView and dbHelper.
     */
    private void loadMessages() {
        setContentView(R.layout.listview);
        prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        dbHelper = new ExpenseDatabase(this);
        senderNo = getIntent().getStringExtra("sender_no");
        this.setTitle(getResources().getString(R.string.sms_sender) + ": " + senderNo);
        accountDetails = SMSMain.getSenderSettings(context, dbHelper, senderNo);
        // The sender number may carry a "_" suffix that is not part of the address
        String search = senderNo;
        // The test uses > 0, so a "_" at index 0 is left in place. For example, "BANK_2" becomes
        // "BANK".
        if (search.indexOf("_") > 0) {
            search = search.substring(0, search.indexOf("_"));
        }
        long limit = -1L;
        messageRows = SMSMain.getMessages(this, search, limit);
        MessageAdapter adapter = new MessageAdapter(this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messageRows.size();
        }

        /**
         * Returns the position itself, not the row map. Code that needs the data reads messageRows
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView. It also runs one transaction
         * query per bound row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.sms_message_row, null);
            final Map<String, String> messageRow = messageRows.get(position);
            final String date = messageRow.get("date");
            // This body has its apostrophes removed and is trimmed before it is compared with
            // descriptions. The row still shows the unchanged body.
            String body = messageRow.get("body").replaceAll("'", "").trim();
            final ArrayList array = new ArrayList();
            final long dateValue = Long.parseLong(date);
            final String searchTag = "SMS_ID_" + dateValue;
            // AND binds tighter than OR, so the clause reads as (account matches and (expensed
            // equals the date or description equals the body)) or the tag contains
            // "SMS_ID_<date>". The tag test therefore matches in any account. If no account is
            // set, String.valueOf yields the text "null".
            final String whereClause = "account=" + DatabaseUtils.sqlEscapeString(String.valueOf(accountDetails.get("account"))) + " and " +
                    "(expensed=" + dateValue + " or description=" + DatabaseUtils.sqlEscapeString(body) + ") or expense_tag like " +
                    DatabaseUtils.sqlEscapeString("%" + searchTag + "%");
            // Fills array with the matching transactions. Its size decides both the shading and
            // whether a tap edits or creates.
            ExpenseAccountActivities.loadTransactions(dbHelper, whereClause, array, false, null);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            TextView text2 = (TextView) view.findViewById(R.id.text2);
            text1.setText(messageRow.get("body"));
            text2.setText(DateUtils.formatDate(Long.parseLong(date), ExpenseManager.dateFormat + " HH:mm:ss"));
            LinearLayout relativeLayout = (LinearLayout) view.findViewById(R.id.topLayout);
            relativeLayout.setId(position);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // array is never null at this point. When it is empty, the editor opens for a
                    // new transaction; otherwise it edits the first match by its rowId.
                    boolean isNewTransaction = (array == null || array.size() == 0);
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(context, ExpenseNewTransaction.class);
                    if (!isNewTransaction) {
                        Map<String, String> transactionData = (Map<String, String>) array.get(0);
                        bundle.putString("fromWhere", "EditActivity");
                        bundle.putLong("rowId", Long.parseLong(transactionData.get("rowId")));
                    }
                    // For a date of 12345 this gives "SMS,<sender>,SMS_ID_12345". A transaction
                    // saved with this tag is found again by the LIKE clause in the row query.
                    String tag = "SMS," + senderNo;
                    if (messageRow.get("date") != null && !"".equals(messageRow.get("date"))) {
                        tag += ",SMS_ID_" + messageRow.get("date");
                    }
                    bundle.putString("tag", tag);
                    bundle.putString("account", accountDetails.get("account"));
                    bundle.putString("category", accountDetails.get("category"));
                    bundle.putString("paymentMethod", accountDetails.get("paymentMethod"));
                    bundle.putString("status", accountDetails.get("status"));
                    bundle.putString("referenceNumber", accountDetails.get("referenceNumber"));
                    bundle.putString("description", messageRow.get("body"));
                    bundle.putInt("position", position);
                    // The editor starts only when both the sender's "body" setting and the message
                    // body are non-empty. Otherwise the tap does nothing.
                    if (!"".equals(StringUtils.nullToEmpty(accountDetails.get("body"))) && !"".equals(StringUtils.nullToEmpty(messageRow.get("body")))) {
                        Map<String, String> data = SMSMain.parseMessage(accountDetails.get("body"), messageRow.get("body"), context);
                        bundle.putString("amount", data.get("amount"));
                        bundle.putString("payee", data.get("payee"));
                        bundle.putBoolean("isSMS", true);
                        bundle.putLong("dateLong", Long.parseLong(date));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    }
                }
            });
            // Rows with a match get a semi-transparent background: gray for theme 1 or any theme
            // above 3, light yellow for the others. Rows without a match keep the layout's
            // default.
            boolean isNotExpensed = (array.size() == 0);
            int themeColor = prefs.getInt("THEME_COLOR", 0);
            if (!isNotExpensed) {
                if ((themeColor == 1) || (themeColor > 3)) {
                    view.setBackgroundColor(0xbb808080);
                } else {
                    view.setBackgroundColor(0xbbfcf6cf);
                }
            }
            return view;
        }
    }

    /**
     * Request code 0 matches startActivityForResult in the row click, and -1 is RESULT_OK. The
     * scroll runs even on cancel, and it uses position 0 when the result carries no extras.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int position = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) position = bundle.getInt("position");
        }
        if (requestCode == 0 && -1 == resultCode) {
            loadMessages();
        }
        scrollToPosition(listView, position);
    }

    /**
     * The theme is applied before loadMessages calls setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);
        loadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_all_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button behaves the same as back.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.selectAll:
                // Cancel only closes the dialog.
                DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Cuts off the "_" suffix in the same way as loadMessages, saves all of that
                // sender's messages, shows the count returned, and rebuilds the list so the
                // shading reflects the saved messages.
                DialogInterface.OnClickListener r = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String search = senderNo;
                        if (search.indexOf("_") > 0) {
                            search = search.substring(0, search.indexOf("_"));
                        }
                        int numberOfMessagesSaved = SMSMain.saveAllMessages(context, dbHelper, search, true);
                        Toast.makeText(context, numberOfMessagesSaved + " messages are saved successfully.", Toast.LENGTH_LONG).show();
                        loadMessages();
                    }
                };
                StringBuilder content = new StringBuilder(getResources().getString(R.string.sms_message));
                StringUtils.createAlertDialog(context, null, content.toString(), android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.sms_save_message), getResources().getString(R.string.ok), r, getResources().getString(R.string.cancel), c).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
