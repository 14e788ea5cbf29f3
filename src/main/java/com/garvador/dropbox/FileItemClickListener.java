// SKELETON (sync helper writes this class): compile-level only.
package com.garvador.dropbox;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public class FileItemClickListener implements AdapterView.OnItemClickListener {
	public FileItemClickListener(Context context, String dropboxPath) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
