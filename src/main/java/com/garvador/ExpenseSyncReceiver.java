/*
 * Returns at once when sync is off; otherwise, on a worker thread, runs the Dropbox sync, clears
 * SYNC_FLAG only when that sync reports success, and then runs the Google Drive sync.
 */
package com.garvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.StringUtils;

import com.garvador.dropboxnew.DropboxBaseActivity;

/**
 * MainActivity's ten-minute alarm: with auto sync on, uploads the database to Dropbox after a change
 * (or takes a newer copy from it), off the main thread.
 */
public class ExpenseSyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!StringUtils.isSyncEnabled(context)) {
			return;
		}
		// goAsync keeps the broadcast alive after onReceive returns, until finish is called from
		// the worker thread.
		final PendingResult pending = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// the change stays pending until an upload went through
					if (DropboxBaseActivity.autoSync(context)) {
						ExpenseSettings.refreshSync(context, false);
					}
					GoogleDrive.autoSync(context);
				} finally {
					// Finishing in finally releases the broadcast even when a sync throws.
					if (pending != null) {
						pending.finish();
					}
				}
			}
		}).start();
	}
}
