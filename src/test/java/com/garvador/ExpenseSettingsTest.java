/*
 * Checks that ExpenseSettings.initSettings copies stored settings into ExpenseManager's static
 * fields: account names, date format, week, month and year start, and per-account exchange rates.
 * initSettings runs twice on the same activity, the second time after blanking the rate and
 * storing a value that is not a number. The After hook restores the manager's defaults because
 * those static fields are shared by every test in the run.
 */
package com.garvador;

import static com.garvador.SharedTestData.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseSettingsTest {

    @After
    public void restoreDefaults() {
        SharedTestData.restoreManager();
    }

    @Test
    public void expenseManagerFollowsTheStoredSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setting("MY_ACCOUNT_NAMES", "Cash,Bank");
        // A setting keyed by an account name holds that account's exchange rate. Only Bank has
        // one, so the map ends with that single entry.
        setting("Bank", "0.5");
        setting("DATE_FORMAT", "dd/MM/yyyy");
        setting("firstDayOfWeek", "2");
        setting("firstDayOfMonth", "15");
        setting("firstMonthOfYear", "3");
        // The map object is captured before the call, so the assertSame below can prove it is
        // refilled in place.
        HashMap<String, String> rates = ExpenseManager.accountExchangeRates;

        ExpenseSettings.initSettings(activity);

        assertEquals("Cash,Bank", ExpenseManager.accountNames);
        assertEquals("dd/MM/yyyy", ExpenseManager.dateFormat);
        assertEquals(2, ExpenseManager.firstDayOfWeek);
        assertEquals(15, ExpenseManager.firstDayOfMonth);
        assertEquals(3, ExpenseManager.firstMonthOfYear);
        assertEquals(Collections.singletonMap("Bank", "0.5"), ExpenseManager.accountExchangeRates);
        // screens keep the map object, so it is refilled rather than replaced
        assertSame(rates, ExpenseManager.accountExchangeRates);

        // An empty rate drops Bank from the map, leaving it empty, rather than storing an empty
        // string.
        setting("Bank", "");
        setting("firstDayOfMonth", "1");
        // a value that is not a number gives the default
        setting("firstMonthOfYear", "x");
        ExpenseSettings.initSettings(activity);
        assertEquals(1, ExpenseManager.firstDayOfMonth);
        assertEquals(0, ExpenseManager.firstMonthOfYear);
        assertEquals(0, ExpenseManager.accountExchangeRates.size());
    }
}
