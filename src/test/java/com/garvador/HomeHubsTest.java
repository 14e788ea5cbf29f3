/*
 * Opens MoreFeatures with the extras the drawer passes and checks that each list row starts the
 * expected screen, compared by class name and carrying the account along. AboutUs is checked for
 * its two text lines.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvador.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeHubsTest {

    @Test
    public void moreFeaturesRowsOpenTheWebServerAndTheSmsSenders() {
        // the drawer item "more" opens it with tabId and account
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreFeatures.class)
                .putExtra("tabId", 1).putExtra("account", "Work");
        MoreFeatures more = Robolectric.buildActivity(MoreFeatures.class, intent).setup().get();
        ListView list = more.findViewById(R.id.listview);
        String[] screens = { "com.garvador.webserver.WebserverActivity", "com.garvador.SMSMain" };
        // The row count must equal the listed screens, so a row added to MoreFeatures fails here
        // until it is listed too.
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each click is followed by reading the next started intent, so the loop pairs every
            // row with the screen it opened.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
            assertEquals("Work", started.getStringExtra("account"));
        }
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("Expense Manager", ((TextView) about.findViewById(R.id.text1)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text2)).getText().toString());
    }
}
