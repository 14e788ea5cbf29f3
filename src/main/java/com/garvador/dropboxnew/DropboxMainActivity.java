/*
 * Screen that links the app to a Dropbox account and moves its data both ways. The SQLite
 * database, per-account CSV exports, receipt images and a category list are uploaded into fixed
 * Dropbox folders, and each of those folders can be listed for download. Button handlers set up in
 * onCreate prepare local files, mostly in the external cache directory, and hand them to
 * uploadFile, which runs UploadFileTask on the thread pool. Download buttons call
 * downloadFromDropbox, which lists a folder with FetchMetadataTask and opens DropboxDownloadList
 * with the file names. onResume switches the layout between linked and unlinked states, and most
 * network steps end in a callback that dismisses a spinner and shows a toast.
 */
package com.garvador.dropboxnew;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.MediaStoreHelper;
import app.ui.Colors;
import app.ui.StringUtils;

import com.dropbox.core.android.Auth;
import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.dropbox.DropboxClientFactory;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garvador.dropbox.DropboxDownloadList;

public class DropboxMainActivity extends DropboxBaseActivity {

    /**
     * Holds the activity itself; getActivityContext returns this reference, so every Context
     * handed out by the static helpers below is this activity.
     */
    private Context context = this;

    private Button authButton;
    private TextView dropboxText;
    private LinearLayout loggedInLayout;
    private Button downloadButton;
    private Button uploadButton;
    private Button downloadCsvButton;
    private Button uploadCsvButton;
    private Button downloadReceiptButton;
    private Button uploadReceiptButton;
    private CheckBox enableSyncBox;
    /**
     * Item ids for the two options-menu entries added in onCreateOptionsMenu;
     * onOptionsItemSelected matches them alongside android.R.id.home.
     */
    private final int csvMenuId = 0;
    private final int dbMenuId = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(this, true);

