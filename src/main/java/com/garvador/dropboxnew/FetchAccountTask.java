package com.garvador.dropboxnew;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import com.dropbox.core.DbxException;

/**
 * The call runs off the main thread and the callback runs on it. Only DbxException is caught, so the
 * callback gets either that exception or the returned value, which may be null.
 */
class FetchAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception exception;

    FetchAccountTask(DbxClientV2 dropboxPassedClient, Callback callback) {
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        // The error branch is checked first; onSuccess is reached only when no DbxException was caught.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(account);
        }
    }

    public interface Callback {
        void onSuccess(FullAccount result);

        void onError(Exception e);
    }
}
