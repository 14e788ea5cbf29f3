/*
 * Downloads one Dropbox file into a local directory on a background thread and reports through
 * DownloadCallback on the UI thread. The caller passes either the file's metadata or null, in
 * which case remotePath is resolved first. Any exception is stored in error; onPostExecute then
 * calls onError when it is set, and otherwise onDownloadComplete with the written file.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;

class FileDownloadTask extends AsyncTask<FileMetadata,Void, File> {

    public interface DownloadCallback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    private final Context context;
    private final DbxClientV2Base requests;
    private final DownloadCallback callback;
    private String localDir;
    private Exception error;
    private String remotePath;

    FileDownloadTask(Context context, DbxClientV2Base requests, String remotePath, DownloadCallback callback) {
        this.context = context;
        this.requests = requests;
        this.callback = callback;
        this.remotePath = remotePath;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first argument is read, so execute must be given at least one value, which may
        // be null.
        FileMetadata data = params[0];

        try {
            if (data == null) {
                // Without metadata, a download of remotePath is opened only to read its
                // FileMetadata and is then closed unread; the content is fetched again below by
                // path and revision.
                DbxDownloader<FileMetadata> downloader = requests.files().downloadBuilder(remotePath).start();
                try {
                    data = downloader.getResult();
                } finally {
                    downloader.close();
                }
            }
            // The target is the app's internal cache directory unless localDir is set, and the
            // local file takes the remote file's name.
            File path = new File(context.getCacheDir().getAbsolutePath());
            if (localDir != null) {
                path = new File(localDir);
            }
            File file = new File(path, data.getName());

            // Make sure the path directory exists.
            if (!path.exists()) {
                // Make parent dirs.
                if (!path.mkdirs())
                    error = new RuntimeException("Unable to create directory: " + path);
            } else if (!path.isDirectory()) {
                error = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }

            // Download the file.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                requests.files().download(data.getPathLower(), data.getRev())
                        .download(outputStream);
            } finally {
                outputStream.close();
            }

            // Tell android about the file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);

            return file;
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // A stored error is checked first, so onDownloadComplete is called only when none was
        // recorded.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onDownloadComplete(result);
        }
    }

}
