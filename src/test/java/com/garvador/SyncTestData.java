package com.garvador;

import android.content.Context;
import android.database.Cursor;

import app.ui.ExpenseDatabase;

/** Transactions put into and read back from the app's database by the sync tests. */
public class SyncTestData {

    public static void addTransaction(Context context, String account, String amount, String description) {
        ExpenseDatabase db = new ExpenseDatabase(context);
        db.insert("expense_report", db.createExpenseValues(account, amount, "Food", "Lunch", "Cash", description, "", "",
                "", "", "", "", "", "", "", System.currentTimeMillis(), System.currentTimeMillis()));
        db.close();
    }

    /** The descriptions of the stored transactions, in row order, joined with ",". */
    public static String descriptions(Context context) {
        ExpenseDatabase db = new ExpenseDatabase(context);
        Cursor cursor = db.rawQuery("select group_concat(description) from (select description from expense_report order by _id)", null);
        cursor.moveToFirst();
        String text = cursor.getString(0);
        cursor.close();
        db.close();
        return text == null ? "" : text;
    }

    public static void execSQL(Context context, String sql) {
        ExpenseDatabase db = new ExpenseDatabase(context);
        db.execSQL(sql);
        db.close();
    }
}
