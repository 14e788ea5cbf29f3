// SKELETON (sync helper writes this class): compile-level only.
package com.garvador;

import android.content.Context;

public class GoogleDrive {
	public static void autoSync(Context context) {
	}
}
