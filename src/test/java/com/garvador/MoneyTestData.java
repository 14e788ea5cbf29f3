/*
 * Helpers shared by the money-area tests. Each helper that starts a screen or presses a button
 * ends with SharedTestData.idle, so every step finishes the same way before the test goes on.
 */
package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the money area's tests: screens started as their callers do, buttons and dialogs pressed. */
final class MoneyTestData {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, held as a long.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and menus
		// exist when it is returned.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		SharedTestData.idle();
		return activity;
	}

	static void click(View view) {
		view.performClick();
		SharedTestData.idle();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the last dialog shown. */
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		SharedTestData.idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
