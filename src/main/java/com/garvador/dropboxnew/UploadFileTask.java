/*
 * Uploads one local file to a Dropbox folder off the main thread and reports back on the main
 * thread through Callback. execute takes the local path in parts[0] and the Dropbox folder, ending
 * in a slash, in parts[1]. The name's extension decides the remote name, and .db files also get a
 * dated copy. onPostExecute sends a caught exception to onError, sends null to onError when no
 * metadata came back, and otherwise sends the metadata to onSuccess.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.os.AsyncTask;

import app.ui.StringUtils;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final DbxClientV2 client;
    private final Callback callback;
    private final Context context;
    private Exception exception;

    UploadFileTask(Context context, DbxClientV2 dropboxPassedClient, Callback callback) {
        this.context = context;
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... parts) {
        // Fewer than two parts throws outside the caught types, so no callback runs.
        String inputPath = parts[0];
        File file = new File(inputPath);
        String folderPath = parts[1];
        String inName = file.getName();

        try (InputStream inputStream = new FileInputStream(file)) {
            FileMetadata result = null;
            // The endsWith checks are case-sensitive, so NAME.DB takes the last branch and gets no
            // dated copy.
            if (inName != null && (inName.endsWith(".db"))) {

                // dated copy of the uploaded database
                String copyPath = folderPath + StringUtils.formatNow("yyyy-MM-dd") + ".db";
                result = client.files().uploadBuilder(folderPath + inName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);

                try {
                    // Clearing today's copy first lets copyV2 succeed on a repeat upload the same
                    // day. A failed delete is only printed.
                    client.files().deleteV2(copyPath);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // A DbxException here drops the upload's result, so the callback gets onError even
                // though the upload finished.
                client.files().copyV2(folderPath + inName, copyPath);

            } else if (inName != null && (inName.endsWith(".csv"))) {
                // Builds the yyyy-MM-dd date, an underscore, then the name, so exports from
                // different days are kept apart and a same-day export replaces the earlier one.
                String destination = StringUtils.formatNow("yyyy-MM-dd") + "_" + inName;
                result = client.files().uploadBuilder(folderPath + destination)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } else if (inName != null && (inName.endsWith(".jpg"))) {
                result = client.files().uploadBuilder(folderPath + inName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } else {
                result = client.files().uploadBuilder(folderPath + inName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            }
            return result;
        } catch (DbxException | IOException e) {
            this.exception = e;
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }

    public interface Callback {
        void onSuccess(FileMetadata result);

        void onError(Exception e);
    }
}
