package com.garvador;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MainActivity's alarm, about every two hours: posts the repeating payments that fell due, then
 * shows a notification for each schedule whose reminder is due. remind_time is "day,hour": day 1
 * reminds on the due date, day n from n - 1 days before it, from the hour given on.
 */
public class ExpenseAlertsReceiver extends BroadcastReceiver {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		ExpenseDatabase db = new ExpenseDatabase(context);
		DateUtils.processRepeating(context, db);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DateUtils.loadRepeatingRows(context, db, "remind_time not like '0,%'", null, rows);
		db.close();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel("reminders", context.getString(R.string.reminder),
					NotificationManager.IMPORTANCE_DEFAULT));
		long now = System.currentTimeMillis();
		long today = StringUtils.startOfDay(Calendar.getInstance());
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, ExpenseReminderList.class),
				PendingIntent.FLAG_IMMUTABLE);
		for (Map<String, String> row : rows) {
			String[] remind = row.get("remindTime").split(",");
			int daysBefore = StringUtils.parseInt(remind[0]) - 1;
			int hour = remind.length > 1 ? StringUtils.parseInt(remind[1]) : 0;
			int paid = StringUtils.parseInt(row.get("paidCycle"));
			int total = StringUtils.parseInt(row.get("numberOfPayment"));
			// The payment posted last (it may be today's) and the next one.
			for (int n = Math.max(0, paid - 1); n <= paid && (total <= 0 || n < total); n++) {
				String date = DateUtils.nextDate(row.get("firstExpenseDate"), row.get("frequencyValue"), String.valueOf(n));
				long due = DateUtils.parseDate(date, ExpenseManager.dateFormat, Locale.US);
				if (due < today || now < due - daysBefore * DAY + hour * 3600000L)
					continue;
				manager.notify(StringUtils.parseInt(row.get("rowId")), new NotificationCompat.Builder(context, "reminders")
						.setSmallIcon(android.R.drawable.ic_popup_reminder)
						.setContentTitle(context.getString(R.string.reminder) + ": " + row.get("description"))
						.setContentText(DateUtils.formatAmount(row.get("amount")) + ", " + date)
						.setContentIntent(open).setAutoCancel(true).build());
				break;
			}
		}
	}
}
