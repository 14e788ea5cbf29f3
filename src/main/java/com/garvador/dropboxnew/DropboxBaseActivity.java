/*
 * Keeps the app's personal_finance.db in step with a copy in Dropbox, using the token stored under
 * access-token in the MY_PORTFOLIO_TITLES preferences. restoreDatabase and autoSync read that
 * token, initialise DropboxClientFactory, and pass its shared client to downloadDatabase or
 * uploadDatabase. DB_MODIFIED holds the remote client-modified time of the last applied download,
 * so an unchanged remote file is not fetched again. onResume finds or obtains a token, stores it,
 * and hands it to subclasses through onDropboxLinked.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import app.dropbox.DropboxClientFactory;
import app.ui.StringUtils;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

public abstract class DropboxBaseActivity extends AppCompatActivity {

    /**
     * Returns true only when the downloaded file has been renamed over the local database. A
     * matching timestamp, a missing or empty remote file, or any exception gives false; that
     * includes a ClassCastException when downloadPath names a folder.
     */
    public static boolean downloadDatabase(Context context, DbxClientV2 dropboxPassedClient, String downloadPath, String dbModified) {
        boolean downloaded = false;
        try {
            String databasePath = "personal_finance.db";
            FileMetadata fileMetadata = (FileMetadata) dropboxPassedClient.files().getMetadata(downloadPath);

            if (fileMetadata != null && fileMetadata.getSize() != 0) {

                // Compares the text of the Date, so it matches only values saved with the same
                // toString formatting, which the save after a successful rename uses.
                if(fileMetadata.getClientModified().toString().equalsIgnoreCase(dbModified)) {
                    return false;
                }

                dropboxPassedClient.files().downloadBuilder(downloadPath).start().close();
                File path = new File(context.getCacheDir().getAbsolutePath());
                File file = new File(path, fileMetadata.getName());
                FileOutputStream outputStream = new FileOutputStream(file);
                // Fetching by the revision from the metadata above keeps the bytes written and the
                // timestamp saved below from the same version.
                dropboxPassedClient.files().download(fileMetadata.getPathLower(), fileMetadata.getRev()).download(outputStream);
                outputStream.close();
                // renameTo reports failure by returning false. DB_MODIFIED is then not updated,
                // and the next call downloads again.
                downloaded = file.renameTo(context.getDatabasePath(databasePath));
                if(downloaded){
                    StringUtils.savePreference(context, "DB_MODIFIED", fileMetadata.getClientModified().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloaded;
    }

    /**
     * With no stored token it returns false before any Dropbox call. Otherwise it downloads only
     * when the remote timestamp differs from DB_MODIFIED.
     */
    public static boolean restoreDatabase(Context context,String from) {
        boolean downloadSucceeded = false;
        try {
            SharedPreferences mPrefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS);
            String accessToken = mPrefs.getString("access-token", null);
            if (accessToken == null) return false;
            DropboxClientFactory.init(accessToken);

            String dbModified = mPrefs.getString("DB_MODIFIED",null);
            String downloadPath = "/ExpenseManagerPro/Database/personal_finance.db";
            downloadSucceeded = DropboxBaseActivity.downloadDatabase(context, DropboxClientFactory.getClient(), downloadPath, dbModified);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadSucceeded;
    }

    /**
     * The factory gets the token before the subclass hook runs, so onDropboxLinked runs only after
     * init has received it.
     */
    private void applyAccessToken(String accessToken) {
        DropboxClientFactory.init(accessToken);
        onDropboxLinked();
    }

    /**
     * SYNC_FLAG wins: when set, the local database is uploaded if it exists and AUTO_SYNC is
     * ignored. A download happens only with SYNC_FLAG false and AUTO_SYNC true. No token, or
     * neither flag, returns false.
     */
    public static boolean autoSync(Context context) {
        boolean succeeded = false;
        SharedPreferences mPrefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS);
        boolean sync = mPrefs.getBoolean("SYNC_FLAG",false);
        boolean autoSync = mPrefs.getBoolean("AUTO_SYNC", false);
        String accessToken = mPrefs.getString("access-token", null);
        if (accessToken == null) return false;
        DropboxClientFactory.init(accessToken);

        if (sync) {
            File dbFileFolder = context.getDatabasePath("personal_finance.db");
            if (dbFileFolder != null && dbFileFolder.exists()) {
                succeeded = uploadDatabase(context, DropboxClientFactory.getClient(), "/ExpenseManagerPro/Database/", dbFileFolder);
            }
        } else if (autoSync) {

            String dbModified = mPrefs.getString("DB_MODIFIED",null);
            String downloadPath = "/ExpenseManagerPro/Database/personal_finance.db";
            succeeded = DropboxBaseActivity.downloadDatabase(context, DropboxClientFactory.getClient(), downloadPath, dbModified);
        }

        return succeeded;
    }

    /**
     * The remote path is folderPath joined directly to the file name, so folderPath must end in a
     * slash, e.g. /ExpenseManagerPro/Database/ plus personal_finance.db. Returns true when the
     * upload gave metadata and the dated copy succeeded.
     */
    public static boolean uploadDatabase(Context context, DbxClientV2 dropboxPassedClient, String folderPath, File file) {
        String inName = file.getName();
        boolean uploaded = false;
        try {
            InputStream inputStream = new FileInputStream(file);

            FileMetadata result = dropboxPassedClient.files().uploadBuilder(folderPath + inName)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            inputStream.close();

            // dated copy of the uploaded database
            String copyPath = folderPath + StringUtils.formatNow("yyyy-MM-dd") + ".db";
            try {
                // Today's copy is deleted first so that copyV2 does not meet an existing file on a
                // second upload the same day. A failed delete, as on the first upload, is only
                // printed.
                dropboxPassedClient.files().deleteV2(copyPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If this step throws DbxException, the method returns false even though the upload above
            // completed.
            dropboxPassedClient.files().copyV2(folderPath + inName, copyPath);

            return result != null;
        } catch (DbxException | IOException e) {
            e.printStackTrace();
        }

        return uploaded;
    }

    protected boolean isLinked() {
        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null) != null;
    }

    /**
     * Runs on every resume that finds or obtains a token, not only on the first link.
     */
    protected abstract void onDropboxLinked();

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // With nothing stored, a non-null value from Auth.getOAuth2Token() is saved and applied. A null leaves
        // the activity unlinked.
        if (accessToken == null) {
            accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                applyAccessToken(accessToken);
            }
        } else {
            // An exception from init, the hook or the client check is printed and leaves the
            // stored token in place.
            try {
                applyAccessToken(accessToken);
                // onDropboxLinked has already run by now. A token that yields no client, or a
                // client whose users() is null, is removed, so the next resume takes the first branch
                // again.
                if(DropboxClientFactory.getClient() == null || DropboxClientFactory.getClient().users() == null){
                    prefs.edit().remove("access-token").apply();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
