/*
 * Moves the app's data to and from OneDrive. Upload buttons write a copy of the database, a CSV of
 * chosen accounts or a category text file into the external cache, or pick a receipt image, then
 * send it through an ACTION_SEND chooser whose result comes back as request 15. Download buttons
 * start the OneDrive picker with request codes 11 to 14, and onActivityResult maps each code to a
 * cache file and a type suffix. downloadToFile then streams the picked content on a background
 * thread and restores the database, imports the CSV, stores the image or reads categories. The
 * static database field is shared by the click handlers and the category import, and
 * categoryImportPending carries a category request from onActivityResult into that thread.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ui.ExpenseDatabase;
import app.ui.MediaStoreHelper;
import app.ui.Colors;
import app.ui.StringUtils;

import com.garvador.pro.R;
import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.Picker;
import com.microsoft.onedrivesdk.saver.ISaver;
import com.microsoft.onedrivesdk.saver.Saver;
import com.microsoft.onedrivesdk.saver.SaverException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OneDrive extends androidx.appcompat.app.AppCompatActivity
{ 
	private ISaver cloudSession;
	private IPicker downloader;
	private Context context = this;
	final Handler handler = new Handler();
	/**
	 * Static and replaced on every onCreate, so the click handlers and the static
	 * importCategoriesFromFile all work on the instance built by the latest screen.
	 */
	private static ExpenseDatabase database;
	/**
	 * Set by request 14 only when the picker returned data, and cleared by the download thread
	 * after its first finished download.
	 */
	private boolean categoryImportPending = false;
	
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.onedrive);
		setTitle("OneDrive");
		
        // permitAll switches off StrictMode's thread checks, so the disk work these handlers do on
        // the main thread, such as copying the database and writing cache files, is not flagged.
        StrictMode.ThreadPolicy policy =
          new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        try
        {
	        cloudSession = Saver.createSaver("YOUR_ONEDRIVE_APP_ID");
	        downloader = Picker.createPicker("YOUR_ONEDRIVE_APP_ID");
	
	        // Request code 0 routes the saver's result to case 0 of onActivityResult.
	        cloudSession.setRequestCode(0);
	        
			database = new ExpenseDatabase(this);
			Button upload_button = (Button) findViewById(R.id.upload_button);
			Button upload_csv_button = (Button) findViewById(R.id.upload_csv_button);		
			Button upload_receipt_button = (Button) findViewById(R.id.upload_receipt_button);	
			Button download_button = (Button) findViewById(R.id.download_button);
			Button download_csv_button = (Button) findViewById(R.id.download_csv_button);
			Button download_receipt_button = (Button) findViewById(R.id.download_receipt_button);	
			Button upload_category_button = (Button) findViewById(R.id.upload_category_button);
			Button download_category_button = (Button) findViewById(R.id.download_category_button);
			StringUtils.styleButton(this, upload_button, -1);
			StringUtils.styleButton(this, upload_csv_button, -1);
			StringUtils.styleButton(this, upload_receipt_button, -1);
			StringUtils.styleButton(this, download_button, -1);
			StringUtils.styleButton(this, download_csv_button, -1);
			StringUtils.styleButton(this, download_receipt_button, -1);	
			StringUtils.styleButton(this, upload_category_button, -1);	
			StringUtils.styleButton(this, download_category_button, -1);				

			upload_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					try
					{
			            // The live database file is copied to a cache file named by the
			            // "yyyy-MM-dd" pattern plus ".db", and that copy is shared instead of the
			            // open file.
			            File dbFile = getDatabasePath("personal_finance.db");
			            String exportFile = StringUtils.formatNow("yyyy-MM-dd") + ".db";
			            
						File fileName = StringUtils.createFile(getExternalCacheDir().getAbsolutePath(), exportFile);
						boolean copied = StringUtils.copyFile(dbFile, fileName);
						// A missing database file or a failed copy ends with a toast, and nothing
						// is shared.
						if (dbFile == null || dbFile.isFile() == false || copied == false)
						{
				   		    Toast.makeText(context, context.getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
				   		    return;
						}
						shareFile(fileName);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
			});
			upload_csv_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					final String dbvalue = ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", "Personal Expense");
					// Account names are stored as one comma-separated setting. Each name becomes a
					// choice, and checked keeps one flag per name in the same order.
					final String []array = dbvalue.split(",");
					final ArrayList<String> arrayCurrency = new ArrayList<String>();
					final ArrayList<String> arrayWhere = new ArrayList<String>();
					final boolean []checked = new boolean[array.length];
					new AlertDialog.Builder(context).setTitle(R.string.please_select).setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) 
						{
							checked[whichButton] = isChecked;
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Rebuilds a comma list of the ticked names in setting order. For
							// example, ticks on entries 0 and 2 of "A,B,C" give "A,C". With
							// nothing ticked the empty string is still passed to the export.
							String accounts = "";
							for (int i = 0; i < checked.length; i++) 
							{
								if (checked[i]) 
								{
									if ("".equals(accounts))
									{
										accounts = array[i];
									}
									else
									{
										accounts += ("," + array[i]);
									}
								}
							}
							exportAccountsCsvAndShare(database, accounts);
						}
					}).setNegativeButton(R.string.all_accounts, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The all-accounts button passes the setting string unchanged, so
							// every account goes into the CSV.
							exportAccountsCsvAndShare(database, dbvalue);
						}
					}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					}).show();
				}
			});
			upload_receipt_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					android.app.AlertDialog.Builder fileDialog = null;
					// Before Android R, receipts are listed as plain files in Colors.receiptDir
					// and shared as files. From R on they are listed through MediaStoreHelper
					// under "Pictures/ExpenseManager" and shared by content Uri.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
					{
						final ArrayList<String> arrayCurrency = new ArrayList<String>();
						final ArrayList<String> arrayWhere = new ArrayList<String>();
						File receiptFolder = new File(Colors.receiptDir);
						// A null list means the folder is missing or unreadable. Both that case
						// and an empty folder end with a toast and no dialog.
						if (receiptFolder.list() == null || (receiptFolder.list() != null && receiptFolder.list().length == 0))
						{
				   		    Toast.makeText(context, context.getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
				   		    return;
						}
						final String []items = receiptFolder.list();

						fileDialog =  new android.app.AlertDialog.Builder(context);
						fileDialog.setTitle(R.string.please_select);
						fileDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
						{	        	
			        		@Override
							public void onClick(DialogInterface dialog, int which) 
			        		{
			        			String fileName = items[which];
			        			// receiptDir is joined to the name with no separator, so the path
			        			// is only right when receiptDir ends with one.
			        			File receipt = new File(Colors.receiptDir + fileName);										
								shareFile(receipt);
			    	        	dialog.dismiss();				        			
			        		} 
						});
					}
					else
					{
						final List<String> arrayFileName = MediaStoreHelper.listImageNames(context, "Pictures/ExpenseManager");
						final String []items = arrayFileName.toArray(new String[0]);
						fileDialog =  new android.app.AlertDialog.Builder(context);
						fileDialog.setTitle(R.string.please_select);
						fileDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
						{
			        		@Override
							public void onClick(DialogInterface dialog, int which) 
			        		{
			        			// The dialog index maps straight into arrayFileName, because items
			        			// was built from that list in the same order.
			        			String fileName = arrayFileName.get(which);
								Uri uri = MediaStoreHelper.findImageUri(context, fileName);
								shareUri(uri);
			    	        	dialog.dismiss();				        			
			        		} 
						});						
					}
					// Both branches assign fileDialog, and the early return above skips this step
					// when there are no receipts.
					fileDialog.setNegativeButton("Cancel", null);
					fileDialog.show();
				}
			});
			download_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					// The download buttons differ only by request code. onActivityResult uses that
					// code to choose the target file and what happens after the download.
					downloader.setRequestCode(11);
				    downloader.startPicking((android.app.Activity) view.getContext(), LinkType.DownloadLink);
				}
			});
			download_csv_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					downloader.setRequestCode(12);
				    downloader.startPicking((android.app.Activity) view.getContext(), LinkType.DownloadLink);
				}
			});
			download_receipt_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					downloader.setRequestCode(13);
				    downloader.startPicking((android.app.Activity) view.getContext(), LinkType.DownloadLink);
				}
			});
			upload_category_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					final ArrayList<String> arrayCategory = new ArrayList<String>(); 
					final HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
					// loadCategories fills arrayCategory with the parent names and map with each
					// parent's child list.
					ExpenseBudgetAdd.loadCategories(database, arrayCategory, map);
					String category = "";
					// Each parent becomes one line "parent/child1,child2", and lines are joined by
					// newlines. This is the format importCategoriesFromFile parses. For example,
					// Food with Lunch and Dinner plus Car with Fuel give
					// "Food/Lunch,Dinner\nCar/Fuel".
					for (int i = 0; i < arrayCategory.size(); i++)
					{
						String parent = arrayCategory.get(i);
						ArrayList<String> arrayChild = map.get(parent);
						if ("".equals(category))
						{
							category = parent + "/" + StringUtils.join(arrayChild, ",");
						}
						else
						{
							category += ("\n" + parent + "/" + StringUtils.join(arrayChild, ","));
						}
					}

		            String exportFile = StringUtils.formatNow("yyyy-MM-dd") + "_category.txt";
					ExpenseExport.writeFile(getExternalCacheDir().getPath(), exportFile, category);
					File fileName = new File(getExternalCacheDir().getPath() + "/" + exportFile);
					// The file is checked after writeFile because writeFile gives no result here.
					// If the file is missing, a toast replaces the share.
					if (fileName.isFile() == false)
					{
			   		    Toast.makeText(context, context.getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
			   		    return;
					}
					shareFile(fileName);
				}
			});
			download_category_button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					downloader.setRequestCode(14);
				    downloader.startPicking((android.app.Activity) view.getContext(), LinkType.DownloadLink);
				}
			});
	    }
	    catch (Exception ex)
	    {
			ex.printStackTrace();
	    }
	}
	/**
	 * Adds the success toast to the static import. It can be called from the download thread
	 * because showToastOnUiThread posts the toast to the UI thread.
	 */
	private void importCategoriesFromFile(String fileName)
	{
		if (importCategoriesFromFile(context, database, fileName))
		{
			String message = getResources().getString(R.string.dropbox_download_successful);
			showToastOnUiThread(message);
		}
	}
	/** Replaces the categories by the "category/child1,child2" lines of fileName in the external cache; true when it was read through. */
	public static boolean importCategoriesFromFile(Context context, ExpenseDatabase database, String fileName)
	{
		try
		{
			// Opens the shared database if it was closed before any rows are touched.
			if (database.isOpen() == false)
			{
				database.open();
			}
			// The name is resolved inside the external cache, so callers pass only a file name and
			// not a path.
			File fileDir = new File(context.getExternalCacheDir().getPath() + "/" + fileName);
		    BufferedReader br = new BufferedReader(new FileReader(fileDir));
			List<String> parents = new ArrayList<String>();
			List<String[]> children = new ArrayList<String[]>();
			String line;
			while ((line = br.readLine()) != null) 
			{
			   // Blank lines are skipped. Any other line without "/" makes the [1] index throw,
			   // and the outer catch then returns false.
			   if ("".equals(line))
			   {
				   continue;
			   }
			   parents.add(StringUtils.nullToEmpty(line.split("/")[0]));
			   // The -1 limit keeps an empty child part, so a line such as "Food/" gives a child
			   // array of one empty string, and that string is inserted as one row.
			   children.add(StringUtils.nullToEmpty(line.split("/", -1)[1]).split(","));
			}
			br.close();
			// The whole file is parsed before the delete, so a file that fails to read or parse
			// leaves the old categories in place. Failures of single inserts are only printed, so
			// the method can return true after storing just some rows.
			database.execSQL("DELETE from expense_category");
			for (int p = 0; p < parents.size(); p++)
			{
			   String parent = parents.get(p);
			   String []arrayChild = children.get(p);
			   for (int i = 0; i < arrayChild.length; i++)
			   {
				   try
				   {
					   database.insert("expense_category", database.createCategoryValues(parent.trim(), arrayChild[i].trim()));
				   }
				   catch (Exception e)
				   {
					   e.printStackTrace();
				   }
			   }
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	/**
	 * where serves only as a suffix that selects the step run after the download: ".db", ".csv" or
	 * ".jpg". Any other suffix just leaves the file in place.
	 */
	private void downloadToFile(final Intent data, final File fileName, final String where)
	{
		if (data == null)
		{
			return;
		}
		// The dialog can be cancelled by the user and is dismissed at the end of the worker thread
		// in every case.
		final ProgressDialog progress = ProgressDialog.show(context, null, ("Loading..."), true, true);
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				boolean ret = false;
				try
				{
					Uri uri = data.getData();
					// The picker's Uri is read through the content resolver and written to
					// fileName. ret becomes true only if the save returned without throwing.
					InputStream is = context.getContentResolver().openInputStream(uri); 
		  		    GoogleDriveDownloadList.saveToFile(fileName, is);	
		  		    ret = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// A ".db" download overwrites the app's database file with the downloaded copy.
				// ret then reflects the copy result.
				if (ret == true && where.endsWith(".db"))
				{
					try
					{
						File databaseFile = context.getDatabasePath("personal_finance.db");
						ret = StringUtils.copyFile(fileName, databaseFile);
						if (ret)
						{
							String message = getResources().getString(R.string.dropbox_download_successful);
							showToastOnUiThread(message);
						}
						else
						{
							showToastOnUiThread(getResources().getString(R.string.import_fail));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// A ".csv" download is imported by ExpenseExport.importCsv from the cache path.
				// Any exception is reported as an import failure.
				if (ret == true && where.endsWith(".csv"))
				{
					try
					{
						ret = ExpenseExport.importCsv(context, fileName.getAbsolutePath(), null);
						if (ret)
						{
							String message = getResources().getString(R.string.dropbox_download_successful);
							showToastOnUiThread(message);
						}
						else
						{
							showToastOnUiThread(getResources().getString(R.string.import_fail));
						}
					}
					catch (Exception ex)
					{
						showToastOnUiThread(getResources().getString(R.string.import_fail));
					}
				}
				if (ret == true && where.endsWith(".jpg"))
				{
					try
					{
						// The cached image is reached through this app's FileProvider authority,
						// decoded to a Bitmap and saved into the pictures store under the same
						// file name.
						Uri uri = FileProvider.getUriForFile(context, context.getPackageName()  + ".fileprovider", fileName);
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
						MediaStoreHelper.saveBitmapToPictures(context, bitmap, fileName.getName());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The category import reads whatever file this download wrote. Request 14 uses the
				// ".txt" suffix, which matches none of the steps above, so only this step handles
				// it.
				if (categoryImportPending)
				{
					// once: a later database or CSV download must not be read as categories
					categoryImportPending = false;
					if (ret == true)
					{
						importCategoriesFromFile(fileName.getName());
					}
				}
				if (progress != null)
				{
					progress.dismiss();
				}
			}
		}).start();
	}
    /**
     * Returns the display name for a content Uri, taken from the first row of the provider's
     * query. For a file Uri it returns the part after the last "/". Any other scheme, or a query
     * with no row, gives null.
     */
    public static String getFileName(Context ctx, Uri uri)
    {
        String filePath = uri.toString();
        File file = new File(filePath);

        String fileNameFinal = null;
        if (filePath.startsWith("content://")) 
        {
            Cursor cursor = null;
            try 
            {
                // The cursor is closed in finally even when reading the column throws.
                cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) 
                {
                    fileNameFinal = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } 
            finally 
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        } 
        else if (filePath.startsWith("file://")) 
        {
        	fileNameFinal = file.getName();
        } 
        return fileNameFinal;
    }	
	private void exportAccountsCsvAndShare(ExpenseDatabase database, String accounts)
	{
		// The comma list is turned into a quoted SQL IN list. Rows come back sorted by the
		// expensed column, ascending.
		String whereAccount = "account in (" + ExpenseUtils.toQuotedList(accounts) + ")";
		String export_table = ExpenseAccountActivities.loadTransactions(database, whereAccount, new ArrayList<>(), true, "expensed ASC");
        String exportFile = StringUtils.formatNow("yyyy-MM-dd") + "_" + "expensemanager.csv";
		ExpenseExport.writeFile(getExternalCacheDir().getPath(), exportFile, export_table);
		File fileName = new File(getExternalCacheDir().getPath() + "/" + exportFile);
		if (fileName.isFile() == false)
		{
   		    Toast.makeText(context, context.getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
   		    return;
		}
		shareFile(fileName);	
	}	
	/**
	 * Wraps the file in a Uri from this app's FileProvider authority, grants read access, and
	 * limits the send to one target package. The chooser result arrives as request 15.
	 */
	private void shareFile(File fileName)
	{
		try 
		{
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("plain/text");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setPackage("com.microsoft.skydrive");	        	
			Intent chooserIntent = Intent.createChooser (intent, "Upload file..."); 
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName()  + ".fileprovider", fileName));
			startActivityForResult(chooserIntent, 15);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}				
	}
	private void shareUri(Uri uri)
	{
		try 
		{
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("plain/text");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setPackage("com.microsoft.skydrive");	        	
			Intent chooserIntent = Intent.createChooser (intent, "Upload file..."); 
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(chooserIntent, 15);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}				
	}
	/**
	 * Posts the toast to the UI thread, so the download worker threads can report results through
	 * this method.
	 */
	public void showToastOnUiThread(final String message) 
	{
		runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		       Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		    }
		});
	}    		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 0:
			    try
			    {
				    // handleSave throws SaverException for a failed save. Its error type is shown
				    // as the toast instead of the success message.
				    cloudSession.handleSave(requestCode, resultCode, data);
					Toast.makeText(context, context.getResources().getString(R.string.dropbox_upload_successful), Toast.LENGTH_LONG).show();
			    }
			    catch (SaverException e)
			    {
			    	e.printStackTrace();
			        Toast.makeText(context, e.getErrorType().toString(), Toast.LENGTH_LONG).show();
			    }
				break;
			case 11:
			{
			    try
			    {
			    	// The database is downloaded into the cache under "personal_finance.db" first,
			    	// and downloadToFile copies it over the live file only if the save worked.
			    	File fileName = StringUtils.createFile(getExternalCacheDir().getAbsolutePath(), "personal_finance.db");
			    	downloadToFile(data, fileName, ".db");
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
			    break;
			}
			case 12:
			{
			    try
			    {
			    	// Each CSV download reuses "tmp.csv", so it overwrites the previous one before
			    	// import.
			    	File fileName = new File(getExternalCacheDir().getPath() + "/" + "tmp.csv");
			    	downloadToFile(data, fileName, ".csv");
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
			    break;
			}
			case 13:
			{
				// With no data there is no Uri to name or download, so this case ends at once.
				if (data == null)
				{
					break;
				}
				String receipt_file = getFileName(context, data.getData());
			    try
			    {
			    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			    	{
				    	File fileName = new File(Colors.receiptDir + receipt_file);

			    	}
			    	else
			    	{
				    	// From R on, the receipt goes into the cache under its provider display
				    	// name, and the ".jpg" step then stores it with the pictures.
				    	File fileName = new File(getExternalCacheDir().getPath() + "/" + receipt_file);
				    	downloadToFile(data, fileName, ".jpg");
			    	}
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
			    break;
			}
			case 14:
			{
				// The flag is set before the thread starts so the thread can see it. It is set
				// only with data, because downloadToFile returns at once on null and the flag
				// would otherwise stay set.
				categoryImportPending = (data != null);
			    try
			    {
			    	File fileName = new File(getExternalCacheDir().getPath() + "/" + "category.txt");
			    	downloadToFile(data, fileName, ".txt");
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
			    break;
			}
			case 15:
				// Request 15 is the result of the share chooser. The toast is shown whatever
				// result code comes back.
				Toast.makeText(context, context.getResources().getString(R.string.dropbox_upload_successful), Toast.LENGTH_LONG).show();
				break;
		}
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // The toolbar's home button behaves like back.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }		
}
