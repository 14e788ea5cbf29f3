// SKELETON (sync helper writes this class): compile-level only.
package com.garvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExpenseSyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
