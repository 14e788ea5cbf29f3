/*
 * Drives the date settings screen by selecting spinner positions and pressing OK or cancel. It
 * then checks the stored preferences and how DateUtils builds week and month ranges from them.
 * restoreManager after each test resets the ExpenseManager state that OK changes, so one test's
 * date format does not leak into the next.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import app.ui.DateUtils;

import com.garvador.pro.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DateSettingsTest {

    @After
    public void restoreDefaults() {
        // OK writes into ExpenseManager's static fields, so they are reset here after every test.
        SharedTestData.restoreManager();
    }

    @Test
    public void okChangesHowDatesShowAndWhereWeeksAndMonthsStart() throws Exception {
        // The positions used below map to these stored values: format 5 → "dd/MM/yyyy", week 1 →
        // "2", month 14 → "15", first month 3 → "3".
        DateSettings screen = Robolectric.buildActivity(DateSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.dateFormatsSpinner)).setSelection(5);
        ((Spinner) screen.findViewById(R.id.weekSpinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.monthSpinner)).setSelection(14);
        ((Spinner) screen.findViewById(R.id.firstMonthOfYearSpinner)).setSelection(3);
        screen.findViewById(R.id.ok).performClick();

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals("dd/MM/yyyy", SharedTestData.setting("DATE_FORMAT"));
        assertEquals("2", SharedTestData.setting("firstDayOfWeek"));
        assertEquals("15", SharedTestData.setting("firstDayOfMonth"));
        assertEquals("3", SharedTestData.setting("firstMonthOfYear"));

        Calendar week = Calendar.getInstance();
        // The first date of this week's range is parsed with the newly stored format.
        // firstDayOfWeek "2" equals Calendar.MONDAY, so the week must start on a Monday.
        week.setTimeInMillis(DateUtils.parseDate(DateUtils.getWeekRange(0).split(" - ")[0], "dd/MM/yyyy", java.util.Locale.US));
        assertEquals(Calendar.MONDAY, week.get(Calendar.DAY_OF_WEEK));
        // A month starting on the 15th runs to the 14th of the following month.
        assertTrue(DateUtils.getMonthRange(0).matches("15/\\d\\d/\\d{4} - 14/\\d\\d/\\d{4}"));
    }

    @Test
    public void cancelWritesNothing() {
        DateSettings screen = Robolectric.buildActivity(DateSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.dateFormatsSpinner)).setSelection(5);
        // Cancel comes after a spinner change, to show the change is thrown away.
        screen.findViewById(R.id.cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        // Both the in-memory format and the preference stay untouched; the preference stays absent
        // altogether.
        assertEquals("yyyy-MM-dd", ExpenseManager.dateFormat);
        assertNull(SharedTestData.setting("DATE_FORMAT"));
    }
}
