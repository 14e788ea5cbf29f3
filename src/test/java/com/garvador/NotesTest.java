/*
 * Exercises the notes screens end to end. NoteList starts NoteAdd for adding and editing and
 * NoteSearch for searching, and each outcome is checked against stored notes read through
 * NoteList.loadNotes. The single test depends on its order, because the edit, search and delete
 * steps act on the notes added first.
 */
package com.garvador;

import static com.garvador.SharedTestData.db;
import static com.garvador.SharedTestData.idle;
import static com.garvador.SharedTestData.text;
import static com.garvador.SharedTestData.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Loads the notes that match an SQL where clause (null for all), sorted by note_order.
     * Multiplying by 1 makes SQLite compare the order as a number, so 10 sorts after 2.
     */
    private static List<Map<String, String>> notes(String where) {
        List<Map<String, String>> notes = new ArrayList<Map<String, String>>();
        ExpenseDatabase db = db();
        NoteList.loadNotes(db, where, "note_order*1 ASC", notes);
        db.close();
        return notes;
    }

    private static void save(Intent editor, String title, String content) {
        // Every call builds a fresh NoteAdd from the given intent, so the same intent can open the
        // editor more than once.
        NoteAdd add = Robolectric.buildActivity(NoteAdd.class, editor).setup().get();
        // A null title leaves the title field as the editor loaded it, so an edit can change only
        // the content.
        if (title != null) type(add, R.id.noteTitle, title);
        type(add, R.id.noteContent, content);
        add.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test public void addEditSearchAndDeleteNotes() {
        NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
        for (String[] note : new String[][] { { "Shopping", "milk, bread" }, { "Car", "oil change" } }) {
            // Menu item 1 is Add. Its intent carries where=add and is answered with RESULT_OK and
            // no data.
            shadowOf(list).clickMenuItem(1);
            Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals("add", add.getStringExtra("where"));
            save(add, note[0], note[1]);
            shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        }
        ListView listView = list.findViewById(R.id.listview);
        assertEquals(2, listView.getAdapter().getCount());
        // Notes take order numbers as they are added, so Car, the second note, holds "2".
        assertEquals("2", notes("note_title='Car'").get(0).get("order"));

        // Position 1 is Car, the second note in order. Clicking it starts the editor with
        // where=edit.
        listView.performItemClick(null, 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("edit", edit.getStringExtra("where"));
        // This editor only checks the loaded content. save then builds another editor from the
        // same intent to write the change.
        NoteAdd editor = Robolectric.buildActivity(NoteAdd.class, edit).setup().get();
        assertEquals("oil change", text(editor, R.id.noteContent));
        save(edit, null, "oil and tyres");
        assertEquals("oil and tyres", notes("note_title='Car'").get(0).get("content"));

        // Menu item 2 starts NoteSearch.
        shadowOf(list).clickMenuItem(2);
        NoteSearch search = Robolectric.buildActivity(NoteSearch.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        idle();
        MenuItem searchItem = shadowOf(search).getOptionsMenu().findItem(R.id.search);
        ((SearchView) searchItem.getActionView()).setQuery("TYRES", true);
        ListView found = search.findViewById(R.id.listview);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Note (1)", search.getTitle().toString());

        idle();
        // The long press opens a menu dialog whose entry 1 is Delete. Delete asks for confirmation
        // before it removes the note.
        found.getChildAt(0).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Delete", ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
        menu.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(1, notes(null).size());
        // The submitted query is kept as note_search_history in the MY_PORTFOLIO_TITLES
        // preferences.
        assertEquals("TYRES", RuntimeEnvironment.getApplication().getSharedPreferences("MY_PORTFOLIO_TITLES", 0)
                .getString("note_search_history", ""));
    }
}
