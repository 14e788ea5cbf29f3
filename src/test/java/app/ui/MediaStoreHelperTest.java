package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.garvador.SharedTestData;
import com.garvador.SharedTestData.Media;

import java.io.ByteArrayOutputStream;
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

@RunWith(RobolectricTestRunner.class)
public class MediaStoreHelperTest {

    /**
     * Formats the day that lies the given number of days before now as yyyy-MM-dd in the default
     * zone; for example, 7 gives the date a week ago. Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    @Test
    public void copiesTheDatabaseOnlyWhenTheLastBackupIsAWeekOld() throws Exception {
        // Saved so the finally block can put back the JVM-wide default that other tests share.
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
        // Stores one transaction so the database file holds data before the backup copies it.
        SharedTestData.expense("Cash", "9.99", "Food", "Lunch", "", "", 1L);
        // Routes MediaStore inserts to the Media provider, whose inserted list the assertions
        // read.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The backup's bytes land in this buffer only when the insert yields the files row with id
        // 7.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7), copy);
        SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

        // Six days old is under a week: no row may be inserted and the stored date must stay as it
        // was.
        prefs.edit().putString("BACKUP_DATE", daysAgo(6)).commit();
        MediaStoreHelper.backupDatabaseWeekly(context);
        assertEquals(0, Media.inserted.size());
        assertEquals(daysAgo(6), prefs.getString("BACKUP_DATE", ""));

        // Exactly seven days is enough to trigger the copy.
        prefs.edit().putString("BACKUP_DATE", daysAgo(7)).commit();
        MediaStoreHelper.backupDatabaseWeekly(context);
        assertEquals(1, Media.inserted.size());
        // The file name carries today's date, not the date of the previous backup.
        assertEquals("ExpenseManager-" + daysAgo(0) + ".db", Media.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The copy must match the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("personal_finance.db").toPath()), copy.toByteArray());
        // A successful backup moves the stored date to today, so the next run waits another week.
        assertEquals(daysAgo(0), prefs.getString("BACKUP_DATE", ""));
    }
}
