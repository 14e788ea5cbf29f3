// SKELETON (money helper writes this class): compile-level only.
package com.garvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExpenseAlertsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
