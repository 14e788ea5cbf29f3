package com.garvador.dropboxnew;

import android.content.Context;
import android.os.AsyncTask;

import app.ui.StringUtils;

import f1.j_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import w1.n_2;
import w1.x0_2;

/**
 * parts[0] is the local file path and parts[1] the destination folder, which must end in "/"
 * because names are appended directly.
 */
class UploadFileTask extends AsyncTask<String, Void, n_2> {

    private final m1.a_2 client;
    private final Callback callback;
    private final Context context;
    private Exception exception;

    UploadFileTask(Context context, m1.a_2 dropboxPassedClient, Callback callback) {
        this.context = context;
        this.client = dropboxPassedClient;
        this.callback = callback;
    }

    @Override
    protected n_2 doInBackground(String... parts) {
        String inputPath = parts[0];
        File file = new File(inputPath);
        String folderPath = parts[1];
        String inName = file.getName();

        try {
            InputStream inputStream = new FileInputStream(file);
            n_2 result = null;
            // Suffix checks are case-sensitive, so "backup.DB" falls through to the plain upload
            // in the last branch.
            if (inName != null && (inName.endsWith(".db"))) {

                // dated copy of the uploaded database
                String copyPath = folderPath + StringUtils.formatNow("yyyy-MM-dd") + ".db";
                result = client.b().o(folderPath + inName)
                        .d(x0_2.d)
                        .b(inputStream);

                // Exceptions here are logged and ignored so the dated copy on the next step is
                // still made.
                try {
                    client.b().c(copyPath);
                } catch (Exception e){
                    e.printStackTrace();
                }
                client.b().a(folderPath + inName, copyPath);

            } else if (inName != null && (inName.endsWith(".csv"))) {
                // "report.csv" becomes "<yyyy-MM-dd>_report.csv", giving each day's export its own
                // name.
                String destination = StringUtils.formatNow("yyyy-MM-dd") + "_" + inName;
                result = client.b().o(folderPath + destination)
                        .d(x0_2.d)
                        .b(inputStream);
            } else if (inName != null && (inName.endsWith(".jpg"))) {
                result = client.b().o(folderPath + inName)
                        .d(x0_2.d)
                        .b(inputStream);
            } else {
                result = client.b().o(folderPath + inName)
                        .d(x0_2.d)
                        .b(inputStream);
            }
            return result;
        } catch (j_2 | IOException e) {
            this.exception = e;
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(n_2 result) {
        super.onPostExecute(result);
        // A null result with no exception is reported as onError(null), so implementations must
        // accept a null argument.
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }

    public interface Callback {
        void onSuccess(n_2 result);

        void onError(Exception e);
    }
}
