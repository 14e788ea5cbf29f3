package com.garvador.dropboxnew;

import android.os.AsyncTask;

import f1.j_2;

import w1.b0_2;

/**
 * parts[0] is required. An empty argument list throws outside the caught j_2, so neither callback
 * runs.
 */
class FetchMetadataTask extends AsyncTask<String, Void, b0_2> {

    private final m1.a_2 client;
    private final Callback callback;
    private Exception exception;

    public FetchMetadataTask(m1.a_2 dropboxPassedClient, Callback callback) {
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected b0_2 doInBackground(String... parts) {
        try {
            return client.b().j(parts[0]);
        } catch (j_2 e) {
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(b0_2 result) {
        super.onPostExecute(result);
        // onError wins whenever a j_2 was caught. Otherwise onSuccess gets whatever j() returned,
        // null included.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(result);
        }
    }

    public interface Callback {
        void onSuccess(b0_2 result);

        void onError(Exception e);
    }
}
