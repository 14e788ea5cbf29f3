package com.garvador.dropboxnew;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * parts[0] is required. An empty argument list throws outside the caught DbxException, so neither callback
 * runs.
 */
class FetchMetadataTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception exception;

    public FetchMetadataTask(DbxClientV2 dropboxPassedClient, Callback callback) {
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... parts) {
        try {
            return client.files().listFolder(parts[0]);
        } catch (DbxException e) {
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        // onError wins whenever a DbxException was caught. Otherwise onSuccess gets whatever listFolder() returned,
        // null included.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(result);
        }
    }

    public interface Callback {
        void onSuccess(ListFolderResult result);

        void onError(Exception e);
    }
}
