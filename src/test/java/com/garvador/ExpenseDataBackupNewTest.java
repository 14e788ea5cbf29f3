/*
 * Checks the backup screen: database export and import through a document tree, clearing all data,
 * local backup and restore, and CSV export and import. A minimal documents provider, Docs, maps
 * document ids to paths under one folder. Robolectric's resolver is given stream suppliers so
 * reads and writes to a document URI go to a real file. Each flow clicks a button, answers the
 * started picker with a result and then checks the rows and the restart intent.
 */
package com.garvador;

import static com.garvador.SharedTestData.execSQL;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import app.ui.StringUtils;

import com.garvador.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class ExpenseDataBackupNewTest {
    /**
     * The query helper joins rows with ";", so the expected strings list descriptions in insert
     * order.
     */
    private static final String DESCRIPTIONS = "select description from expense_report order by _id";

    /** A documents provider over a folder (document ids are paths under it), as the resolver reaches one. */
    public static class Docs extends ContentProvider {
        /**
         * Static so the test can set the folder before Robolectric creates the provider. Every
         * lookup resolves against it.
         */
        static File root;

        /**
         * The document id is used as a relative path, so the id "Documents/x" is the file
         * root/Documents/x.
         */
        private File file(Uri uri) {
            return new File(root, DocumentsContract.getDocumentId(uri));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS });
            String id = DocumentsContract.getDocumentId(uri);
            // A ".../children" URI lists the folder's entries. Any other URI yields one row for
            // the document itself, marked by the empty child.
            String[] ids = uri.getPath().endsWith("/children") ? file(uri).list() : new String[] { "" };
            for (String child : ids) {
                // A child's id is the parent id plus "/" and the entry name. With no child, the id
                // stays unchanged.
                File file = new File(root, id + (child.isEmpty() ? "" : "/" + child));
                cursor.addRow(new Object[] { id + (child.isEmpty() ? "" : "/" + child), file.getName(),
                        file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", Document.FLAG_SUPPORTS_WRITE });
            }
            return cursor;
        }
        /**
         * Handles the provider calls that DocumentsContract's delete and create helpers send.
         * Other methods return an empty bundle.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                file(uri).delete();
            } else if (method.equals("android:createDocument")) {
                // A new document's id is the parent id, a slash and the requested display name.
                String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                // Only folders are made on disk. A file appears when its output stream supplier is
                // first written.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)))
                    new File(root, id).mkdir();
                // Returns the new document under the same tree so later calls resolve against this
                // provider.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
            }
            return out;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * Lets a lambda that opens a file stream throw IOException.
     */
    interface Opener<T> { T open() throws IOException; }

    /**
     * The resolver's suppliers cannot throw checked exceptions, so an IOException is rethrown
     * unchecked.
     */
    private static <T> T stream(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private ExpenseDataBackupNew open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseDataBackupNew.class);
        // Opens the screen for the "Cash" account, which the restart intent must carry back.
        intent.putExtra("tabId", 0).putExtra("account", "Cash");
        return Robolectric.buildActivity(ExpenseDataBackupNew.class, intent).setup().get();
    }

    @Test
    public void exportsAndImportsTheDatabaseThroughADocumentTree() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        // The tree root "Documents" must exist before the picker result points at it.
        Docs.root = new File(app.getFilesDir(), "docs");
        new File(Docs.root, "Documents").mkdirs();
        Robolectric.setupContentProvider(Docs.class, "test.documents");
        // Registers a primary, mounted volume at the same folder, alongside the provider
        // registered above.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Docs.root, "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).setIsEmulated(true).build());
        // the document's content is the file of the same path under the folder
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "Documents");
        // The export is expected in an ExpenseManager folder inside the tree, named with today's
        // date.
        String exported = "Documents/ExpenseManager/ExpenseManager-" + StringUtils.formatNow("yyyy-MM-dd") + ".db";
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, exported);
        File file = new File(Docs.root, exported);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Both suppliers open the same file, so an import through this URI reads back what the
        // export wrote.
        resolver.registerOutputStreamSupplier(document, () -> stream(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(document, () -> stream(() -> new FileInputStream(file)));
        ExpenseDataBackupNew screen = open();
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.exportDatabase).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returns the tree as the picker's result. The export runs on this result, and the file
        // must then be non-empty.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(file.length() > 0);

        // Empties the table so the restored row can only come from the imported file.
        execSQL("delete from expense_report");
        screen.findViewById(R.id.importDatabase).performClick();
        pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Import is picked with ACTION_GET_CONTENT and is given the exported document itself, not
        // the tree.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("soup", query(DESCRIPTIONS));
        // After an import, the screen starts ExpenseManager again with the same account.
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(ExpenseManager.class.getName(), restart.getComponent().getClassName());
        assertEquals("Cash", restart.getStringExtra("account"));
    }

    @Test
    public void clearAllDataEmptiesTheTablesAndRestarts() {
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        ExpenseDataBackupNew screen = open();
        screen.findViewById(R.id.clearData).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing runs after the confirm click, so the main looper is drained before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // No rows give an empty string from query.
        assertEquals("", query(DESCRIPTIONS));
        assertEquals(ExpenseManager.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBackupRestoresTheDataItSaved() {
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        ExpenseDataBackupNew screen = open();
        screen.findViewById(R.id.backup).performClick();
        execSQL("delete from expense_report");

        screen.findViewById(R.id.restore).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The restore list names each backup by its date, so today's backup is the first item.
        assertEquals(StringUtils.formatNow("yyyy-MM-dd") + ".db", shadowOf(dialog).getItems()[0].toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Restore finishes on the main looper before the row and restart can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("soup", query(DESCRIPTIONS));
        assertEquals(ExpenseManager.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCsvExportHoldsTheTransactionsAndImportsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        expense("Cash", "3.20", "Food", "Lunch", "", "bread", System.currentTimeMillis());
        File csv = new File(app.getFilesDir(), "expensemanager.csv");
        // Only an output stream supplier is registered for this URI, so the CSV export's write
        // lands in the file.
        Uri document = Uri.parse("content://test.documents/document/expensemanager.csv");
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(document, () -> stream(() -> new FileOutputStream(csv)));
        ExpenseDataBackupNew screen = open();
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.export_all).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        String text = new String(Files.readAllBytes(csv.toPath()));
        // Each transaction becomes one comma-separated line holding these fields in this order.
        assertTrue(text, text.contains("Cash,12.50,Food,Lunch,Cash,soup") && text.contains("Cash,3.20,Food,Lunch,Cash,bread"));

        execSQL("delete from expense_report");
        screen.findViewById(R.id.import_all).performClick();
        pick = shadow.getNextStartedActivity();
        // The CSV is imported from a plain file URI, not the content URI it was written to.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        assertEquals("soup;bread", query(DESCRIPTIONS));
    }
}
