/*
 * Shows a list of Dropbox file names passed in by the launching intent, and downloads or imports
 * them from the remote folder given in the "dropboxPath" extra. Each background task shows a
 * loading dialog in onPreExecute and does the network and import work in doInBackground. In
 * onPostExecute it reports through toasts, and on success it sets RESULT_OK and closes the screen.
 * ImportFileTask picks its handling by exact match on the folder string: app database restore,
 * receipt copy, iOS database rebuild, or a cache download followed by a category or CSV import.
 * DownloadFilesTask fetches every listed name into the receipt directory, and both tasks check
 * each name with isPlainFileName before joining it to a path.
 */
package com.garvador.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.dropbox.DropboxClientFactory;
import app.ui.BackupImporter;
import app.ui.Colors;
import app.ui.ExpenseDatabase;

import com.dropbox.core.v2.DbxClientV2;
import com.garvador.ExpenseExport;
import com.garvador.OneDrive;
import com.garvador.dropboxnew.DropboxBaseActivity;
import com.garvador.dropboxnew.DropboxMainActivity;
import com.garvador.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import com.garvador.ExpenseUtils;

public class DropboxDownloadList extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Names from the "files" extra; both tasks index into this list, and it also backs the list
	 * view, so a row position is a valid index here.
	 */
	ArrayList<String> fileNames;
	/**
	 * Alias for this activity that the inner tasks use as the dialog and toast context.
	 */
	Context context = this;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		
		Intent i = getIntent();
		fileNames = i.getStringArrayListExtra("files");

		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
	    String s = getIntent().getStringExtra("dropboxPath");
	    
		// Row clicks go to a listener that is given this activity and the same remote folder
		// string.
		lv.setOnItemClickListener(new FileItemClickListener(this,s));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	// The bulk "All" action is offered only for the receipt folder, because DownloadFilesTask
	// writes every file into the receipt directory; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
	if("/ExpenseManagerPro/Receipt/".equals(getIntent().getStringExtra("dropboxPath"))){
		menu.add(0,0,0, "All").setShowAsAction(2);
	}
	
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true ;
		int i = item.getItemId();
		if (i == android.R.id.home) {
			onBackPressed();
		} else {
			// Id 0 is the "All" entry added in onCreateOptionsMenu; it starts a download of every
			// listed file, and the item is still passed on to the superclass afterwards.
			if (i== 0){
				new DownloadFilesTask(getIntent().getStringExtra("dropboxPath")).execute(this.context);
			}
			status = super.onOptionsItemSelected(item);
		}
		
		return status;

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Accepts only a bare name: not null or empty, no '/', no backslash, and not "." or "..". For
	 * example, "a/b.csv" has getName "b.csv", which is not equal to the name, so it is rejected;
	 * this keeps a joined local path inside its target directory.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty()
				&& name.equals(new File(name).getName())
				&& name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	/** Downloads folder + name into localDir under the same name; false on any failure. */
	static boolean downloadFile(DbxClientV2 api, String folder, String localDir, String name) {
		try {
			// The result of mkdirs is not checked; if the directory cannot be made, the stream
			// constructor throws and the method returns false.
			new File(localDir).mkdirs();
			OutputStream out = new FileOutputStream(new File(localDir, name));
			// The remote path is plain concatenation, so folder must end with '/'; every folder
			// constant in this class does.
			api.files().download(folder + name).download(out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads the one file at index in fileNames and stores or imports it according to
	 * remoteFolder; true means the whole chain succeeded.
	 */
	protected class ImportFileTask extends AsyncTask<Context, Integer, Boolean> {

		private ProgressDialog progressDialog;
		int index;
		String remoteFolder;

		ImportFileTask(int index,String remoteFolder) {
			this.index = index;
			this.remoteFolder = remoteFolder;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxDownloadList.this.context, null,
					DropboxDownloadList.this.context.getResources().getString(R.string.loading), true, true);
		}

		@Override
		protected Boolean doInBackground(Context... args) {
			return importFile(args);
		}

		@Override
		protected void onPostExecute(Boolean status) {
			showImportResult(status);
		}

		protected Boolean importFile(Context... args) {
			Boolean status = false;
			// A name that is not a bare file name fails the task before any client or network
			// call.
			if (!isPlainFileName(fileNames.get(index))) {
				return status;
			}
			DbxClientV2 api = DropboxClientFactory.getClient();

			if ("/ExpenseManagerPro/Database/".equals(this.remoteFolder)) {
				// Database restore is handed to DropboxBaseActivity with the full remote path.
				status = DropboxBaseActivity.downloadDatabase(DropboxDownloadList.this.context, api,
						remoteFolder + fileNames.get(index), null);
			} else if ("/ExpenseManagerPro/Receipt/".equals(this.remoteFolder)) {
				status = downloadFile(api,
						remoteFolder,Colors.receiptDir,fileNames.get(index));
			} else if ("/Apps/ExpenseManager-iOS/db/".equals(this.remoteFolder)) {
				ExpenseDatabase db;
				BackupImporter objDatabaseImporter;
				// The local database is deleted after the iOS file is fetched, and the importer
				// then rebuilds it from the downloaded file.
				File database = context.getDatabasePath("personal_finance.db");

				File file = new File(context.getCacheDir().getAbsolutePath()
						+ "/" + fileNames.get(index));

				try {
					OutputStream out = new FileOutputStream(file);
					api.files().download(
							"/Apps/ExpenseManager-iOS/db/"
									+ fileNames.get(index)).download(out);
					out.close();
				} catch (Exception el) {
					return status;
				}
				// Deletion happens only after a successful download, so a failed fetch returns
				// early and leaves the existing database in place.
				if (database.exists() == true) {
					database.delete();
				}

				objDatabaseImporter = new BackupImporter(context);
				objDatabaseImporter.open(fileNames.get(index));
				db = new ExpenseDatabase(context);
				// Only accounts and then reports decide the result; the later imports run, but
				// their outcomes are not checked.
				status = objDatabaseImporter.importAccounts(db, null, null);
				if (!status)
					return status;
				status = objDatabaseImporter.importReports(db, null, null);
				if (!status)
					return status;
				objDatabaseImporter.importRepeating(db, null, null);
				objDatabaseImporter.importBudgets(db, null, null);
				objDatabaseImporter.importCategories(db, null, null);
				objDatabaseImporter.importNotes(db, null, null);
				objDatabaseImporter.importPayees(db, null, null);
				objDatabaseImporter.importPreferences(db, null, null);
			} else {
				// Any other folder is downloaded into the external cache; the actual import runs
				// later in showImportResult on the main thread.
				status = downloadFile(api,
						remoteFolder, getExternalCacheDir().getPath(), fileNames.get(index));
			}
			return status;
		}

		protected void showImportResult(Boolean status) {

			if (status == false) {
				Toast.makeText(
						DropboxDownloadList.this.context,
						DropboxDownloadList.this.getResources().getString(
								R.string.import_fail), Toast.LENGTH_LONG)
						.show();
			} else {

				// For these three folders the download or rebuild is the whole job, so success
				// closes the screen at once.
				if ("/ExpenseManagerPro/Database/".equals(this.remoteFolder) || "/ExpenseManagerPro/Receipt/".equals(this.remoteFolder)
						|| "/Apps/ExpenseManager-iOS/db/".equals(this.remoteFolder)) {
					if (status) {
						Toast.makeText(
								DropboxDownloadList.this,
								R.string.dropbox_download_successful,
								Toast.LENGTH_LONG).show();
					}

					Intent intent = new Intent(DropboxDownloadList.this, DropboxMainActivity.class);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// For other folders a successful download is only the first step: the export
					// file (the category file, for the category folder) is then imported, and only
					// a successful import closes the screen.
					if (status) {
						String s = fileNames.get(index);
						// part between the first '_' and the last '.'
						String substr = s.substring(s.indexOf("_") + 1, s.lastIndexOf("."));
						// The category folder is imported by name through
						// OneDrive.importCategoriesFromFile; every other folder imports the CSV
						// from the external cache path that downloadFile wrote to.
						Boolean s1 = "/ExpenseManager/Category/".equals(this.remoteFolder)
								? OneDrive.importCategoriesFromFile(context, new ExpenseDatabase(context), fileNames.get(index))
								: ExpenseExport.importCsv(context, getExternalCacheDir().getPath()+"/"+fileNames.get(index), null);
						if (s1) {
							Toast.makeText(
									context,
									getResources()
											.getString(
													R.string.dropbox_download_successful),
									Toast.LENGTH_LONG).show();
							final Intent intent = new Intent(
									DropboxDownloadList.this, DropboxMainActivity.class);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.import_fail),
									Toast.LENGTH_LONG).show();
						}
					}

				}
				// The refresh flag is set after every successful download, even when the follow-up
				// import fails; commit writes it synchronously.
				SharedPreferences settings = getSharedPreferences(
						"MY_PORTFOLIO_TITLES", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("HOME_REFRESH_FLAG", true);
				editor.commit();
			}

			// The dialog is dismissed last, after the toasts and any call to finish().
			if (progressDialog != null) {
				progressDialog.dismiss(); // Dismiss the progress bar
			}
		}

	}
	
	/**
	 * Downloads every listed name from remotePath into the receipt directory.
	 */
	protected class DownloadFilesTask extends
	AsyncTask<Context, Integer, Boolean> {
		private ProgressDialog progressDialog;

		
		String remotePath;

		DownloadFilesTask(String remotePath) {
			this.remotePath = remotePath;
			
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					DropboxDownloadList.this.context,
					null,
					DropboxDownloadList.this.context.getResources().getString(
							R.string.loading), true, true);
		}

		@Override
		protected Boolean doInBackground(Context... args) {
			return downloadFiles(args);
		}

		@Override
		protected void onPostExecute(Boolean status) {
			showDownloadResult(status);
		}

		protected Boolean downloadFiles(Context... args) {
			Boolean status = false;
			DbxClientV2 api = DropboxClientFactory.getClient();
			// status is overwritten on each pass, so the result is that of the last name only:
			// with three files where only the second fails, the result is true. An empty list
			// gives false.
			for(int i=0;i<fileNames.size();i++){
				if (!isPlainFileName(fileNames.get(i))) {
					status = false;
					continue;
				}
				status = downloadFile(api,
						remotePath,Colors.receiptDir,fileNames.get(i));
			}
			
			return status;
		}

		protected void showDownloadResult(Boolean status) {

			// A false result shows the download-failed toast and keeps the list open.
			if (status == false) {
				Toast.makeText(
						context,
						getResources().getString(
								R.string.dropbox_download_failed),
						Toast.LENGTH_LONG).show();
			} else {
              
					
				Toast.makeText(
						DropboxDownloadList.this,
						R.string.dropbox_download_successful,
						Toast.LENGTH_LONG).show();
				
				final Intent intent = new Intent(
						DropboxDownloadList.this,
						DropboxMainActivity.class);
				// The result intent targets DropboxMainActivity and tells the caller the download
				// succeeded.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			if (progressDialog != null) {
				progressDialog.dismiss(); // Dismiss the progress bar
			}
		}
	}


}
