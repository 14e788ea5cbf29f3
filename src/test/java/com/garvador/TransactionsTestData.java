/*
 * Robolectric helpers for the transactions tests. start opens a screen with optional extras.
 * startNext follows the activity's next pending startActivityForResult into the picker that intent
 * names. returnResult delivers that picker's result back, and clickRow taps a list row.
 */
package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Screens for the transactions tests: started with extras, pickers started and answered. */
class TransactionsTestData {

	static <T extends Activity> T start(Class<T> screen, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (extras != null)
			intent.putExtras(extras);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the activity started for a result, as that intent says. */
	@SuppressWarnings("unchecked")
	static Activity startNext(Activity activity) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The intent must name a component, and Class.forName throws when that class cannot be
		// loaded.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the picker's result back to the activity that started it. */
	static void returnResult(Activity activity, Activity picker) {
		// The result is handed back under the picker's own starting intent, so the picker should
		// be the one startNext built from that request.
		shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static void clickRow(ListView list, int position) {
		// A fresh row view is built from the adapter, and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
