package com.garvador;

import android.content.Intent;

import com.garvador.pro.R;

/**
 * The schedules whose reminder is on (remind_time "day,hour" with a day other than Never), and
 * the reminder-only entries; Add opens the repeating form for a reminder.
 */
public class ExpenseReminderList extends ExpenseRepeatingList {

	@Override
	protected String where() {
		return "remind_time not like '0,%' or property2 like 'Reminder%'";
	}

	@Override
	protected void addExtras(Intent intent) {
		intent.putExtra("reminder", "YES");
	}

	@Override
	protected int title() {
		return R.string.reminder;
	}
}
