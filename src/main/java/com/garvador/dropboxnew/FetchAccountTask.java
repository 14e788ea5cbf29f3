package com.garvador.dropboxnew;

import android.os.AsyncTask;

import a2.c_2;

import f1.j_2;

/**
 * The call runs off the main thread and the callback runs on it. Only j_2 is caught, so the
 * callback gets either that exception or the returned value, which may be null.
 */
class FetchAccountTask extends AsyncTask<Void, Void, c_2> {

    private final m1.a_2 client;
    private final Callback callback;
    private Exception exception;

    FetchAccountTask(m1.a_2 dropboxPassedClient, Callback callback) {
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected c_2 doInBackground(Void... params) {
        try {
            return client.c().a();
        } catch (j_2 e) {
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(c_2 account) {
        super.onPostExecute(account);
        // The error branch is checked first; onSuccess is reached only when no j_2 was caught.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(account);
        }
    }

    public interface Callback {
        void onSuccess(c_2 result);

        void onError(Exception e);
    }
}