        setContentView(R.layout.dropbox);
        // The action bar can be absent; only when it is present is the Up arrow enabled, and
        // onOptionsItemSelected treats that arrow as back.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This is the button next to our logged in/out status
        authButton = findViewById(R.id.auth_button);
        StringUtils.styleButton(this, authButton, Color.WHITE);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not linked, a click starts the Dropbox OAuth2 flow; onResume updates the
                // labels when the activity comes back to the foreground.
                if (!isLinked())
                    Auth.startOAuth2Authentication(DropboxMainActivity.this, "YOUR_DROPBOX_APP_KEY");
                else {
                    // When linked, the stored access-token is removed from the MY_PORTFOLIO_TITLES
                    // preferences first, then the token is revoked server-side through the client
                    // still held by DropboxClientFactory.
                    SharedPreferences.Editor edit = (DropboxMainActivity.this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)).edit();
                    edit.remove("access-token");
                    edit.apply();
                    edit.commit();
                    DbxClientV2 client = DropboxClientFactory.getClient();
                    try {
                        // The revoke is a blocking network call made directly from the click
                        // handler, so the thread policy is set to permitAll before it.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                .permitAll()
                                .build();
                        StrictMode.setThreadPolicy(policy);
                        client.auth().tokenRevoke();
                    } catch (Exception e) {
                        // A failed revoke is only printed; the screen is still switched to the
                        // unlinked state, because the local token is already gone.
                        e.printStackTrace();
                    }
                    getAuthButton(DropboxMainActivity.this).setText(R.string.dropbox_connect);
                    getLoggedInLayout(DropboxMainActivity.this).setVisibility(View.GONE);
                    getDropboxText(DropboxMainActivity.this).setText(R.string.dropbox_disconnect_msg);
                }
            }
        });

        loggedInLayout = findViewById(R.id.logged_in_display);
        dropboxText = findViewById(R.id.dropbox_text);
        uploadButton = findViewById(R.id.upload_button);
        StringUtils.styleButton(this, uploadButton, Color.WHITE);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the live database file from the app's database directory; if it is missing
                // or not a regular file, a toast is shown and nothing is sent.
                File f = getDatabasePath("personal_finance.db");
                if (f != null && f.isFile()) {
                    callUploadFile(DropboxMainActivity.this, f.getAbsolutePath(), "/ExpenseManagerPro/Database/");
                } else
                    Toast.makeText(getActivityContext(DropboxMainActivity.this), getActivityContext(DropboxMainActivity.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
            }
        });

        downloadButton = findViewById(R.id.download_button);
        StringUtils.styleButton(this, downloadButton, Color.WHITE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each download button lists the same Dropbox folder that its matching upload
                // button writes to.
                callDownloadFromDropbox(DropboxMainActivity.this, "/ExpenseManagerPro/Database/");
            }
        });

        uploadCsvButton = findViewById(R.id.upload_csv_button);
        StringUtils.styleButton(this, uploadCsvButton, Color.WHITE);
        uploadCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account names come from the MY_ACCOUNT_NAMES setting as a comma list, defaulting
                // to "Personal Expense"; appending ",All" adds one more export named All. Example:
                // "Personal Expense,Travel" becomes [Personal Expense, Travel, All], giving three
                // CSV files and three separate uploads.
                ExpenseDatabase db = new ExpenseDatabase(getActivityContext(DropboxMainActivity.this));
                String accountNames = ExpenseUtils.getSetting(getActivityContext(DropboxMainActivity.this), db,
                        "MY_ACCOUNT_NAMES", "Personal Expense");
                accountNames += ",All";
                String accountNameArray[] = accountNames.split(",");
                for (int i=0; i < accountNameArray.length; i++) {
                    // Each export is written to the external cache as <account>.csv and checked at
                    // that exact path before upload; uploadFile deletes that cache copy after a
                    // successful upload.
                    DateUtils.exportCsv(db, accountNameArray[i], getExternalCacheDir().getPath());
                    File f = new File(getExternalCacheDir().getPath() + "/" + accountNameArray[i] + ".csv");
                    if (!f.isFile())
                        Toast.makeText(getActivityContext(DropboxMainActivity.this), R.string.import_no_file, Toast.LENGTH_LONG).show();
                    else
                        callUploadFile(DropboxMainActivity.this, f.getAbsolutePath(), "/ExpenseManagerPro/CSV/");
                }
            }
        });

        downloadCsvButton = findViewById(R.id.download_csv_button);
        StringUtils.styleButton(this, downloadCsvButton, Color.WHITE);
        downloadCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDownloadFromDropbox(DropboxMainActivity.this, "/ExpenseManagerPro/CSV/");
            }
        });

        uploadReceiptButton = findViewById(R.id.upload_receipt_button);
        StringUtils.styleButton(this, uploadReceiptButton, Color.WHITE);
        uploadReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API R, receipts are plain files in Colors.receiptDir and uploadNewFiles
                // compares them with the Dropbox folder. From API R on, they are read through
                // MediaStore instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    File f = new File(Colors.receiptDir);
                    String[] files = f.list();
                    if (files == null || files.length == 0) {
                        StringUtils.createAlertDialog(getActivityContext(DropboxMainActivity.this), null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.import_no_file), getResources().getString(R.string.ok), null, null, null).show();
                        return;
                    }

                    callUploadNewFiles(DropboxMainActivity.this, "/ExpenseManagerPro/Receipt/");
                } else {
                    // Images are looked up by name under the Pictures/ExpenseManager relative
                    // path; a null or empty result shows the same alert as the file branch.
                    List<String> imageUrls = MediaStoreHelper.listImageNames(getActivityContext(DropboxMainActivity.this), "Pictures/ExpenseManager");
                    if (imageUrls == null || imageUrls.size() == 0) {
                        StringUtils.createAlertDialog(getActivityContext(DropboxMainActivity.this), null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.import_no_file), getResources().getString(R.string.ok), null, null, null).show();
                        return;
                    }

                    for (int i = 0; i < imageUrls.size(); i++) {
                        try {
                            String name = imageUrls.get(i);
                            Uri imageUrl = MediaStoreHelper.findImageUri(getActivityContext(DropboxMainActivity.this), imageUrls.get(i));
                            ContentResolver resolver = getActivityContext(DropboxMainActivity.this).getContentResolver();
                            // Each image is decoded to a Bitmap and re-encoded as JPEG at quality
                            // 100 into a cache file of the same name, so that uploadFile gets a
                            // filesystem path. Only names ending in .jpg are sent, and every such
                            // image is sent with no check against names already on Dropbox.
                            Bitmap selectedImage = MediaStore.Images.Media.getBitmap(resolver, imageUrl);
                            if (imageUrl != null && selectedImage != null && name.endsWith(".jpg")) {
                                File file = new File(getExternalCacheDir(), name);
                                OutputStream f = new BufferedOutputStream(new FileOutputStream(file));
                                selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, f);
                                f.close();
                                callUploadFile(DropboxMainActivity.this, file.getAbsolutePath(), "/ExpenseManagerPro/Receipt/");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        downloadReceiptButton = findViewById(R.id.download_receipt_button);
        StringUtils.styleButton(this, downloadReceiptButton, Color.WHITE);
        downloadReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDownloadFromDropbox(DropboxMainActivity.this, "/ExpenseManagerPro/Receipt/");
            }
        });

        Button uploadCategoryButton = findViewById(R.id.upload_category_button);
        Button downloadCategoryButton = findViewById(R.id.download_category_button);
        StringUtils.styleButton(this, uploadCategoryButton, Color.WHITE);
        StringUtils.styleButton(this, downloadCategoryButton, Color.WHITE);
        uploadCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            // Categories and their child items are loaded from the database and written one line
            // per category, with children joined by commas. Example: Food with [Lunch, Dinner] and
            // Car with [Fuel] gives "Food/Lunch,Dinner" and then "Car/Fuel" on the next line. The
            // empty-string check keeps a newline from leading the first line.
            ArrayList<String> categoryList = new ArrayList<>();
            HashMap<String, ArrayList<String>> childList = new HashMap<>();
            ExpenseBudgetAdd.loadCategories(new ExpenseDatabase(DropboxMainActivity.getActivityContext(DropboxMainActivity.this)), categoryList, childList);
            String s = "";
            for (int i=0; i < categoryList.size(); i++) {
                String category = categoryList.get(i);
                ArrayList<String> categoryDetails = childList.get(category);
                if ("".equals(s))
                    s = category + "/" + StringUtils.join(categoryDetails, ",");
                else
                    s += "\n" + category + "/" + StringUtils.join(categoryDetails, ",");
            }
            // The text goes to category.txt in the external cache. Both upload and download here
            // use /ExpenseManager/Category/, outside the /ExpenseManagerPro/ tree used by the
            // other buttons.
            ExpenseExport.writeFile(getExternalCacheDir().getPath(), "category.txt", s);
            File f = new File(getExternalCacheDir().getPath() + "/category.txt");
            if (!f.isFile())
                Toast.makeText(DropboxMainActivity.this, DropboxMainActivity.getActivityContext(DropboxMainActivity.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
            else
                callUploadFile(DropboxMainActivity.this, f.getAbsolutePath(), "/ExpenseManager/Category/");
            }
        });
        downloadCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDownloadFromDropbox(DropboxMainActivity.this, "/ExpenseManager/Category/");
            }
        });

        Button uploadAllButton = findViewById(R.id.upload_all);
        uploadAllButton.setText(getResources().getString(R.string.upload_all) + ": DB + CSV + " + getResources().getString(R.string.receipt));
        StringUtils.styleButton(this, uploadAllButton, Color.WHITE);
        uploadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Firing the three click handlers in order only starts their uploads. Each handler
                // launches its own background tasks and spinner, so the transfers can overlap and
                // no combined result is reported.
                uploadButton.performClick();
                uploadCsvButton.performClick();
                uploadReceiptButton.performClick();
            }
        });

        enableSyncBox = findViewById(R.id.enableSync);
        // AUTO_SYNC lives in the same MY_PORTFOLIO_TITLES preferences as the access token; the
        // editor is created once here and reused by the listener on every toggle.
        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_MULTI_PROCESS);
        final SharedPreferences.Editor edit = prefs.edit();
        boolean checked = prefs.getBoolean("AUTO_SYNC", false);
        enableSyncBox.setChecked(checked);

        enableSyncBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean b = enableSyncBox.isChecked();
                // Turning sync on first shows an informational alert, but the value is stored
                // immediately either way; turning it off stores false without a prompt.
                if (b) {
                    String msg = getResources().getString(R.string.dropbox_sync_alert);
                    StringUtils.createAlertDialog(getActivityContext(DropboxMainActivity.this), null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg,  getResources().getString(R.string.ok), null, null, null).show();
                }
                edit.putBoolean("AUTO_SYNC", b);
                edit.commit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The two iOS download entries are added only when isLinked is true while the menu is
        // being built.
        if (isLinked()) {
            menu.add(0, csvMenuId, 0, "iOS CSV").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, dbMenuId, 0, "iOS DB").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String dir;
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == csvMenuId) {
            dir = "/Apps/ExpenseManager-iOS/csv/";
            downloadFromDropbox(dir);
        } else if (id == dbMenuId) {
            dir = "/Apps/ExpenseManager-iOS/db/";
            downloadFromDropbox(dir);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fetched account is not used on success; only a failure is logged.
     */
    @Override
    protected void onDropboxLinked() {
        // Fetch the current account info
        (new FetchAccountTask(DropboxClientFactory.getClient(), new FetchAccountTask.Callback() {
            @Override
            public void onSuccess(com.dropbox.core.v2.users.FullAccount result) {}
            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        })).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the OAuth flow, so the button label,
        // the visibility of the transfer controls and the status text follow the current link
        // state.
        if (isLinked()) {
            authButton.setText(R.string.dropbox_disconnect);
            loggedInLayout.setVisibility(View.VISIBLE);
            dropboxText.setText(R.string.dropbox_connect_msg);
        }
        else {
            authButton.setText(R.string.dropbox_connect);
            loggedInLayout.setVisibility(View.GONE);
            dropboxText.setText(R.string.dropbox_disconnect_msg);
        }
    }

    private void uploadNewFiles(String uriString) {
        // Unlike the other two spinners, this one can be cancelled by the user; cancelling only
        // hides it, and the tasks keep running.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();

        // Lists the remote folder given by uriString, keeping file entries and skipping folders,
        // from this one result. Each local receipt whose name is not in that list is then
        // uploaded.
        FetchMetadataTask fetchMetadataTask = new FetchMetadataTask(DropboxClientFactory.getClient(), new FetchMetadataTask.Callback() {
            @Override
            public void onSuccess(ListFolderResult result) {
                ArrayList<String> files = new ArrayList<>();
                List<Metadata> entries = result.getEntries();
                for (int i=0; i < entries.size(); i++) {
                    if (entries.get(i) instanceof FileMetadata) {
                        files.add(entries.get(i).getName());
                    }
                }
                // The uploads run on a background AsyncTask; onPostExecute then dismisses the
                // spinner on the UI thread.
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... args) {
                        File f = new File(Colors.receiptDir);
                        String[] names = f.list();
                        boolean failed = false;
                        for (String name : names) {
                            // A failure on one file is printed and the loop continues; the error
                            // toast is then shown instead of the success toast.
                            try {
                                if (!files.contains(name)) {
                                    File file = new File(Colors.receiptDir + name);
                                    FileInputStream in = new FileInputStream(file);
                                    if (name != null) {
                                        // Uploads always go to /ExpenseManagerPro/Receipt/ plus
                                        // the file name, overwriting any remote file with that
                                        // name.
                                        DropboxClientFactory.getClient().files().uploadBuilder("/ExpenseManagerPro/Receipt/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                                    }
                                    in.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                        // Returns null on full success and the marker "error" when any file
                        // failed; onPostExecute only tests for non-null.
                        return failed ? "error" : null;
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (path != null)
                            Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivityContext(DropboxMainActivity.this), R.string.dropbox_upload_successful, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        });
        fetchMetadataTask.execute(uriString);
    }

    /**
     * Lists a Dropbox folder and, when it holds files, opens DropboxDownloadList with their names
     * and the folder path as extras; subfolders are ignored. The spinner is dismissed as soon as
     * the first page arrives, before any further pages are fetched.
     */
    private void downloadFromDropbox(String dir) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
        FetchMetadataTask fetchMetadataTask = new FetchMetadataTask(DropboxClientFactory.getClient(), new FetchMetadataTask.Callback() {
            @Override
            public void onSuccess(ListFolderResult result) {
                progressDialog.dismiss();
                List<Metadata> entries = result.getEntries();
                ArrayList<String> files = new ArrayList<>();
                // Pages with the cursor until getHasMore() is false or a continuation call fails;
                // the continuation calls run inside this callback.
                while (true) {
                    try {
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i) instanceof FileMetadata) {
                                files.add(entries.get(i).getName());
                            }
                        }
                        if (result.getHasMore()) {
                            String cursor = result.getCursor();
                            result = DropboxClientFactory.getClient().files().listFolderContinue(cursor);
                            entries = result.getEntries();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Names are sorted in descending order, so b.csv, a.csv, c.csv shows as c.csv,
                // b.csv, a.csv. An empty list shows the no-file toast instead of opening the list
                // screen.
                Collections.sort(files, Collections.reverseOrder());
                if (files.size() == 0) {
                    Toast.makeText(getActivityContext(DropboxMainActivity.this), getActivityContext(DropboxMainActivity.this).getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivityContext(DropboxMainActivity.this), DropboxDownloadList.class);
                    Bundle extras = new Bundle();
                    extras.putStringArrayList("files", files);
                    extras.putString("dropboxPath", dir);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        });
        fetchMetadataTask.execute(dir);
    }

    /**
     * Uploads one local file at fileUri into the Dropbox folder path through UploadFileTask. The
     * thread-pool executor lets several uploads started by one click, such as the per-account
     * CSVs, run in parallel instead of queuing on the serial executor.
     */
    private void uploadFile(String fileUri, String path) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();

        UploadFileTask uploadFileTask = new UploadFileTask(this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onSuccess(FileMetadata result) {
                progressDialog.dismiss();
                // The success toast shows the name, the size and the client-modified time taken
                // from the returned metadata.
                String message = result.getName() + " size " + result.getSize() + " modified " +
                        DateFormat.getDateTimeInstance().format(result.getClientModified());
                Toast.makeText(DropboxMainActivity.this, message, Toast.LENGTH_SHORT).show();
                // Remove tmp file created prior to uploading.
                File file = new File(getExternalCacheDir(), result.getName());
                // Only a file with this name in the external cache is matched; the database file
                // in the database directory is not touched.
                if (file.exists())
                    file.delete();
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        });
        uploadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri, path);
    }

    /**
     * These static accessors and call-through helpers give the anonymous listeners access to
     * private fields and methods through an explicit activity argument.
     */
    static LinearLayout getLoggedInLayout(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.loggedInLayout;
    }

    static TextView getDropboxText(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.dropboxText;
    }

    static CheckBox getEnableSyncBox(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.enableSyncBox;
    }

    static Button getUploadReceiptButton(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.uploadReceiptButton;
    }

    static Button getUploadButton(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.uploadButton;
    }

    static Button getUploadCsvButton(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.uploadCsvButton;
    }

    static Button getAuthButton(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.authButton;
    }

    static Context getActivityContext(DropboxMainActivity dropboxMainActivity) {
        return dropboxMainActivity.context;
    }

    static void callUploadNewFiles(DropboxMainActivity dropboxMainActivity, String uriString) {
        dropboxMainActivity.uploadNewFiles(uriString);
    }

    static void callDownloadFromDropbox(DropboxMainActivity dropboxMainActivity, String dir) {
        dropboxMainActivity.downloadFromDropbox(dir);
    }

    static void callUploadFile(DropboxMainActivity dropboxMainActivity, String fileUri, String path) {
        dropboxMainActivity.uploadFile(fileUri, path);
    }
}
