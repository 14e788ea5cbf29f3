/*
 * Checks that choosing a day on CaldroidActivity's calendar starts ExpenseAccountActivities. The
 * new screen gets the date as its title, the same tabId, and a where clause that matches only that
 * day's expenses of the screen's account.
 */
package com.garvador.caldroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CalendarView;

import com.garvador.ExpenseAccountActivities;
import com.garvador.SharedTestData;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CaldroidActivityTest {

	@Test
	public void aDayPickedOpensThatDaysTransactionsOfTheAccount() {
		CaldroidActivity calendar = Robolectric.buildActivity(CaldroidActivity.class,
				new Intent().putExtra("account", "Cash").putExtra("tabId", 1)).setup().get();
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 5, 12, 0);
		// There is one expense on that day in each account and one on the next day in Cash. The
		// count of 1 below shows that the where clause filters by both account and day.
		for (String account : new String[] { "Cash", "Bank" })
			SharedTestData.expense(account, "9", "Food", "", "", "", day.getTimeInMillis());
		day.add(Calendar.DATE, 1);
		SharedTestData.expense("Cash", "9", "Food", "", "", "", day.getTimeInMillis());

		ViewGroup content = (ViewGroup) calendar.findViewById(android.R.id.content);
		// The CalendarView is taken as the content's first child. Calendar months are zero-based,
		// so MARCH appears as 03 in the expected title.
		calendar.onSelectedDayChange((CalendarView) content.getChildAt(0), 2024, Calendar.MARCH, 5);
		Intent intent = Shadows.shadowOf(calendar).getNextStartedActivity();
		assertEquals(ExpenseAccountActivities.class.getName(), intent.getComponent().getClassName());
		assertEquals("2024-03-05", intent.getStringExtra("title"));
		assertEquals(1, intent.getIntExtra("tabId", 0));
		assertEquals(1, SharedTestData.expenses(intent.getStringExtra("whereClause")));
	}
}
