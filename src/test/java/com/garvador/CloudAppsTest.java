/*
 * Runs the OneDrive and Google Drive screens through one shared check. First an expense is stored
 * and the screen is built. Upload must start a chooser for result, and that chooser must wrap an
 * ACTION_SEND aimed at the given package whose stream is a file-provider URI to today's database
 * file. Download must then start an ACTION_OPEN_DOCUMENT picker. Both started intents are read in
 * order from the activity shadow.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.ui.StringUtils;

import com.garvador.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CloudAppsTest {

    @Before
    public void forgetFileProviderFolders() throws Exception {
        // Runs before every test, so file-provider roots recorded by an earlier test do not carry
        // over.
        SharedTestData.forgetFileProviderRoots();
    }

    /** The upload shares today's copy of the database with the app; the download opens the picker. */
    private void check(Class<? extends Activity> screenClass, String app) {
        // A stored row gives the database some content before the screen opens.
        SharedTestData.expense("Cash", "12.50", "Food", "Lunch", "", "soup", System.currentTimeMillis());
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();

        screen.findViewById(R.id.upload_button).performClick();
        IntentForResult upload = shadowOf(screen).getNextStartedActivityForResult();
        // The upload is started with request code 15, and the download further down with 11.
        assertEquals(15, upload.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, upload.intent.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = upload.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app, send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI string doubles as the failure message. The file name must be today's date in
        // yyyy-MM-dd form followed by ".db".
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.garvador.pro.fileprovider/")
                && stream.toString().endsWith("/" + StringUtils.formatNow("yyyy-MM-dd") + ".db"));

        screen.findViewById(R.id.download_button).performClick();
        IntentForResult download = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(11, download.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, download.intent.getAction());
    }

    @Test
    public void oneDriveButtonsStartTheirIntents() {
        check(OneDrive.class, "com.microsoft.skydrive");
    }

    @Test
    public void googleDriveButtonsStartTheirIntents() {
        check(GoogleDriveApp.class, "com.google.android.apps.docs");
    }
}
