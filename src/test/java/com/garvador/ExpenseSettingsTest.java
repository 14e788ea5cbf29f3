package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import app.ui.ExpenseDatabase;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpenseSettingsTest {

    private static void save(ExpenseDatabase db, String key, String value) {
        ExpenseUtils.setPreference(null, db, "expense_preference", key, value);
    }

    @After
    public void restoreDefaults() {
        SharedTestData.restoreManager();
    }

    @Test
    public void expenseManagerFollowsTheStoredSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExpenseDatabase db = new ExpenseDatabase(activity);
        save(db, "MY_ACCOUNT_NAMES", "Cash,Bank");
        save(db, "Bank", "0.5");
        save(db, "DATE_FORMAT", "dd/MM/yyyy");
        save(db, "firstDayOfWeek", "2");
        save(db, "firstDayOfMonth", "15");
        save(db, "firstMonthOfYear", "3");
        db.close();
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

        save(db, "Bank", "");
        save(db, "firstDayOfMonth", "1");
        // a value that is not a number gives the default
        save(db, "firstMonthOfYear", "x");
        ExpenseSettings.initSettings(activity);
        assertEquals(1, ExpenseManager.firstDayOfMonth);
        assertEquals(0, ExpenseManager.firstMonthOfYear);
        assertEquals(0, ExpenseManager.accountExchangeRates.size());
    }
}
