/*
 * Hands the tapped row's position and the folder path to a new ImportFileTask of the owning
 * DropboxDownloadList, run with that activity as its argument.
 */
package com.garvador.dropbox;

import android.view.View;
import android.widget.AdapterView;

/** A tap on a listed Dropbox file downloads it from the folder and imports it, as the folder asks. */
public class FileItemClickListener implements AdapterView.OnItemClickListener {
	private final DropboxDownloadList activity;
	private final String dropboxPath;

	public FileItemClickListener(DropboxDownloadList activity, String dropboxPath) {
		this.activity = activity;
		this.dropboxPath = dropboxPath;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.new ImportFileTask(position, dropboxPath).execute(activity);
	}
}
