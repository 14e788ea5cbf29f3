/*
 * Moves the expense data between the device and Google Drive in both directions: the database
 * file, CSV exports of chosen accounts, receipt images and a category list. Uploads are staged as
 * files in the external cache directory and handed to the Drive app with a send Intent, or sent as
 * lists of receipt URIs. Downloads open the system document picker with a request code, and
 * onActivityResult uses that code to pick the import routine for the returned URI. The listeners
 * wired in onCreate reach the private helpers and the shared database through the static
 * forwarding methods at the end of the class. The receipt paths split on Android R: older releases
 * use a plain directory and newer ones use MediaStore images.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.MediaStoreHelper;
import app.ui.Colors;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveApp extends AppCompatActivity {

    /**
     * The four pick codes must stay distinct, because onActivityResult uses the request code alone
     * to decide how to import the returned document.
     */
    private static final int PICK_FILE_REQUEST = 11;
    private static final int PICK_CSV_FILE_REQUEST = 12;
    private static final int PICK_MULTI_FILE_REQUEST = 13;
    private static final int PICK_CATEGORY_REQUEST = 14;
    /**
     * Upload results come back under this code, and onActivityResult ignores them by falling
     * through to its default branch.
     */
    private static final int UPLOAD_REQUEST = 15;
    /**
     * Holds the activity itself. The dialog builders, FileProvider calls and toasts all get it
     * through getAppContext.
     */
    private Context context = this;
    /**
     * Static, so the listeners and the forwarding helpers can reach it through getDatabase(). Each
     * onCreate replaces it, so it is null until the first onCreate has run.
     */
    private static ExpenseDatabase database;

    /**
     * Replaces the categories with the file's "category/item1,item2" lines through OneDrive's
     * import, which leaves the table as it was when the file cannot be read.
     */
    private void importCategories(String fileName) {
        // A toast appears only when the import reports true. A false result ends silently, with no
        // message.
        if (OneDrive.importCategoriesFromFile(this, database, fileName)) {
            showToast(getResources().getString(R.string.dropbox_download_successful));
        }
    }

    /**
     * Lets the user choose one openable document of any MIME type. The request code is passed
     * through unchanged, so the result is routed in onActivityResult.
     */
    private void openPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Same as openPicker, but EXTRA_ALLOW_MULTIPLE lets the picker return several URIs at once, in
     * ClipData instead of getData().
     */
    private void openMultiPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the receipt from the external cache directory under its resolved display name, using
     * ".jpg" as the default extension. Any exception is caught here, so one failing receipt in a
     * multi-selection does not stop the rest.
     */
    private void importReceipt(Uri selectedDrive) {
        String imported = "";
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                // Colors.receiptDir is joined to the file name with no separator, so it has to end
                // with a path separator.
                String localRestorePath = Colors.receiptDir;
                imported = ExpenseDataBackupNew.resolveDisplayName(context, selectedDrive, ".jpg");
                File imgFileImport = new File(getExternalCacheDir().getPath() + "/" + imported);
                File imgFileRestore = new File(localRestorePath + imported);
                // Before Android R the receipt is only copied into the receipt directory. No toast
                // is shown on this branch.
                boolean imageImportResult = StringUtils.copyFile(imgFileImport, imgFileRestore);
            } else {
                imported = ExpenseDataBackupNew.resolveDisplayName(context, selectedDrive, ".jpg");
                File imgFileImport = new File(getExternalCacheDir().getPath() + "/" + imported);
                // From Android R the cached file is exposed through the app's FileProvider
                // authority, package name plus ".fileprovider", and decoded to a Bitmap. The
                // Bitmap is then written to the shared Pictures collection by MediaStoreHelper.
                Uri picUri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imgFileImport);
                Bitmap imgFileRestore = MediaStore.Images.Media.getBitmap(getContentResolver(), picUri);
                MediaStoreHelper.saveBitmapToPictures(context, imgFileRestore, imported);
                showToast(getResources().getString(R.string.dropbox_download_successful));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports only the rows whose account is in the comma-separated list, oldest first by the
     * expensed column. The CSV text is written to the cache and then shared.
     */
    private void exportAccounts(ExpenseDatabase database, String accounts) {
        // The account names arrive comma-separated and are quoted by toQuotedList to form the SQL
        // IN list. An empty selection therefore yields an IN clause built from an empty string.
        String whereClause = "account in (" + ExpenseUtils.toQuotedList(accounts) + ")";
        String records = ExpenseAccountActivities.loadTransactions(database, whereClause, new ArrayList<>(), true, "expensed ASC");
        // The name is today's date followed by "_expensemanager.csv". A second export on the same
        // day reuses the same cache file name.
        String formFileName = StringUtils.formatNow("yyyy-MM-dd") + "_expensemanager.csv";
        ExpenseExport.writeFile(getExternalCacheDir().getPath(), formFileName, records);
        File file = new File(getExternalCacheDir().getPath() + "/" + formFileName);
        // The isFile check is the only sign here that writeFile produced output. Without it, a
        // missing file would be handed to FileProvider.
        if (!file.isFile()) {
            Toast.makeText(context, context.getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
        } else {
            uploadFile(file, "text/csv");
        }
    }

    /**
     * Sends one file with ACTION_SEND, limited by setPackage to the com.google.android.apps.docs
     * package. The file is shared as a FileProvider URI with a read grant.
     */
    private void uploadFile(File fileToUpload, String type) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(type);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage("com.google.android.apps.docs");
            Intent target = Intent.createChooser(shareIntent, "Upload file...");
            // getUriForFile throws if the file lies outside the provider's configured paths. The
            // catch below then logs it and nothing is launched.
            shareIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileToUpload));
            startActivityForResult(target, UPLOAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadFiles(ArrayList<Uri> uriArray) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("*/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage("com.google.android.apps.docs");
            Intent target = Intent.createChooser(shareIntent, "Upload file...");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriArray);
            startActivityForResult(target, UPLOAD_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it. The application context keeps
     * the toast independent of this activity's window.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch reads the returned Intent, so without it nothing is imported. The
        // resultCode is not consulted.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case PICK_FILE_REQUEST:
                try {
                    Uri selectedDrive = data.getData();
                    // The display name is resolved with ".db" as the default extension. A success
                    // toast follows once that call returns without throwing.
                    String filePath = ExpenseDataBackupNew.resolveDisplayName(context, selectedDrive, ".db");
                    showToast(getResources().getString(R.string.dropbox_download_successful));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PICK_CSV_FILE_REQUEST:
                try {
                    Uri selectedDrive = data.getData();
                    String filePath = ExpenseDataBackupNew.resolveDisplayName(context, selectedDrive, ".csv");
                    // The CSV is read from the cache path under the resolved name. The boolean
                    // result selects between the success toast and the import_fail toast.
                    boolean importResult = ExpenseExport.importCsv(context, getExternalCacheDir().getPath() + "/" + filePath, null);
                    if (importResult == true) {
                        showToast(getResources().getString(R.string.dropbox_download_successful));
                    } else {
                        showToast(getResources().getString(R.string.import_fail));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PICK_MULTI_FILE_REQUEST:
                try {
                    // ClipData is filled when several files were picked, and getData() is used for
                    // a single pick. Each URI is imported in turn by importReceipt.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri selectedDrive = clipData.getItemAt(i).getUri();
                            importReceipt(selectedDrive);
                        }
                    } else {
                        Uri selectedDrive = data.getData();
                        importReceipt(selectedDrive);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PICK_CATEGORY_REQUEST:
                try {
                    Uri selectedDrive = data.getData();
                    // The category file name is resolved with ".txt" as the default extension. It
                    // is then passed to importCategories, which works from the file name alone.
                    String filePath = ExpenseDataBackupNew.resolveDisplayName(context, selectedDrive, ".txt");
                    importCategories(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies the theme before setContentView, then opens the database and wires the eight
     * buttons. The whole setup is in one try block, so any exception leaves the later buttons
     * without listeners.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);
        setContentView(R.layout.google_drive_app);
        setTitle("Google Drive App");
        try {
            // This assignment sets the shared static that every listener reads through
            // getDatabase().
            database = new ExpenseDatabase(this);
            Button uploadButton = (Button) this.findViewById(R.id.upload_button);
            Button uploadButtonCsv = (Button) this.findViewById(R.id.upload_csv_button);
            Button uploadButtonReceipt = (Button) this.findViewById(R.id.upload_receipt_button);
            Button downloadButton = (Button) this.findViewById(R.id.download_button);
            Button downloadButtonCsv = (Button) this.findViewById(R.id.download_csv_button);
            Button downloadButtonReceipt = (Button) this.findViewById(R.id.download_receipt_button);
            Button uploadButtonCategory = (Button) this.findViewById(R.id.upload_category_button);
            Button downloadButtonCategory = (Button) this.findViewById(R.id.download_category_button);
            StringUtils.styleButton(this, uploadButton, -1);
            StringUtils.styleButton(this, uploadButtonCsv, -1);
            StringUtils.styleButton(this, uploadButtonReceipt, -1);
            StringUtils.styleButton(this, downloadButton, -1);
            StringUtils.styleButton(this, downloadButtonCsv, -1);
            StringUtils.styleButton(this, downloadButtonReceipt, -1);
            StringUtils.styleButton(this, uploadButtonCategory, -1);
            StringUtils.styleButton(this, downloadButtonCategory, -1);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Copies the live database file, personal_finance.db, to a date-named
                        // ".db" file in the cache before uploading. The copy runs before the
                        // checks, so a failed copy and a missing source both lead to the
                        // import_no_file toast.
                        File dbFile = getDatabasePath("personal_finance.db");
                        String formFileName = StringUtils.formatNow("yyyy-MM-dd") + ".db";
                        File exportFile = StringUtils.createFile(getExternalCacheDir().getAbsolutePath(), formFileName);
                        boolean exportResult = StringUtils.copyFile(dbFile, exportFile);
                        if ((dbFile == null) || (!dbFile.isFile()) || (exportResult == false)) {
                            Toast.makeText(getAppContext(GoogleDriveApp.this), getAppContext(GoogleDriveApp.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
                        } else {
                            uploadFileFor(GoogleDriveApp.this, exportFile, "*/*");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            uploadButtonCsv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // MY_ACCOUNT_NAMES holds comma-separated account names and falls back to
                    // "Personal Expense". Each name becomes one checkbox row, and checkedItems
                    // tracks the rows by the same index.
                    String accounts = ExpenseUtils.getSetting(getAppContext(GoogleDriveApp.this), getDatabase(), "MY_ACCOUNT_NAMES", "Personal Expense");
                    final String[] items = accounts.split(",");
                    final ArrayList seletedItems = new ArrayList();
                    final ArrayList selectedAccount = new ArrayList();
                    final boolean[] checkedItems = new boolean[items.length];
                    new AlertDialog.Builder(getAppContext(GoogleDriveApp.this))
                        .setTitle(R.string.please_select)
                        .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkedItems[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String selectedAccounts = "";
                                // Rebuilds a comma list from the checked rows in display order.
                                // For example, with items A,B,C and A and C checked, the result is
                                // "A,C". If nothing is checked, the list is the empty string.
                                for (int i = 0; i < checkedItems.length; i++) {
                                    if (checkedItems[i]) {
                                        if ("".equals(selectedAccounts)) {
                                            selectedAccounts = items[i];
                                        } else {
                                            selectedAccounts = selectedAccounts + "," + items[i];
                                        }
                                    }
                                }
                                exportAccountsFor(GoogleDriveApp.this, getDatabase(), selectedAccounts);
                            }
                        })
                        .setNegativeButton(R.string.all_accounts, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The "all accounts" button passes the setting string unchanged,
                                // so every configured account is exported.
                                exportAccountsFor(GoogleDriveApp.this, getDatabase(), accounts);
                            }
                        })
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                }
            });
            uploadButtonReceipt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        final ArrayList seletedItems = new ArrayList();
                        final ArrayList selectedAccount = new ArrayList();
                        File localRestoreFolder = new File(Colors.receiptDir);
                        // list() returns null when the path is not a readable directory. Both null
                        // and an empty listing end here with the no-file toast.
                        if (localRestoreFolder.list() == null || localRestoreFolder.list().length == 0) {
                            Toast.makeText(getAppContext(GoogleDriveApp.this), getAppContext(GoogleDriveApp.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
                            return;
                        }
                        final String items[] = localRestoreFolder.list();
                        final boolean[] checkedItems = new boolean[items.length];
                        new AlertDialog.Builder(getAppContext(GoogleDriveApp.this))
                            .setTitle(R.string.please_select)
                            .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<Uri> uriArray = new ArrayList<Uri>();
                                    // Only the checked file names are turned into FileProvider
                                    // URIs, and the chosen set is uploaded in one send.
                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            String filename = items[i];
                                            File imgFileRestore = new File(Colors.receiptDir + filename);
                                            Uri fileUri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imgFileRestore);
                                            uriArray.add(fileUri);
                                        }
                                    }
                                    uploadFiles(uriArray);
                                }
                            })
                            .setNegativeButton(R.string.upload_all, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<Uri> uriArray = new ArrayList<Uri>();
                                    // The upload-all button ignores the checkboxes and shares
                                    // every file in the listing.
                                    for (int i = 0; i < items.length; i++) {
                                        String filename = items[i];
                                        File imgFileRestore = new File(Colors.receiptDir + filename);
                                        Uri fileUri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imgFileRestore);
                                        uriArray.add(fileUri);
                                    }
                                    uploadFiles(uriArray);
                                }
                            })
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                    } else {
                        // From Android R the receipts are listed as MediaStore image names under
                        // Pictures/ExpenseManager. Each name is turned back into a content URI by
                        // findImageUri when it is chosen.
                        final List<String> items = MediaStoreHelper.listImageNames(getAppContext(GoogleDriveApp.this), "Pictures/ExpenseManager");
                        final boolean[] checkedItems = new boolean[items.size()];
                        new AlertDialog.Builder(getAppContext(GoogleDriveApp.this))
                            .setTitle(R.string.please_select)
                            .setMultiChoiceItems(items.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<Uri> uriArray = new ArrayList<Uri>();
                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            String filename = items.get(i);
                                            Uri fileUri = MediaStoreHelper.findImageUri(getAppContext(GoogleDriveApp.this), filename);
                                            uriArray.add(fileUri);
                                        }
                                    }
                                    uploadFiles(uriArray);
                                }
                            })
                            .setNegativeButton(R.string.upload_all, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ArrayList<Uri> uriArray = new ArrayList<Uri>();
                                    for (int i = 0; i < items.size(); i++) {
                                        String filename = items.get(i);
                                        Uri fileUri = MediaStoreHelper.findImageUri(getAppContext(GoogleDriveApp.this), filename);
                                        uriArray.add(fileUri);
                                    }
                                    uploadFiles(uriArray);
                                }
                            })
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                    }
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The category download is routed back through onActivityResult by
                    // PICK_FILE_REQUEST, like the CSV and receipt downloads below it.
                    launchPicker(GoogleDriveApp.this, PICK_FILE_REQUEST);
                }
            });
            downloadButtonCsv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchPicker(GoogleDriveApp.this, PICK_CSV_FILE_REQUEST);
                }
            });
            downloadButtonReceipt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchMultiPicker(GoogleDriveApp.this, PICK_MULTI_FILE_REQUEST);
                }
            });
            uploadButtonCategory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ArrayList<String> catlist = new ArrayList<String>();
                    HashMap<String, ArrayList<String>> catItemMap = new HashMap<String, ArrayList<String>>();
                    // loadCategories fills the category list and a map from each category to its
                    // items. The list gives the line order and the map gives each line's items.
                    ExpenseBudgetAdd.loadCategories(getDatabase(), catlist, catItemMap);
                    String categoryInfo = "";
                    // Builds one "category/item1,item2" line per category, separated by newlines.
                    // For example, Food with Lunch and Dinner, then Travel with Taxi, gives
                    // "Food/Lunch,Dinner\nTravel/Taxi". This matches the format importCategories
                    // reads back.
                    for (int i = 0; i < catlist.size(); i++) {
                        String category = catlist.get(i);
                        ArrayList<String> items = catItemMap.get(category);
                        if ("".equals(categoryInfo)) {
                            categoryInfo = category + "/" + StringUtils.join(items, ",");
                        } else {
                            categoryInfo = categoryInfo + "\n" + category + "/" + StringUtils.join(items, ",");
                        }
                    }
                    // Named with today's date and "_category.txt", then written to the external
                    // cache before upload.
                    String formFileName = StringUtils.formatNow("yyyy-MM-dd") + "_category.txt";
                    ExpenseExport.writeFile(getExternalCacheDir().getPath(), formFileName, categoryInfo);
                    File file = new File(getExternalCacheDir().getPath() + "/" + formFileName);
                    if (!file.isFile()) {
                        Toast.makeText(getAppContext(GoogleDriveApp.this), getAppContext(GoogleDriveApp.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
                    } else {
                        uploadFileFor(GoogleDriveApp.this, file, "*/*");
                    }
                }
            });
            downloadButtonCategory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchPicker(GoogleDriveApp.this, PICK_CATEGORY_REQUEST);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the context field, which is this activity. The anonymous listeners use it so their
     * dialogs and toasts attach to the activity.
     */
    static Context getAppContext(GoogleDriveApp googleDriveApp) {
        return googleDriveApp.context;
    }

    /**
     * The static forwarders below let the listeners and other code reach the private picker,
     * export and upload methods through an explicit activity reference.
     */
    static void launchPicker(GoogleDriveApp googleDriveApp, int requestCode) {
        googleDriveApp.openPicker(requestCode);
    }

    static void launchMultiPicker(GoogleDriveApp googleDriveApp, int requestCode) {
        googleDriveApp.openMultiPicker(requestCode);
    }

    static void exportAccountsFor(GoogleDriveApp googleDriveApp, ExpenseDatabase database, String accounts) {
        googleDriveApp.exportAccounts(database, accounts);
    }

    static void uploadFileFor(GoogleDriveApp googleDriveApp, File file, String mimeType) {
        googleDriveApp.uploadFile(file, mimeType);
    }

    static void uploadFilesFor(GoogleDriveApp googleDriveApp, ArrayList uriList) {
        googleDriveApp.uploadFiles(uriList);
    }

    /**
     * Returns the shared database set in onCreate. It is null before the first onCreate.
     */
    static ExpenseDatabase getDatabase() {
        return database;
    }

}
