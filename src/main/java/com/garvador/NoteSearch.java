/*
 * Lets the user search their notes, with past searches kept as a comma-joined string in shared
 * preferences. onCreate first fills the list with saved queries, newest first. A history tap, a
 * typed query or a suggestion tap sets whereClause and queryText, then calls loadNotes. loadNotes
 * runs the query into the notes field, swaps in NoteListAdapter, registers the list for the
 * context menu, and appends new queries to the history. The context menu, the adapter and the item
 * listener all read rows from notes by position, so they rely on loadNotes having run.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteSearch extends AppCompatActivity {
    /**
     * Kept as a field so the anonymous listeners and dialog callbacks can build intents and toasts
     * without qualifying the outer instance.
     */
    private Context context = this;
    private ExpenseDatabase dbHelper;
    private ListView listView;

    /**
     * Filter passed to NoteList.loadNotes; written by the history, submit and suggestion handlers
     * just before each loadNotes call.
     */
    private String whereClause = "";
    /**
     * The raw text of the current search; loadNotes adds it to the saved history if it is
     * non-empty and new.
     */
    private String queryText = "";
    String searchQuery;

    private SearchView searchView;
    private ArrayList<String> searchHistory = new ArrayList();
    /**
     * Rebuilt on every loadNotes call and shared with the adapter, so positions in the list view
     * index straight into it.
     */
    private ArrayList<Map<String, String>> notes;
    /**
     * Count of rows from the last load; shown in the title and passed to NoteAdd as "count".
     */
    private int noteCount = 0;

    /**
     * In getView, a value of 1 or above 3 switches odd rows from the light blue tint to a dark
     * grey.
     */
    int rowStyle = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);

        setContentView(R.layout.listview_ad);
        setTitle(R.string.search);

        // Database helper
        dbHelper = new ExpenseDatabase(this);
        listView = (ListView) findViewById(R.id.listview);

        // Show search history
        try {
            // The history uses the same preference file and key that loadNotes writes and the
            // clear-history menu item removes.
            SharedPreferences sharedPref = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            String history = sharedPref.getString("note_search_history", "");
            final String [] items = history.split(",");
            // Arrays.asList is backed by the items array, so this reverse also reorders items. The
            // oldest-first saved order becomes newest-first, which the rows and the click handler
            // both use.
            List itemList = Arrays.asList(items);
            Collections.reverse(itemList);

            List<HashMap<String, String>> aList = new ArrayList<>();
            // Splitting an empty string gives one empty element, so the history check stops a
            // single blank row from showing when nothing is saved.
            for (int i = 0; i < items.length && !"".equals(history); i++){
                HashMap<String, String> hm = new HashMap<>();
                hm.put("text", StringUtils.nullToEmpty(items[i]));
                aList.add(hm);
            }

            String [] from = { "text"};
            int [] to = { R.id.text1 };
            SimpleAdapter arrayAdapter = new SimpleAdapter(this, aList, R.layout.search_history_item, from, to);
            listView.setAdapter(arrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    // If a header view is present, list positions are shifted by one against
                    // items, so the index is corrected before lookup.
                    if (NoteSearch.this.listView.getHeaderViewsCount() > 0) {
                        pos = pos - 1;
                    }
                    // This listener is replaced by loadNotes, so it only handles taps while the
                    // history list is showing.
                    queryText = items[pos];
                    whereClause = buildSearchWhere(queryText);
                    loadNotes();
                    // Collapsing the search view after loading keeps the action bar from covering
                    // the new results.
                    searchView.onActionViewCollapsed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menu ids 1 to 5 here must match the ids checked in onContextItemSelected.
        if (v.getId() == R.id.listview) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // notes is set here because registerForContextMenu is only called from loadNotes,
            // after notes is filled.
            Map<String, String> row = notes.get(info.position);
            String description = row.get("description");
            String transactionId = row.get("transactionId");

            menu.setHeaderTitle(description);
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.edit);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete);
            // Only notes linked to a transaction get the view-transactions entry.
            if (transactionId != null && !"".equalsIgnoreCase(transactionId))
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.view_transactions);
            menu.add(Menu.NONE, 4, Menu.NONE, "Email");
            menu.add(Menu.NONE, 5, Menu.NONE, "SMS");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Map row = notes.get(info.position);

        // Edit
        if (item.getItemId() == 1) {
            Intent intent = new Intent(context, NoteAdd.class);
            Bundle b = new Bundle();
            b.putInt("count", noteCount);
            b.putString("rowId", (String) row.get("rowId"));
            b.putString("where", "edit");
            intent.putExtras(b);
            startActivityForResult(intent, 0);

            // The edit, delete and view-transaction branches return false directly. The email and
            // SMS branches fall through to the superclass call at the end.
            return false;
            // Delete
        } else if (item.getItemId() == 2) {
            confirmDelete((String) row.get("rowId"), (String) row.get("title"));
            return false;
        } else if (item.getItemId() == 3) {
            Bundle b = new Bundle();
            Intent intent = new Intent(context, ExpenseNewTransaction.class);

            ArrayList<Map<String, Object>> list = new ArrayList<>();
            // Fetches the single linked transaction by its _id. If nothing comes back, the menu
            // action quietly does nothing.
            String whereClause = "_id=" +  row.get("transactionId");
            ExpenseAccountActivities.loadTransactions(dbHelper, whereClause, list, false, null);
            if (list.size() == 0) {
                return false;
            }
            Map m = (Map)  list.get(0);
            String paymentMethod = (String) m.get("paymentMethod");
            // A payment method containing "/mi" or "/km" marks a mileage entry, so the mileage
            // editor opens instead of the general transaction editor.
            if (paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) {
                intent = new Intent(context, ExpenseMileageNewEdit.class);
            }

            // The transaction id is stored as text in the note row and parsed to a long for the
            // editor.
            b.putLong("rowId", Long.valueOf((String) row.get("transactionId")));
            b.putString("date", (String) m.get("date"));
            b.putString("category", (String) m.get("category"));
            b.putString("account", (String) m.get("account"));
            b.putString("amount", (String) m.get("amount"));
            b.putString("description", (String) m.get("description"));
            b.putString("paymentMethod", (String) m.get("paymentMethod"));
            b.putString("referenceNumber", (String) m.get("referenceNumber"));
            b.putString("property", (String) m.get("property"));
            b.putString("status", (String) m.get("status"));
            b.putString("property2", (String) m.get("property2"));
            b.putString("fromWhere", "EditActivity");

            intent.putExtras(b);
            startActivity(intent);

            return false;
        } else if (item.getItemId() == 4) {
            StringBuffer content = new StringBuffer();
            // Html.fromHtml turns the bold date markup into styled text. Joining it with a string
            // keeps only the plain characters, so the mail body is plain text.
            content.append(Html.fromHtml("<b>" + row.get("date") + "</b> " + row.get("content")) + "\n");

            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.setType("plain/text");
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + ": " + row.get("title"));
            mail.putExtra(Intent.EXTRA_TEXT, content.toString());
            startActivity(Intent.createChooser(mail, "Send mail..."));
        } if (item.getItemId() == 5) {
            StringBuffer content = new StringBuffer();
            content.append(getResources().getString(R.string.app_name) + ": " + row.get("title") + "\n");
            content.append(Html.fromHtml("<b>" + row.get("date") + "</b> " + row.get("content")) + "\n");

            // When a default SMS app exists, the share intent is pinned to that package. Otherwise
            // the system lets the user pick a target.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content.toString());

            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }

            startActivity(sendIntent);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation, then deletes the expense_note row with the given id and reloads the
     * search results on success.
     */
    private void confirmDelete(final String rowId, String title) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_confirmation)
                .setMessage(
                        getResources().getText(R.string.delete_msg)
                                .toString()
                                + title
                                + "?")

                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                int deleteRowId = -1;
                                try {
                                    // An empty, null or non-numeric rowId leaves deleteRowId at
                                    // -1, and the dialog closes without deleting.
                                    if (rowId != null && !"".equals(rowId))
                                        deleteRowId = Integer.valueOf(rowId).intValue();
                                } catch (Exception e) {
                                }
                                if (deleteRowId == -1) {
                                    return;
                                }

                                // The helper may have been closed elsewhere, so it is reopened
                                // before the delete.
                                if (!dbHelper.isOpen()) {
                                    dbHelper.open();
                                }
                                // Delete
                                boolean isSuccessful = dbHelper.delete(
                                        "expense_note", deleteRowId);
                                if (isSuccessful) {
                                    Toast.makeText(context, R.string.delete_success_msg,
                                            Toast.LENGTH_LONG).show();
                                    // Flags shared data as changed so other screens can refresh
                                    // after a note is removed.
                                    ExpenseUtils.setDataChanged(context, isSuccessful);

                                    // Reload list
                                    loadNotes();
                                } else {
                                    StringUtils
                                            .createAlertDialog(
                                                    NoteSearch.this.context,
                                                    null,
                                                    getResources().getString(R.string.alert),
                                                    android.R.drawable.ic_dialog_alert,
                                                    getResources()
                                                            .getString(
                                                                    R.string.alert_delete_fail_msg),
                                                    getResources()
                                                            .getString(
                                                                    R.string.ok),
                                                    null, null, null).show();
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * Runs whereClause against the notes table, shows the rows, and records queryText in the
     * search history.
     */
    private void loadNotes() {
        notes = new ArrayList<Map<String, String>>();

        // Multiplying note_order by 1 makes SQLite compare it as a number, so "10" sorts after "9"
        // rather than before "2".
        noteCount = NoteList.loadNotes(this.dbHelper, whereClause, "note_order*1" + " ASC", notes);
        setTitle(getResources().getString(R.string.note) + " (" + noteCount + ")");

        ListView listView = (ListView) findViewById(R.id.listview);
        // A new adapter is built on each load because notes is replaced with a fresh list above.
        NoteListAdapter adapter = new NoteListAdapter();
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(
                android.R.drawable.divider_horizontal_bright));
        listView.setDividerHeight(1);

        // Replaces the history click listener set in onCreate. From now on, a tap opens the note
        // in NoteAdd for editing, with request code 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
                Map o = (Map) parent.getItemAtPosition(pos);

                Intent intent = new Intent(context, NoteAdd.class);
                Bundle b = new Bundle();
                b.putInt("count", noteCount);
                b.putString("rowId", (String) o.get("rowId"));
                b.putString("where", "edit");
                intent.putExtras(b);
                startActivityForResult(intent, 0);
            }
        });

        registerForContextMenu(listView);

        SharedPreferences sharedPref = getSharedPreferences(
                "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        String searchHistoryStr = sharedPref.getString(
                "note_search_history", "");
        ArrayList<String> searchHistoryList = StringUtils.split(searchHistoryStr);
        // Queries already in the history, or empty ones, are not saved again.
        if (!searchHistoryList.contains(queryText) && !"".equals(queryText)) {
            if ("".equals(searchHistoryStr)) {
                searchHistoryStr = queryText;
            } else {
                // If the parsed list holds more than 20 entries, the oldest is dropped and the
                // string rebuilt before appending. For example, 21 saved entries become 20, then
                // 21 again with the new query, so the history stays at 21 or fewer.
                if (searchHistoryList.size() > 20) {
                    searchHistoryList.remove(0);
                    searchHistoryStr = StringUtils.join(searchHistoryList, ",");
                }
                searchHistoryStr = searchHistoryStr + "," + queryText;
            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("note_search_history", searchHistoryStr);
            editor.commit();
        }
    }

    /**
     * Adapter over the shared notes list. Each row shows the title on top and the date and content
     * below.
     */
    class NoteListAdapter extends ArrayAdapter<Map<String, String>> {

        NoteListAdapter() {
            super(NoteSearch.this, R.layout.touch_list_note_row, notes);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.touch_list_note_row, parent, false);
            }

            RelativeLayout topLayout = (RelativeLayout) convertView
                    .findViewById(R.id.topLayout);

            // True only for odd positions, since integer division drops the remainder. For
            // example, 3 / 2 * 2 = 2, which differs from 3, so rows 1, 3, 5 get a tint.
            if (position / 2 * 2 != position) {
                topLayout.setBackgroundColor(0x1848ADFF);
                if (rowStyle == 1 || rowStyle > 3) {
                    topLayout.setBackgroundColor(0x99393939);
                }
            }

            // Hide icon
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // The row layout's icon is always hidden in search results.
            icon.setVisibility(View.GONE);

            Map<String, String> map = notes.get(position);

            TextView topText = (TextView) convertView.findViewById(R.id.text1);
            TextView bottomText = (TextView) convertView
                    .findViewById(R.id.text2);
            topText.setText(map.get("title"));
            bottomText.setText(map.get("date") + "\n" + map.get("content"));

            return convertView;
        }
    }

    /**
     * Builds a case-insensitive substring filter over note title and content. Input is lowercased
     * and trimmed, and each single quote is doubled for an SQL string literal. For example, "
     * Bob's " gives LOWER(note_title) LIKE '%bob''s%' or LOWER(note_content) LIKE '%bob''s%'.
     */
    public static String buildSearchWhere(String query) {
        query = query.toLowerCase().trim();

        if (query.contains("'")) {
            query = query.replaceAll("'", "''");
        }

        if (query.indexOf(".") != -1) {
            query.substring(0, query.indexOf("."));
        }

        String whereClause = "LOWER(note_title) LIKE '%" + query + "%'";
        whereClause += " or LOWER(note_content) LIKE '%" + query + "%'";
        return whereClause;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads only when NoteAdd (request code 0) finishes with RESULT_OK, so edits show up in
        // the current results.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        loadNotes();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        // The shared search menu also carries update and search-report items, which this screen
        // hides.
        MenuItem item = menu.findItem(R.id.update);
        MenuItem searchReportItem = menu.findItem(R.id.searchReport);
        item.setVisible(false);
        searchReportItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.search);

        // If the menu item has no SearchView, returning false keeps the options menu from being
        // shown.
        searchView = (SearchView) searchItem.getActionView();
        if (searchView == null) {
            return false;
        }

        searchView.setQueryHint(getResources().getString(R.string.enter_keyword));
        // Opening the search field expanded lets the user start typing at once.
        searchView.setIconified(false);
        final ArrayList<String> searchSuggestions = new ArrayList<String>();
        final Map<String, String> searchSuggestionsColumns = new HashMap<String, String>();

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                // Each suggestion string is a title, optionally followed by "@@@" and more text.
                // The full string is the key into searchSuggestionsColumns for the column to
                // match.
                searchQuery = searchSuggestions.get(i);
                String suggestion = searchSuggestions.get(i);
                String[] parts = suggestion.split("@@@");
                String suggestionTitle = parts[0];
                if (suggestionTitle.contains("'")) {
                    suggestionTitle = suggestionTitle.replaceAll("'", "''");
                }
                String suggestionColumn = searchSuggestionsColumns.get(suggestion);
                // Suggestions match a whole column value exactly, unlike the LIKE substring search
                // built for typed queries.
                whereClause = suggestionColumn  + "='" + suggestionTitle + "'";
                // Only the title part is stored, so the history gets the readable text rather than
                // the whole suggestion string.
                queryText = parts[0];
                searchView.onActionViewCollapsed();
                loadNotes();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true marks typing as handled, so searches run only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchQuery = searchView.getQuery().toString();
                // Empty submissions are ignored, leaving the current results and history
                // untouched.
                if (searchQuery != null && !"".equals(searchQuery)) {
                    searchView.clearFocus();
                    whereClause = buildSearchWhere(s.toLowerCase());
                    queryText = s;
                    searchView.onActionViewCollapsed();
                    loadNotes();
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK to the caller with the "account" extra this screen was started
        // with, then finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("account", getIntent().getStringExtra("account"));
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }

        // False is returned for every key, including back after finish has been called.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.clearSearchHistory) {
            SharedPreferences sharedPref = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Removing the key makes the next history read fall back to an empty string, so
            // onCreate shows no history rows.
            editor.remove("note_search_history");
            editor.commit();
            Toast.makeText(context, R.string.clear_search_history, Toast.LENGTH_SHORT).show();

            ExpenseUtils.onSearchHistoryCleared(this.context);
        }

        if (itemId == android.R.id.home) {
            // The home button sends a back key-down, so it goes through onKeyDown and returns the
            // same result to the caller.
            KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            dispatchKeyEvent(kd);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
