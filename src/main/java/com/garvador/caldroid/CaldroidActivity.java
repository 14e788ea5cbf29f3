/*
 * Opens a month calendar and turns each tapped day into a filtered transaction list. onCreate
 * reads the account extra and takes the first weekday from ExpenseManager. onSelectedDayChange
 * builds a where clause that covers the whole day for that account. It then starts
 * ExpenseAccountActivities with that clause, the formatted date as title, and the caller's tabId
 * passed through.
 */
package com.garvador.caldroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CalendarView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;

import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.Calendar;

/**
 * A month calendar (the framework's CalendarView); the day picked opens that day's transactions
 * of the account ("All": every account).
 */
public class CaldroidActivity extends AppCompatActivity implements CalendarView.OnDateChangeListener {

	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setTitle(R.string.calendar_view);
		account = getIntent().getStringExtra("account");
		CalendarView calendar = new CalendarView(this);
		calendar.setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
		calendar.setOnDateChangeListener(this);
		setContentView(calendar);
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
		Calendar day = Calendar.getInstance();
		// CalendarView's month is 0-based like Calendar's, so it is passed on unchanged. The time
		// of day left in day does not matter, because the clause spans dayStart to dayEnd.
		day.set(year, month, dayOfMonth);
		String date = DateUtils.formatDate(day.getTimeInMillis(), ExpenseManager.dateFormat);
		String names = ExpenseUtils.getSetting(this, new ExpenseDatabase(this), "MY_ACCOUNT_NAMES", "Personal Expense");
		// Both ends are inclusive, computed by ExpenseUtils from the formatted date string.
		String where = ExpenseUtils.buildWhereClause("expensed>=" + ExpenseUtils.dayStart(date) + " and expensed<="
				+ ExpenseUtils.dayEnd(date), account, names, "NO");
		Intent intent = new Intent(this, ExpenseAccountActivities.class);
		intent.putExtra("account", account);
		intent.putExtra("whereClause", where);
		intent.putExtra("title", date);
		// A missing tabId becomes 0.
		intent.putExtra("tabId", getIntent().getIntExtra("tabId", 0));
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
