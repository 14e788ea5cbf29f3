/*
 * Runs one screen that backs up, restores, exports, imports, repairs and clears the expense data.
 * onCreate wires every button. Some buttons act at once on the database file or on the external
 * cache directory. Others open a system picker with one of the request codes and leave the rest to
 * onActivityResult, which switches on that code. Database transfers copy personal_finance.db byte
 * for byte, and imports close the database helper before overwriting that file; CSV flows pass
 * through a cache file built by queryExpenses or copied in by resolveDisplayName. After any
 * destructive change the main ExpenseManager screen is relaunched.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.MediaStoreHelper;
import app.ui.StringUtils;

import androidx.documentfile.provider.DocumentFile;

import com.garvador.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class ExpenseDataBackupNew extends AppCompatActivity {
	
	/**
	 * Static, so every instance of this screen shares it. onCreate sets it from the launching
	 * intent's exportData extra, which is null when that extra is missing, and each call to
	 * queryExpenses overwrites it with fresh text.
	 */
	private static String exportData = "";
	/**
	 * Opened in onCreate and used by the delimiter settings and by the clear and repair actions.
	 * Every database import closes it before replacing the file beneath it.
	 */
	private ExpenseDatabase database;
	/**
	 * These request codes go to startActivityForResult and are matched in onActivityResult.
	 * Because that switch uses them as case labels, they must stay final ints with constant
	 * initializers, and each value must be distinct.
	 */
	private final int requestExportDb = 10;
	private final int requestImportDb = 11;
	private final int requestExportCsv = 12;
	private final int requestImportCsv = 13;
	private final int requestImportFree = 14;
	/**
	 * Account name taken from the launching intent. It is passed to restoreDatabase and handed
	 * back to ExpenseManager after a database import, and it may be null.
	 */
	String account = "";
	/**
	 * The field initializer runs during construction, so this holds the activity itself. The
	 * anonymous listeners use it because inside them "this" would mean the listener.
	 */
	Context context = this;
	private String pendingFileName = "";
    /**
     * Backup name chosen in the restore dialog. It is preset to the newest file, changed by each
     * tap on a list item, and read by the OK handler.
     */
    private String selectedFile="";
    /**
     * Start location passed through EXTRA_INITIAL_URI to the CSV pickers and the database import
     * picker. It names an ExpenseManager folder inside Documents on primary storage, the same
     * folder writeFileToDocument creates for exports.
     */
    Uri initialUri = Uri.parse( "content://com.android.externalstorage.documents/document/primary%3ADocuments%2FExpenseManager");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		// The helper is created once per screen; the close calls in the import and restore
		// handlers rely on this same instance.
		database=new ExpenseDatabase(this);
		setTitle(R.string.backup);
    	setContentView(R.layout.expense_backup_new);
	
		account= getIntent().getStringExtra("account");
		exportData= getIntent().getStringExtra("exportData");
        Button btnExportCSV= findViewById(R.id.export_all);
        StringUtils.styleButton(this, btnExportCSV, -1);
        btnExportCSV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    	    // CSV export happens in two steps. This asks the user to create the
                    	    // target document, and the requestExportCsv branch of onActivityResult
                    	    // writes the CSV into the URI it returns.
                    	    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    	    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    	    intent.setType("text/csv");
                      	    intent.putExtra(Intent.EXTRA_TITLE, "expensemanager.csv");
                      	   intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                            startActivityForResult(intent, requestExportCsv);
				    }
		});
        Button btnImportCSV= findViewById(R.id.import_all);
        StringUtils.styleButton(this, btnImportCSV, -1);
        btnImportCSV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// Any MIME type is accepted so every file can be picked. The .csv name check
            		// happens afterwards in resolveDisplayName, which shows an alert on a
            		// mismatch.
            		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				    intent.setType("*/*");
				    intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
				    startActivityForResult(Intent.createChooser(intent, "Select a .csv File to Import"), requestImportCsv);
            	}
		});
        Button btnEmailAll= findViewById(R.id.email_all);
        StringUtils.styleButton(this, btnEmailAll, -1);
        btnEmailAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// queryExpenses rebuilds the CSV text on each tap, so the mail carries the
            		// current data rather than an older export.
            		StringUtils.sendEmail(context, getResources().getString(R.string.app_name)+":expensemanager.csv", getResources().getString(R.string.email_msg), queryExpenses(), "expensemanager.csv");
				}
		});  
        
        Button btnEmailDB= findViewById(R.id.email_db);
        StringUtils.styleButton(this, btnEmailDB, -1);
        btnEmailDB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		try{
    	        	   // The name is today's date in year-month-day form plus .db, so a second
    	        	   // mail on the same day reuses the same cache file name and overwrites it.
    	        	   String  strBackupFile = StringUtils.formatNow("yyyy-MM-dd")+".db";
    				    File backupDB=context.getDatabasePath("personal_finance.db");					
    				    File backupFile=new File (getExternalCacheDir(), strBackupFile);
    				    // Only a successful copy into the external cache is mailed. Any exception
    				    // is printed and the user gets no message.
    				    boolean result=StringUtils.copyFile(backupDB, backupFile);
    				    if(result){
    						      StringUtils.sendEmailWithFile(context, getResources().getString(R.string.app_name)+":"+strBackupFile, getResources().getString(R.string.email_msg), backupFile);
    				    } 
            		}catch(Exception e){
            			e.printStackTrace();
            		}	
				}
		});          
        
        Button btnBackup=  findViewById(R.id.backup);
        StringUtils.styleButton(this, btnBackup, -1);
        btnBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// Backups go to the db subfolder of the external cache. The restore button
            		// lists that same folder, so the two paths must stay in step.
            		StringUtils.backupDatabase(context, getExternalCacheDir().getPath()+"/db", true);
			}
		});  
        
        Button btnRestore=  findViewById(R.id.restore);
        StringUtils.styleButton(this, btnRestore, -1);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offers only names ending in .db from the folder the backup button writes to.
                String[] files = ExpenseExport.listFilesWithExtension(getExternalCacheDir().getPath() + "/db", ".db");

                        if (files != null && files.length != 0) {
                            // Sorts in descending order so the newest date-named backup comes
                            // first. For example, a name for a later day sorts ahead of an earlier
                            // one, because year-month-day strings compare in date order.
                            Arrays.sort(files, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    return s2.compareTo(s1);
                                }
                            });
                        }
                        // The title doubles as the message: a selection prompt when backups exist,
                        // or the no-file text when the folder is empty or missing.
                        String dialogText = getResources().getString(R.string.please_select);
                        if (files != null && files.length != 0) {
                            // Matches the checked index 0 given to setSingleChoiceItems, so
                            // pressing OK without tapping restores the newest file.
                            selectedFile = files[0];
                        } else {
                            dialogText = getResources().getString(R.string.import_no_file);
                        }

                        final DialogInterface.OnClickListener doImport = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Closes the open helper before restoreDatabase replaces the
                                // database with the selected backup.
                                database.close();
                                StringUtils.restoreDatabase(context, account, getExternalCacheDir().getPath() + "/db", selectedFile);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(dialogText);
                        builder.setSingleChoiceItems(files, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The chosen name only takes effect on OK; Cancel leaves the
                                // database untouched.
                                selectedFile =files[item] ;
                            }
                        });
                        builder.setPositiveButton("OK", doImport);
                        builder.setNegativeButton("Cancel", null);

                        builder.show();

            }
        });

        Button btnExportDB= findViewById(R.id.exportDatabase);
        StringUtils.styleButton(this, btnExportDB, -1);
        btnExportDB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Supplies the name suggested by the create-document picker. On Q and later,
                // writeFileToDocument builds its own dated name inside the chosen folder instead.
                String  strBackupFile = StringUtils.formatNow("yyyy-MM-dd")+".db";
                exportDatabase(strBackupFile);
            }
        });

        Button btnImportDB= findViewById(R.id.importDatabase);
        StringUtils.styleButton(this, btnImportDB, -1);
        btnImportDB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The picker offers only files reported as generic binary. The .db name is still
                // checked in the requestImportDb branch.
                intent.setType("application/octet-stream");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                startActivityForResult(intent, requestImportDb);
            }
        });

        Button btnImportFree = (Button) findViewById(R.id.importFromFree);
        String packageName=context.getApplicationContext().getPackageName();
        // Hides this button unless the running package name equals the one compared here. The
        // listener below is attached in either case.
        if(!"com.garvador.pro".equals(packageName)){
            btnImportFree.setVisibility(Button.GONE);
        }

        StringUtils.styleButton(this, btnImportFree, -1);
        btnImportFree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Explicit intent to the ShareDatabase activity of another package. The URI it
                // returns is copied over the local database in the requestImportFree branch.
                Intent intent=new Intent();
                intent.setClassName("com.garvador",
                        "com.garvador.ShareDatabase");
                startActivityForResult(intent, requestImportFree);
            }
        });

		RadioButton rdComma = (RadioButton)findViewById(R.id.rdComma);
		RadioButton rdSemicolon = (RadioButton)findViewById(R.id.rdSemicolon);
		// The stored delimiter defaults to a comma. Any stored value other than a comma checks the
		// semicolon button.
		String delimiter=ExpenseUtils.getSetting(context, database, "csv_delimiter", ",");
		if(",".equals(delimiter)){
			rdComma.setChecked(true);
		}else{
			rdSemicolon.setChecked(true);
		}
		rdComma.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each radio button writes its delimiter straight into expense_preference, so the
				// choice persists without a separate save step.
				ExpenseUtils.setPreference(context, database, "expense_preference", "csv_delimiter", ",");
			}
		});
		
		rdSemicolon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ExpenseUtils.setPreference(context, database, "expense_preference", "csv_delimiter", ";");
			}
		});
		
		Button btnClearData = (Button) findViewById(R.id.clearData);
		StringUtils.styleButton(this, btnClearData, -1);
		btnClearData.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				final DialogInterface.OnClickListener doClearData = new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int which) {
						// After everything is wiped, ExpenseManager starts with NEW_TASK,
						// CLEAR_TOP and CLEAR_TASK, so no earlier screen still showing the old
						// data stays on the back stack.
						ExpenseUtils.clearAllData(context);
						Intent intent = new Intent(context, ExpenseManager.class);
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				   	 	startActivity(intent);

					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.delete_confirmation);
				builder.setMessage(R.string.clear_data_msg);
				builder.setPositiveButton("OK", doClearData);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
		
		Button btnClearTrans = (Button) findViewById(R.id.clearTransaction);
		StringUtils.styleButton(this, btnClearTrans, -1);
		btnClearTrans.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				final DialogInterface.OnClickListener doClearTran = new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int which) {
						boolean exeSucc=false;
						// Read before deleting, because this comma-separated setting is itself
						// deleted below. It is null when no account list was ever stored, and then
						// only the list key is removed.
						String accountNames= ExpenseUtils.getSetting(context, database, "MY_ACCOUNT_NAMES", null);
						// execSQL and delete need an open connection, so the helper is reopened if
						// an earlier action closed it.
						if(!database.isOpen()){
				   			database.open();
				   		}
				   		try{
				   			// Empties the transaction, repeating-entry and budget tables; tables
				   			// not named here keep their rows.
				   			database.execSQL("DELETE from expense_report");	
				   			database.execSQL("DELETE from expense_repeating");	
				   			database.execSQL("DELETE from expense_budget");	
				   		      if(accountNames != null){
							  	 // Removes five preference rows for every account. For example,
							  	 // the names "Cash,Bank" delete Cash, Cash_CURRENCY,
							  	 // Cash_DESCRIPTION, Cash_rowId and Cash_AUTO_ACCOUNT, then the
							  	 // same five keys for Bank: ten rows in all.
							  	 String[] accounts=accountNames.split(",");
							  	 for(int i=0; i<accounts.length; i++){
							  		 database.delete("expense_preference", "name", accounts[i]);
							  		 database.delete("expense_preference", "name", accounts[i]+ "_CURRENCY");
							  		 database.delete("expense_preference", "name", accounts[i] +"_DESCRIPTION");
							  		 database.delete("expense_preference", "name", accounts[i] +"_rowId");
							  		 database.delete("expense_preference", "name", accounts[i] +"_AUTO_ACCOUNT");
							  	 }
						      }
							  database.delete("expense_preference", "name", "MY_ACCOUNT_NAMES");
				   		      // Becomes true only if every statement above ran without throwing. A
				   		      // failure partway leaves the earlier deletions in place and shows
				   		      // the failure message.
				   		      exeSucc=true;
				   		}catch(Exception e){
				   				e.printStackTrace();
				    	}
				   		
				   		int msg= R.string.delete_fail_msg;
						if(exeSucc){
							ExpenseUtils.setDataChanged(context, true);
							msg= R.string.delete_success_msg;
						}
						Toast toast=Toast.makeText(context, msg, Toast.LENGTH_LONG);
						toast.show();
						// The data-changed flag is set and the main screen relaunched whatever the
						// outcome, so it reloads after a partial delete as well.
						ExpenseUtils.setDataChanged(context, true);
						Intent intent = new Intent(context, ExpenseManager.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				   	 	startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.delete_confirmation);
				builder.setMessage(R.string.clear_transaction_msg);
				builder.setPositiveButton("OK", doClearTran);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
		
		Button btnFix = (Button) findViewById(R.id.fixDatabase);
		StringUtils.styleButton(this, btnFix, -1);
		btnFix.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				final DialogInterface.OnClickListener doFixDatabase = new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int which) {
						// Rebuilds expense_report through a CSV round trip: export every row to
						// the cache file, delete all rows, then import that file again. Each step
						// runs only if the one before succeeded, so a failed export leaves the
						// table untouched.
						boolean exporSucc=ExpenseExport.writeFile(getExternalCacheDir().getPath(), "expensemanager.csv", queryExpenses());
						boolean exeSucc=false;
						if(exporSucc){
							if(!database.isOpen()){
					    			  database.open();
					   		}
					   		try {
					   			database.execSQL("DELETE from expense_report");
					   			exeSucc=true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Toast toast=null;
						if(exeSucc){
							  // Imports the file written moments earlier. If this import fails
							  // after the delete, the rows exist only in that cache CSV until
							  // another import or repair.
							  exeSucc=ExpenseExport.importCsv(context, getExternalCacheDir().getPath()+ "/expensemanager.csv", null);
						}
						if(exeSucc){
							  toast=Toast.makeText(context, getResources().getString(R.string.import_success), Toast.LENGTH_LONG);
						}else{
							 toast=Toast.makeText(context, R.string.import_fail, Toast.LENGTH_LONG);
						}
						toast.show();
						ExpenseUtils.setDataChanged(context, true);
						Intent intent = new Intent(context, ExpenseManager.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				   	 	startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.alert);
				builder.setMessage(R.string.fix_database_msg);
				builder.setPositiveButton("OK", doFixDatabase);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
	}
	
	/**
	 * Writes the database straight into a folder the app already has a persisted grant for, when
	 * that grant is named ExpenseManager and is writable, and shows success without any picker. If
	 * there is no grant, the write fails or something throws, it opens a picker instead and
	 * finishes in the requestExportDb branch.
	 */
	private void exportDatabase(String fileName) {
        UriPermission existing = MediaStoreHelper.findPersistedPermission(this, "ExpenseManager");
        if (existing != null) {
            try {
                Uri treeUri = existing.getUri();
                DocumentFile dt = DocumentFile.fromTreeUri(this, treeUri);
                // canWrite catches a grant that is still listed but can no longer be written, and
                // that case falls through to the picker.
                if (treeUri != null && dt.canWrite()) {
                    File dbFile = this.getDatabasePath("personal_finance.db");
                    boolean success = writeFileToDocument(this, treeUri, dbFile, ".db");
                    if (success) {
                        Toast.makeText(this, getResources().getString(R.string.export_success), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent;
        // On Android Q and later the user picks a folder tree, and writeFileToDocument creates the
        // file inside it. Older versions create a single document, whose URI is then written
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            SharedPreferences pref = this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            // The start folder is either the ExpenseManager subfolder, once writeFileToDocument
            // has created it and saved this key, or plain Documents. Any other stored value is
            // replaced by Documents.
            String uri = pref.getString("FileStartDir", "Documents");
            if (!uri.equals("Documents%2FExpenseManager")) {
                uri = "Documents";
            }
            Uri rootUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // Turns the volume root URI from the intent into a document URI. It swaps /root/ for
            // /document/ and appends the encoded path after an encoded colon (%3A), for example
            // ending in %3ADocuments, so the tree picker opens in that folder.
            rootUri = Uri.parse(rootUri.toString().replace("/root/", "/document/") + "%3A" + uri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri);
        } else {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        // Suggested file name for the create-document picker used below Q.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, requestExportDb);
    }

	// Builds the export text for all expenses and keeps it in exportData
	private String queryExpenses(){
		// Rows are ordered by the expensed column ascending. The returned text is also stored in
		// the static exportData.
		ArrayList<Map<String,Object>> expenseList = new ArrayList<Map<String, Object>>();
		exportData = ExpenseAccountActivities.loadTransactions(database, "", expenseList,true,"expensed ASC" );							
		return exportData;
	}

    /**
     * Copies a local file into a content URI opened for writing, 1024 bytes at a time. As the body
     * opens them, the Uri argument is the destination and the File argument is the source. Returns
     * true only when the loop ends without an IOException, and both streams are closed in finally
     * either way.
     */
    public static boolean copyFileToUri(Context context, Uri sourceUri, File destinationDirectory) {
        boolean success = false;
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(destinationDirectory);
            ContentResolver resolver = context.getContentResolver();
            out = resolver.openOutputStream(sourceUri);

            byte[] buffer = new byte[1024];
            int bytesRead;
            // read on a 1024-byte buffer returns at least one byte or -1, so the > 0 test stops
            // exactly at end of file.
            while ((bytesRead = in.read(buffer))>0) {
                out.write(buffer, 0, bytesRead);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Drains the stream into memory in 8 KB chunks and returns the whole content; the caller
     * closes the stream. Memory use matches the content size, so a 5 MB database yields a 5 MB
     * array.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(chunk)) != -1) {
            bos.write(chunk, 0, bytesRead);
        }
        return bos.toByteArray();
    }

    /**
     * On Q and later treeUri is treated as a folder tree. The method picks the target folder,
     * deletes any file with the same dated name, and writes a new document named ExpenseManager-,
     * then the date, then the suffix. Below Q treeUri is already the created document and is
     * written directly. Returns true only when the copy finishes without an IOException.
     */
    public static boolean writeFileToDocument(Context context, Uri treeUri, File sourceFile, String suffix) {
        boolean success = false;
        FileInputStream in = null;
        OutputStream out = null;
        try {
            Uri destUri = treeUri;
            in = new FileInputStream(sourceFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DocumentFile dt = DocumentFile.fromTreeUri(context, treeUri);

                // When the ExpenseManager folder itself is picked, read and write access is
                // persisted across restarts. exportDatabase looks that grant up so later exports
                // can skip the picker.
                if (dt.getName().equals("ExpenseManager")) {
                    context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // When Documents is picked, the file goes into an ExpenseManager subfolder created
                // on first use. The saved FileStartDir then points later tree pickers at that
                // subfolder.
                if (dt.getName().equals("Documents")) {
                    DocumentFile mdt = dt.findFile("ExpenseManager");
                    if (mdt == null) {
                        mdt = dt.createDirectory("ExpenseManager");
                        if (mdt != null) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit();
                            editor.putString("FileStartDir", "Documents%2FExpenseManager");
                            editor.commit();
                        }
                    }
                    dt = mdt;
                }
                // For example, suffix .db gives ExpenseManager-YYYY-MM-DD.db with today's date.
                // Deleting an existing file of exactly that name means a second export on the same
                // day replaces the first instead of getting a renamed copy.
                String fileName = "ExpenseManager-" + StringUtils.formatNow("yyyy-MM-dd") + suffix;
                DocumentFile[] list = dt.listFiles();
                for (int i = 0; i < list.length; i++) {
                    if (fileName.equals(list[i].getName())) {
                        list[i].delete();
                        break;
                    }
                }
                // The generic MIME type keeps the name exactly as built, suffix included.
                dt = dt.createFile("*/*", fileName);
                destUri = dt.getUri();
            }
            ContentResolver resolver = context.getContentResolver();
            out = resolver.openOutputStream(destUri);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Finds the visible name of a picked URI, checks it against the expected extension, then
     * copies the content into the external cache under that name. When suffix mentions .db it
     * writes over personal_finance.db instead. Returns the name on success, and null when no
     * usable name is found, when the extension check fails (after showing an alert) or when any
     * exception occurs.
     */
    public static String resolveDisplayName(Context context, Uri uri, String suffix) {
        String result = null;
        try {

            String uriString = uri.toString();
            File myFile = new File(uriString);

            String displayName = null;

            // A content URI takes its name from the provider's DISPLAY_NAME column, and a file URI
            // uses the last segment of its string. Any other scheme leaves the name null, so the
            // method returns null.
            if (uriString.startsWith("content://")) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    cursor.close();
                }
            } else if (uriString.startsWith("file://")) {
                displayName = myFile.getName();
            }

            if (displayName == null) {
                return null;
            }
            // Keeps only the last path element and rejects empty, "." and "..". For example, a
            // reported name of sub/x.csv becomes x.csv, so the copy always lands directly in the
            // cache directory.
            displayName = new File(displayName).getName();
            if (displayName.isEmpty() || ".".equals(displayName) || "..".equals(displayName)) {
                return null;
            }

            // Each extension check uses indexOf on lowercased text, so the expected text may
            // appear anywhere in the name; report.CSV.bak passes a .csv check. A mismatch shows an
            // alert and returns null before anything is copied.
            if (suffix.toLowerCase().indexOf(".jpg") != -1) {
                if (displayName.toLowerCase().indexOf(".jpg") == -1) {
                    String msg = context.getResources().getString(R.string.dropbox_download_failed);
                    AlertDialog alertDialog = StringUtils.createAlertDialog(context, null,
                            context.getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert,
                            msg,
                            context.getResources().getString(R.string.ok),
                            null, null, null);
                    alertDialog.show();
                    return null;
                }
            }
            if (suffix.toLowerCase().indexOf(".csv") != -1) {
                if (displayName.toLowerCase().indexOf(".csv") == -1) {
                    String msg = context.getResources().getString(R.string.dropbox_download_csv);
                    AlertDialog alertDialog = StringUtils.createAlertDialog(context, null,
                            context.getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert,
                            msg,
                            context.getResources().getString(R.string.ok),
                            null, null, null);
                    alertDialog.show();
                    return null;
                }
            }
            if (suffix.toLowerCase().indexOf(".txt") != -1) {
                if (displayName.toLowerCase().indexOf(".txt") == -1) {
                    String msg = context.getResources().getString(R.string.dropbox_download_failed);
                    AlertDialog alertDialog = StringUtils.createAlertDialog(context, null,
                            context.getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert,
                            msg,
                            context.getResources().getString(R.string.ok),
                            null, null, null);
                    alertDialog.show();
                    return null;
                }
            }
            if (suffix.toLowerCase().indexOf(".db") != -1) {
                if (displayName.toLowerCase().indexOf(".db") == -1) {
                    String msg = context.getResources().getString(R.string.import_database_file);
                    AlertDialog alertDialog = StringUtils.createAlertDialog(context, null,
                            context.getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert,
                            msg,
                            context.getResources().getString(R.string.ok),
                            null, null, null);
                    alertDialog.show();
                    return null;
                }
            }
            // The whole content is read into memory before the destination is opened, so a failed
            // read leaves the existing file untouched.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            byte[] buffer = readAllBytes(inputStream);
            inputStream.close();
            File file = new File(context.getExternalCacheDir(), displayName);
            // A .db import goes straight over personal_finance.db rather than into the cache.
            if (suffix.toLowerCase().indexOf(".db") != -1) {
                file= context.getDatabasePath("personal_finance.db");
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer);
            result = displayName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case requestExportDb:
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // On Q and later this is a folder tree; before Q it is a document created by
                    // the picker. writeFileToDocument handles both.
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        File dbFile = this.getDatabasePath("personal_finance.db");
                        boolean success = writeFileToDocument(this, treeUri, dbFile, ".db");
                        String statusStr;
                        if (success) {
                            statusStr = getResources().getString(R.string.export_success);
                        } else {
                            statusStr = getResources().getString(R.string.export_fail);
                        }
                        Toast.makeText(this, statusStr, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case requestImportDb:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                            Uri uri = data.getData();
                            String uriString = uri.toString();
                            File myFile = new File(uriString);

                            String displayName = null;

                            // Looks up the display name the same way resolveDisplayName does. The
                            // .db test below is case-sensitive, though, because this branch does
                            // not lowercase the name.
                            if (uriString.startsWith("content://")) {
                                Cursor cursor = null;
                                try {
                                    cursor = getContentResolver().query(uri, null, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                 } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                     cursor.close();
                                }
                               } else if (uriString.startsWith("file://")) {
                                 displayName = myFile.getName();
                            }
                            if(displayName.indexOf(".db")==-1){	
                                StringUtils.createAlertDialog(context, null,
                                        getResources().getString(R.string.alert),
                                        android.R.drawable.ic_dialog_alert, getResources().getString(R.string.import_database_file),getResources().getString(R.string.ok),
                                        null, null, null).show();

                            }else{
                                // Closes the helper before the picked bytes replace
                                // personal_finance.db. The main screen then starts in a cleared
                                // task, with the current account passed along.
                                database.close();
                                InputStream inputStream = getContentResolver().openInputStream(uri);
                                byte[] buffer = readAllBytes(inputStream);
                                inputStream.close();
                                File file= context.getDatabasePath("personal_finance.db");
                                 FileOutputStream fos = new FileOutputStream(file);
                                 fos.write(buffer);
                                Toast.makeText(context, context.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
                                Intent ret = new Intent(context, ExpenseManager.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("account", account);
                                ret.putExtras(bundle);
                                ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(ret);
                             }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                break;
            case requestExportCsv:
                if (Activity.RESULT_OK == resultCode && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
						// Regenerates the CSV at the moment of export, writes it to the cache,
						// then copies it into the document the user created.
						ExpenseExport.writeFile(getExternalCacheDir().getPath(), "expensemanager.csv", queryExpenses());
                        File source = new File(getExternalCacheDir().getPath(), "expensemanager.csv");
                        boolean status = copyFileToUri(this, uri, source);
                        String statusStr;
                        if (status) {
                            statusStr = getResources().getString(R.string.export_success);
                        } else {
                            statusStr = getResources().getString(R.string.export_fail);
                        }
                        Toast.makeText(this, statusStr, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case requestImportCsv:
            	if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    // Copies the picked file into the cache under its display name, which is why
                    // the import path below is rebuilt from that directory and name.
                    String displayName = resolveDisplayName(context, uri, ".csv");
                    if (displayName != null) {
                        File importFile = new File(this.getExternalCacheDir(),
                                displayName);
                        boolean importSuc = ExpenseExport.importCsv(context, importFile.getPath(), null);
                        if (importSuc) {
                            Toast.makeText(context, context.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();

                            Intent ret = new Intent(context, ExpenseManager.class);
                            // Sets only CLEAR_TOP, unlike the database imports: an ExpenseManager
                            // already in this task comes forward, and the screens above it close.
                            ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(ret);
                            return;
                        }
                    }
                    // Reached when no name could be resolved or the CSV import returned false.
                    Toast.makeText(context, context.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
                }
            	break;
            case requestImportFree:
                   if (  data != null) {
                        try {
                            Uri uri = data.getData();

                            // Same overwrite as requestImportDb, but the returned URI gets no name
                            // or extension check.
                            database.close();
                            InputStream inputStream = getContentResolver().openInputStream(uri);
                            byte[] buffer = readAllBytes(inputStream);
                            inputStream.close();
                            File file= context.getDatabasePath("personal_finance.db");
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(buffer);

                            Toast.makeText(context, context.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
                            Intent ret = new Intent(context, ExpenseManager.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("account", account);
                            ret.putExtras(bundle);
                            ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(ret);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                break;
        }
    }

    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         	// The action bar's Up arrow behaves exactly like the Back button.
         	case android.R.id.home:
             	onBackPressed();
                return true;
        }
	    return super.onOptionsItemSelected(item);
	}
	
}
