/*
 * Loads the start-up settings and switches SYNC_FLAG, which lives in the MY_PORTFOLIO_TITLES
 * preference file where ExpenseUtils.setDataChanged raises it.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** Loads the settings at start-up and keeps the cloud-sync flag. */
public class ExpenseSettings {

	/** Creates the database when it is missing and loads the settings into ExpenseManager. */
	public static void initSettings(Activity activity) {
		ExpenseUtils.refreshPreferences(activity);
	}

	/** Sets SYNC_FLAG, which makes the next sync upload the database; false once a sync has run. */
	public static void refreshSync(Context context, boolean pending) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS).edit();
		editor.putBoolean("SYNC_FLAG", pending);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}
}
