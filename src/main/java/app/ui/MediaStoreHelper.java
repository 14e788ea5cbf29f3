/*
 * Reads and writes images and files through Android's MediaStore, using the RELATIVE_PATH and
 * IS_PENDING columns from Android 10 and a DATA file path below it. Lookups go by display name:
 * findImageUri queries MediaStore and falls back to a persisted document-tree grant ending in
 * Pictures, looking in its ExpenseManager folder. deleteImageByName and encodeImageBase64 build on
 * that lookup, and backupDatabaseWeekly copies the database through insertFile once seven days
 * have passed. importPendingPictures copies receipt files not yet listed under
 * Pictures/ExpenseManager into MediaStore on a background thread, through saveBitmapToPictures.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import androidx.documentfile.provider.DocumentFile;

public class MediaStoreHelper {

    /**
     * Starting values for insertFile and saveBitmapToPictures, which add the name and location
     * themselves.
     */
    public static ContentValues newImageValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
        // DATE_ADDED is stored in seconds while DATE_TAKEN below takes milliseconds, hence the
        // division by 1000.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        }
        return values;
    }

    /**
     * Returns true once the delete call returns without throwing, even if no row was removed;
     * returns false when no URI is found or delete throws.
     */
    public static boolean deleteImageByName(Context ctx, String imageName) {
        Uri photo = findImageUri(ctx, imageName);
        if (null != photo) {
            ContentResolver resolver = ctx.getContentResolver();
            try {
                resolver.delete(photo, MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{imageName});
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static List<String> listImageNames(Context ctx, String relativePath) {
        List<String> imageNames = new ArrayList<>();
        String[] projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME};
        // The % wildcards on both sides make this a substring match, so Pictures/ExpenseManager
        // also matches Pictures/ExpenseManager/old/.
        String[] selectionArgs = new String[]{"%" + relativePath + "%"};
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "relative_path like ? ", selectionArgs, null);
        final int nameIndex = cursor.getColumnIndex(projection[0]);
        while (cursor.moveToNext()) {
            String name = cursor.getString(nameIndex);
            imageNames.add(name);
        }
        return imageNames;
    }

    /**
     * Returns the first persisted URI grant whose URI string ends with the given suffix, or null
     * when none does or there are no grants.
     */
    public static UriPermission findPersistedPermission(Context ctx, String endwidth) {
        List<UriPermission> list = ctx.getContentResolver().getPersistedUriPermissions();
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUri().toString().endsWith(endwidth)) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Walks a granted tree: the first grant ending in Pictures, then its ExpenseManager child,
     * then the file named fName; a missing step at any level yields null.
     */
    public static Uri findDocumentUri(Context ctx, String fName) {
        UriPermission root = findPersistedPermission(ctx, "Pictures");
        if (null != root) {
            DocumentFile top = DocumentFile.fromTreeUri(ctx, root.getUri());
            if (null != top) {
                DocumentFile frm = top.findFile("ExpenseManager");
                if (null != frm) {
                    DocumentFile file = frm.findFile(fName);
                    if (null != file) {
                        return file.getUri();
                    }
                }
            }
        }
        return null;
    }

    public static Uri findImageUri(Context ctx, String fName) {
        Uri uri = null;
        String[] projection = {MediaStore.MediaColumns._ID};

        // Without wildcards LIKE compares the whole name, case-insensitively for ASCII in SQLite,
        // but an underscore in fName matches any single character; the first match's _ID is
        // appended to the images content URI.
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[]{fName}, null);

        // moveToFirst runs before the count check so that getLong reads the first row when there
        // is one.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            long fileId = cursor.getLong(columnIndex);
            cursor.close();
            uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + fileId);
        } else {
            // not in the MediaStore, look it up in the granted document tree
            uri = findDocumentUri(ctx, fName);
        }
        return uri;
    }

    /**
     * Backs up the database at most once in any seven days, counting from the BACKUP_DATE stored
     * in preferences; any exception is printed and nothing is saved to preferences.
     */
    public static void backupDatabaseWeekly(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            String lastKnow = prefs.getString("BACKUP_DATE", "");
            // Integer division truncates whole days: 6 days 23 hours counts as 6 and skips the
            // backup, while 8.5 days counts as 8 and triggers it.
            long days = (new Date().getTime() - DateUtils.parseDate(lastKnow, "yyyy-MM-dd", Locale.US)) / (1000 * 60 * 60 * 24);
            if (days >= 7) {
                File dbFile = ctx.getDatabasePath("personal_finance.db");
                // The same date string goes into the file name, ExpenseManager- plus the date plus
                // .db, and into BACKUP_DATE, so the next check counts from today.
                String bakName = StringUtils.formatNow("yyyy-MM-dd");
                String destName = "ExpenseManager-" + bakName + ".db";
                MediaStoreHelper.insertFile(ctx, "Documents/ExpenseManager", destName, dbFile);
                SharedPreferences.Editor editor = prefs.edit();
                // Saved once insertFile returns; insertFile catches its own errors, so the date is
                // recorded even when the copy failed.
                editor.putString("BACKUP_DATE", bakName);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies file f into shared storage under folder fldName with display name fName, reusing the
     * image starting values.
     */
    public static void insertFile(Context ctx, String fldName, String fName, File f) {
        ContentValues val = MediaStoreHelper.newImageValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val.put(MediaStore.Images.Media.RELATIVE_PATH, fldName);
        } else {
            // below Android 10 there is no relative path: the entry names its file instead
            File dest = new File(Environment.getExternalStorageDirectory(), fldName + "/" + fName);
            dest.getParentFile().mkdirs();
            val.put(MediaStore.MediaColumns.DATA, dest.getPath());
        }
        val.put(MediaStore.MediaColumns.DISPLAY_NAME, fName);
        try {
            String[] params = {fName};
            // Removes any external entry with this display name, in any folder, so a second backup
            // on the same day replaces the first rather than adding a duplicate.
            ctx.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DISPLAY_NAME + "=?", params);

            Uri uri = ctx.getContentResolver().insert(MediaStore.Files.getContentUri("external"), val);
            if (null != uri) {
                // Mode wt opens the entry for writing and truncates any existing content.
                OutputStream out = ctx.getContentResolver().openOutputStream(uri, "wt");
                // The whole file is read into one array sized from f.length(), so its length must
                // fit in an int.
                byte[] fullBytes = new byte[(int) f.length()];
                FileInputStream is = new FileInputStream(f);
                is.read(fullBytes);
                out.write(fullBytes);
                is.close();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves bmp as a JPEG under Pictures/ExpenseManager. From Android 10 on, IS_PENDING stays true
     * while writing and is cleared only after compressBitmap returns; below 10 the entry names its
     * file in the receipt folder, as neither column exists there.
     */
    public static void saveBitmapToPictures(Context ctx, Bitmap bmp, String fName) {
        ContentValues val = MediaStoreHelper.newImageValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ExpenseManager");
            val.put(MediaStore.MediaColumns.IS_PENDING, true);
        } else {
            // receiptDir is joined to fName with no separator, so it must end in a slash for the
            // path to point inside the folder.
            new File(Colors.receiptDir).mkdirs();
            val.put(MediaStore.MediaColumns.DATA, Colors.receiptDir + fName);
        }
        val.put(MediaStore.MediaColumns.DISPLAY_NAME, fName);

        Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, val);
        if (uri != null) {
            OutputStream outputStream;
            try {
                outputStream = ctx.getContentResolver().openOutputStream(uri, "wt");
                MediaStoreHelper.compressBitmap(bmp, outputStream);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val.put(MediaStore.MediaColumns.IS_PENDING, false);
                    ctx.getContentResolver().update(uri, val, null, null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes bmp as a JPEG at quality 100 and closes the stream; a null stream is ignored, and
     * compression errors are only printed.
     */
    public static void compressBitmap(Bitmap bmp, OutputStream stream) {
        try {
            if (null != stream) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once unless write permission is granted and the receipt folder exists with at
     * least one entry.
     */
    public static void importPendingPictures(Context ctx) {
        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            File fld = new File(Colors.receiptDir);
            if (!fld.exists()) {
                return;
            }
            String[] files = fld.list();
            if (null == files || 0 == files.length) {
                return;
            }
            Context context = ctx;
            // A new single-thread executor does the copying off the main thread; after the loop,
            // the Handler posts an empty Runnable to the main looper.
            Executor executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Names already under Pictures/ExpenseManager are fetched once, and a receipt
                    // file is copied only if its exact name is missing from that list.
                    List<String> names = MediaStoreHelper.listImageNames(context, "Pictures/ExpenseManager");
                    for (int i = 0; i < files.length; i++) {
                        // Each file has its own try block, so a file that fails to decode is
                        // printed and the rest are still copied.
                        try {
                            if (!names.contains(files[i])) {
                                File fil = new File(Colors.receiptDir, files[i]);
                                // The file is read through this app's FileProvider authority, the
                                // package name plus .fileprovider, then decoded to a Bitmap that
                                // saveBitmapToPictures re-encodes as a JPEG.
                                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fil);
                                Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);
                                MediaStoreHelper.saveBitmapToPictures(context, bmp, fil.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a data URI, data:image/jpeg;base64, followed by the image found by name re-encoded
     * at JPEG quality 100; any exception gives an empty string.
     */
    public static String encodeImageBase64(Context ctx, String name) {
        try {
            Uri uri = MediaStoreHelper.findImageUri(ctx, name);
            Bitmap bmp = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byte_arr = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT wraps its output with line breaks, so the encoded part spans several
            // lines.
            return "data:image/jpeg;base64," + Base64.encodeToString(byte_arr, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
