package com.garvador;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import app.ui.ExpenseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpenseUtilsSettingsTest {

    @Test
    public void settingSavedIsReadBackAndDefaultReturnsWhenAbsent() {
        Context context = RuntimeEnvironment.getApplication();
        ExpenseDatabase db = new ExpenseDatabase(context);
        assertEquals(",", ExpenseUtils.getSetting(context, db, "csv_delimiter", ","));
        assertEquals(1, ExpenseUtils.getIntSetting(context, db, "firstDayOfMonth", 1));

        ExpenseUtils.setPreference(context, db, "expense_preference", "csv_delimiter", ";");
        ExpenseUtils.setPreference(context, db, "expense_preference", "firstDayOfMonth", "15");
        ExpenseUtils.setPreference(context, db, "expense_preference", "firstDayOfMonth", "20");
        ExpenseUtils.setPreference(context, db, "expense_preference", "firstMonthOfYear", "x");

        assertEquals(";", ExpenseUtils.getSetting(context, db, "csv_delimiter", ","));
        assertEquals(20, ExpenseUtils.getIntSetting(context, db, "firstDayOfMonth", 1));
        // a value that is not a number gives the default
        assertEquals(0, ExpenseUtils.getIntSetting(context, db, "firstMonthOfYear", 0));
        // saving again replaces the value instead of adding a row
        Cursor cursor = db.rawQuery("select count(*) from expense_preference where name='firstDayOfMonth'", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        db.close();
    }
}
