package com.garvador;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ExpenseDatabase;

import org.robolectric.RuntimeEnvironment;

/** Settings, transactions and clean-up for the accounts tests. */
class AccountsTestData {

    static ExpenseDatabase db() {
        return new ExpenseDatabase(RuntimeEnvironment.getApplication()).open();
    }

    static void set(String key, String value) {
        ExpenseDatabase db = db();
        ExpenseUtils.setPreference(null, db, "expense_preference", key, value);
        db.close();
    }

    /** The stored setting, null when absent. */
    static String get(String key) {
        ExpenseDatabase db = db();
        String value = ExpenseUtils.getSetting(null, db, key, null);
        db.close();
        return value;
    }

    static long addTransaction(String account, String category, String amount, long expensed) {
        ExpenseDatabase db = db();
        long id = db.insert("expense_report", db.createExpenseValues(account, amount, category, "", "Cash", "note", "",
                "", "", "", "", "", "", "", "", expensed, expensed));
        db.close();
        return id;
    }

    /** Number of rows the query gives. */
    static int count(String sql, String... args) {
        ExpenseDatabase db = db();
        Cursor cursor = db.rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The screens reload ExpenseManager's statics; give other test classes their initial values. */
    static void restoreManager() {
        ExpenseManager.accountNames = "Personal Expense";
        ExpenseManager.accountExchangeRates.clear();
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfWeek = java.util.Calendar.SUNDAY;
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
    }
}
