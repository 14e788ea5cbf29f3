/*
 * Tests MediaStoreHelper's weekly database backup and its picture and file inserts against a
 * Robolectric MediaStore provider backed by the shared Media class, reading the rows it records in
 * Media.inserted. Output streams are registered for row id 7 of the files and images collections,
 * so bytes written for that row land in an in-memory buffer the assertions can read. The second
 * test forces Build.VERSION.SDK_INT down to Android 9 and restores it afterwards.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import com.garvador.SharedTestData;
import com.garvador.SharedTestData.Media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreHelperTest {

    /**
     * Formats a date relative to now as yyyy-MM-dd in the default time zone; for example,
     * daysAgo(0) is today's date, and daysAgo(7) is the date a week earlier.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        // Locale.US keeps the digits ASCII, so the strings match whatever the helper stores
        // regardless of the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    @Test
    public void copiesTheDatabaseOnlyWhenTheLastBackupIsAWeekOld() throws Exception {
        // Saves the current zone so the finally block can put it back for other tests.
        TimeZone zone = TimeZone.getDefault();
        // whole days are counted, so a daylight-saving hour must not move the week boundary
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            check();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void check() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Adds one expense first, so the database file compared byte for byte at the end has
        // content.
        SharedTestData.expense("Cash", "9.99", "Food", "Lunch", "", "", 1L);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Captures whatever the backup writes to files row 7, for comparison with the database
        // file.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7), copy);
        SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        // Six days ago is still inside the week, so no row is inserted and the stored date stays
        // unchanged.
        prefs.edit().putString("BACKUP_DATE", daysAgo(6)).commit();
        MediaStoreHelper.backupDatabaseWeekly(context);
        assertEquals(0, Media.inserted.size());
        assertEquals(daysAgo(6), prefs.getString("BACKUP_DATE", ""));

        // Seven days ago makes the backup due: it inserts one row named with today's date, copies
        // the database bytes, and advances BACKUP_DATE to today.
        prefs.edit().putString("BACKUP_DATE", daysAgo(7)).commit();
        MediaStoreHelper.backupDatabaseWeekly(context);
        assertEquals(1, Media.inserted.size());
        assertEquals("ExpenseManager-" + daysAgo(0) + ".db", Media.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("personal_finance.db").toPath()), copy.toByteArray());
        assertEquals(daysAgo(0), prefs.getString("BACKUP_DATE", ""));
    }

    @Test
    public void belowAndroid10PicturesAndBackupsNameTheirFileInsteadOfTheNewColumns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Pictures and backups go to different collections, so each gets its own stream for row 7.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), picture);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7), new ByteArrayOutputStream());
        // A small three-byte file in the cache directory serves as the source for insertFile.
        File db = new File(context.getCacheDir(), "b.db");
        Files.write(db.toPath(), new byte[] { 1, 2, 3 });
        // Runs at Robolectric's default SDK, where the row uses RELATIVE_PATH and has no DATA
        // column.
        MediaStoreHelper.saveBitmapToPictures(context, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "r1.jpg");
        assertEquals("Pictures/ExpenseManager", Media.inserted.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertFalse(Media.inserted.get(0).containsKey(MediaStore.MediaColumns.DATA));
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to Android 9 through reflection; the finally block restores it so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            MediaStoreHelper.saveBitmapToPictures(context, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "r2.jpg");
            MediaStoreHelper.insertFile(context, "Documents/ExpenseManager", "b.db", db);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The three rows are one from the default SDK and two from the Android 9 calls.
        assertEquals(3, Media.inserted.size());
        for (int i = 1; i < 3; i++) {
            assertFalse(Media.inserted.get(i).containsKey(MediaStore.MediaColumns.RELATIVE_PATH));
            assertFalse(Media.inserted.get(i).containsKey(MediaStore.MediaColumns.IS_PENDING));
        }
        // On Android 9 the picture row names its full file path, built from Colors.receiptDir plus
        // the display name.
        assertEquals(Colors.receiptDir + "r2.jpg", Media.inserted.get(1).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(picture.size() > 0);
        // The backup row's DATA path ends in the requested relative folder and name, and its
        // parent directory must already exist on disk.
        File backup = new File(Media.inserted.get(2).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(backup.getPath().endsWith("/Documents/ExpenseManager/b.db"));
        assertTrue(backup.getParentFile().isDirectory());
    }
}
