/*
 * Checks two settings screens by tapping their list rows and reading back what each tap stored.
 * Display switches and lock options go to the "MY_PORTFOLIO_TITLES" shared preferences, and some
 * other settings go to the app database, read through SharedTestData.setting. Both screens are
 * built by Robolectric with tabId and account extras. Each test ends by checking that the screen
 * set RESULT_OK.
 */
package com.garvador;

import static com.garvador.SharedTestData.idle;
import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garvador.dropboxnew.DropboxMainActivity;
import com.garvador.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screens write their switches to; it is read after the taps.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);

    /**
     * Clicks each given row position with no view and uses the position as the id too. It then
     * runs the main looper once, so work the clicks posted is done before the asserts.
     */
    private static void tap(ListView list, int... rows) {
        for (int row : rows)
            list.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void eachDisplaySwitchHidesItsHomeCard() {
        Intent intent = new Intent(app, DisplaySettingsNew.class).putExtra("tabId", 0).putExtra("account", "Cash");
        DisplaySettingsNew screen = Robolectric.buildActivity(DisplaySettingsNew.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // One tap on each of the ten rows flips every switch exactly once.
        tap(list, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);

        // Reading with a default of true means an unset key fails the check, so each of these
        // eight keys must have been written as false.
        for (String key : new String[] { "HOME_CURRENT_BALANCE", "HOME_TODAY", "HOME_THIS_WEEK", "HOME_THIS_MONTH", "HOME_YTD",
                "HOME_CATEGORY_CHART", "HOME_WEEKLY_CHART", "VIEW_TRANSACTIONS" })
            assertFalse(key, prefs.getBoolean(key, true));
        // these two are off until asked for, so the same tap shows them
        assertTrue(prefs.getBoolean("HOME_UP_TO_DATE", false));
        assertTrue(prefs.getBoolean("HOME_END_OF_MONTH", false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void settingsRowsWriteTheirValuesAndOpenTheirScreens() {
        Intent intent = new Intent(app, Settings.class).putExtra("tabId", 1).putExtra("account", "Cash").putExtra("new_home_settings", true);
        Settings screen = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Rows 3 to 6 are the screen lock, the exit prompt and two settings kept in the database;
        // after one tap each is stored as on.
        tap(list, 3, 4, 5, 6);
        assertTrue(prefs.getBoolean("SCREEN_LOCK", false));
        assertTrue(prefs.getBoolean("EXIT_PROMPT", false));
        assertEquals("YES", setting("selectAllFirstTab"));
        assertEquals("YES", setting("excludeTransfer"));

        tap(list, 7);
        // Row 7 opens a dialog whose view is a LinearLayout holding the question field first and
        // the answer field second.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("First pet?");
        ((EditText) fields.getChildAt(1)).setText("Rex");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("First pet?", prefs.getString("SECURITY_QUESTION", null));
        assertEquals("Rex", prefs.getString("SECURITY_ANSWER", null));

        // Row 9 starts the Dropbox screen and passes it the current account.
        tap(list, 9);
        Intent dropbox = shadowOf(screen).getNextStartedActivity();
        assertEquals(DropboxMainActivity.class.getName(), dropbox.getComponent().getClassName());
        assertEquals("Cash", dropbox.getStringExtra("account"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
