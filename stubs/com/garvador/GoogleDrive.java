// Stand-in for a Google Drive auto-sync: it would need Google's sign-in and the Drive service, which
// this code never links. With no account linked there is nothing to sync, so it syncs nothing.
package com.garvador;

import android.content.Context;

public class GoogleDrive {
	public static void autoSync(Context context) {
	}
}
