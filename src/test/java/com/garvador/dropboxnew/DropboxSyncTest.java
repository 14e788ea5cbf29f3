/*
 * Robolectric tests of the Dropbox screens against a local DropboxReplacementServer that keeps its
 * files under a temporary folder. Each test builds DropboxMainActivity, presses an upload or
 * download button, and lets posted work run through idle. It then checks the server's files or the
 * app's tables. Downloads go through DropboxDownloadList, which the main screen starts with the
 * remote folder and the file names. AsyncTask bodies run inline when started, so only their
 * results posted to the main looper wait for idle. The auto-sync test instead broadcasts to
 * ExpenseSyncReceiver and waits on its pending result.
 */
package com.garvador.dropboxnew;

import static com.garvador.SharedTestData.execSQL;
import static com.garvador.SharedTestData.expense;
import static com.garvador.SharedTestData.idle;
import static com.garvador.SharedTestData.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseSyncReceiver;
import com.garvador.ExpenseUtils;
import com.garvador.SharedTestData;
import com.garvador.dropbox.DropboxDownloadList;
import com.garvador.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.dropbox.DropboxReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxReplacementServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port; getPort then reports that port for the
        // dropbox.host property.
        server = new DropboxReplacementServer(folder.getRoot(), 0);
        System.setProperty("dropbox.host", "127.0.0.1:" + server.getPort());
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit().putString("access-token", "token").commit();
        // the tasks' network calls run as they are started; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        // Undoes the inline executor and clears the host property, so neither carries over into
        // later tests.
        ShadowPausedAsyncTask.reset();
        System.clearProperty("dropbox.host");
        server.stop();
    }

    private File remote(String path) {
        return new File(folder.getRoot(), path);
    }

    private DropboxMainActivity click(int button) {
        DropboxMainActivity screen = Robolectric.buildActivity(DropboxMainActivity.class).setup().get();
        screen.findViewById(button).performClick();
        // Runs what the button's task posted to the main looper; the task body itself already ran
        // inline when it was started.
        idle();
        return screen;
    }

    @Test
    public void uploadsTheDatabaseListsTheFolderAndDownloadsItIntoTheApp() throws Exception {
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        click(R.id.upload_button);
        assertTrue(remote("ExpenseManagerPro/Database/personal_finance.db").isFile());
        // Emptying the table first means the description read at the end can only come from the
        // downloaded copy.
        execSQL("delete from expense_report");

        Intent list = shadowOf(click(R.id.download_button)).getNextStartedActivity();
        assertEquals(DropboxDownloadList.class.getName(), list.getComponent().getClassName());
        assertEquals("/ExpenseManagerPro/Database/", list.getStringExtra("dropboxPath"));
        ArrayList<String> files = list.getStringArrayListExtra("files");
        // The folder should hold the database and a copy named by today's date, in that order. So
        // row 0 below is personal_finance.db.
        assertEquals(Arrays.asList("personal_finance.db", StringUtils.formatNow("yyyy-MM-dd") + ".db"), files);

        DropboxDownloadList download = Robolectric.buildActivity(DropboxDownloadList.class, list).setup().get();
        ListView view = download.findViewById(R.id.listview);
        // A null view is enough for the list's item click; position 0 picks the first listed file.
        view.performItemClick(null, 0, 0);
        idle();
        // The list screen finishes once the download is done.
        assertTrue(download.isFinishing());
        assertEquals("soup", query("select description from expense_report"));
    }

    @Test
    public void uploadsCsvsReceiptsAndCategoriesAndDownloadsTheCategories() throws Exception {
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        SharedTestData.setting("MY_ACCOUNT_NAMES", "Cash");
        Robolectric.setupContentProvider(SharedTestData.Media.class, MediaStore.AUTHORITY);
        String today = StringUtils.formatNow("yyyy-MM-dd");

        click(R.id.upload_csv_button);
        for (String account : new String[] { "Cash", "All" }) {
            // One CSV is expected per account in MY_ACCOUNT_NAMES plus an All file, each named
            // date_account.csv, such as 2024-03-05_Cash.csv. The CSV text serves as the assertion
            // message.
            String csv = new String(Files.readAllBytes(remote("ExpenseManagerPro/CSV/" + today + "_" + account + ".csv").toPath()));
            assertTrue(csv, csv.contains("Cash,12.50,Food,Lunch,Cash,soup"));
        }
        click(R.id.upload_receipt_button);
        assertTrue(remote("ExpenseManagerPro/Receipt/r1.jpg").length() > 0);

        ExpenseDatabase db = new ExpenseDatabase(app);
        db.insert("expense_category", db.createCategoryValues("Food", "Lunch"));
        db.insert("expense_category", db.createCategoryValues("Food", "Dinner"));
        db.insert("expense_category", db.createCategoryValues("Car", "Fuel"));
        db.close();
        click(R.id.upload_category_button);
        // Categories are expected one per line as category/subcategories, with the subcategories
        // comma-separated in insertion order. The file goes under ExpenseManager, not
        // ExpenseManagerPro.
        assertEquals("Food/Lunch,Dinner\nCar/Fuel", new String(Files.readAllBytes(remote("ExpenseManager/Category/category.txt").toPath())));

        // Clearing the table means every row checked at the end came from the download.
        execSQL("delete from expense_category");
        Intent list = shadowOf(click(R.id.download_category_button)).getNextStartedActivity();
        DropboxDownloadList download = Robolectric.buildActivity(DropboxDownloadList.class, list).setup().get();
        ((ListView) download.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        idle();
        assertTrue(download.isFinishing());
        assertEquals(app.getString(R.string.dropbox_download_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Food,Lunch;Food,Dinner;Car,Fuel", query("select category, subcategory from expense_category order by _id"));
    }

    @Test
    public void autoSyncUploadsAfterAChange() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("AUTO_SYNC", true).commit();
        expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        // Both AUTO_SYNC and the changed-data mark are set before the broadcast.
        ExpenseUtils.setDataChanged(app, true);

        Intent alarm = new Intent(app, ExpenseSyncReceiver.class);
        app.sendBroadcast(alarm);
        idle();
        // the manifest's receiver syncs on a thread of its own and finishes its pending result when done
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
            if (registered.broadcastReceiver instanceof ExpenseSyncReceiver)
                shadowOf(shadowOf(registered.broadcastReceiver).getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS);
        // The default is true, so a flag left unset fails the check; only a written false passes.
        assertFalse(prefs.getBoolean("SYNC_FLAG", true));
        assertTrue(remote("ExpenseManagerPro/Database/personal_finance.db").isFile());
    }

    /** Puts the lines in the remote category file and downloads it through the list screen. */
    private void downloadCategories(String lines) throws Exception {
        // Files.write creates no parent folders, so the folder is made first.
        remote("ExpenseManager/Category").mkdirs();
        Files.write(remote("ExpenseManager/Category/category.txt").toPath(), lines.getBytes());
        Intent list = shadowOf(click(R.id.download_category_button)).getNextStartedActivity();
        DropboxDownloadList download = Robolectric.buildActivity(DropboxDownloadList.class, list).setup().get();
        ((ListView) download.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void downloadsACategoryWithoutItems() throws Exception {
        // A line ending in a slash stores its category with an empty subcategory.
        downloadCategories("Food/Lunch\nTravel/");
        assertEquals("Food,Lunch;Travel,", query("select category, subcategory from expense_category order by _id"));
    }

    @Test
    public void categoryFileWithALineWithoutASlashLeavesTheCategories() throws Exception {
        execSQL("delete from expense_category");
        ExpenseDatabase db = new ExpenseDatabase(app);
        db.insert("expense_category", db.createCategoryValues("Food", "Lunch"));
        db.close();
        // The second line has no slash, so the whole download is rejected. Even the valid Car/Fuel
        // line is not added, and the single Food/Lunch row stays.
        downloadCategories("Car/Fuel\nGifts");
        assertEquals("Food,Lunch", query("select category, subcategory from expense_category order by _id"));
    }
}
