/*
 * Wraps the system DownloadManager service. enqueueDownload turns a ContentValues into a request
 * and returns the download ID, and the query and status methods take that ID back. queryDownload
 * returns a cursor already placed on the download's row, or null, and the caller must close it. A
 * download is complete when its status is STATUS_SUCCESSFUL. It is valid when, in addition, its
 * total size is known and positive and equals the bytes received. isDownloadManagerEnabled checks
 * the system download provider package, and an uninstalled provider counts as disabled.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import app.core.AppState;

/** Downloads through the system DownloadManager. */
public class DownloadUtil {
    private static final String DOWNLOAD_PROVIDER = "com.android.providers.downloads";

    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Values: uri, mimetype, description, visibility, and hint, the file's name. */
    public static long enqueueDownload(Context context, ContentValues values) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(values.getAsString("uri")));
        request.setMimeType(values.getAsString("mimetype"));
        request.setDescription(values.getAsString("description"));
        // getAsInteger returns an Integer that is unboxed here, so values must contain
        // "visibility" or this line throws NullPointerException.
        request.setNotificationVisibility(values.getAsInteger("visibility"));
        // The file goes to the app's own external files directory, in its Downloads folder, under
        // the name given by hint.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
        return manager(context).enqueue(request);
    }

    /** A cursor on the download's row, or null when there is none. */
    public static Cursor queryDownload(Context context, long downloadId) {
        Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(downloadId));
        // An empty result is closed here, so callers see either null or a cursor on a row they
        // must close.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public static boolean isDownloadComplete(Context context, long downloadId) {
        return isDownloadSuccessful(context, downloadId, false);
    }

    /** Successful, and all of its bytes are there. */
    public static boolean isDownloadValid(Context context, long downloadId) {
        return isDownloadSuccessful(context, downloadId, true);
    }

    private static boolean isDownloadSuccessful(Context context, long downloadId, boolean whole) {
        Cursor cursor = queryDownload(context, downloadId);
        if (cursor == null) {
            return false;
        }
        try {
            // DownloadManager reports -1 while the total size is unknown, and the whole check
            // below then fails.
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // With whole false, only the status counts. With whole true, a 1000-byte total and
            // 1000 bytes received pass, while 1000 and 900, or a total of -1, fail.
            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                    && (!whole || total > 0 && total == cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
        } finally {
            // Closed on every path, including an exception from a column lookup.
            cursor.close();
        }
    }

    public static void removeDownload(Context context, long downloadId) {
        manager(context).remove(downloadId);
    }

    /** The system's download provider is installed and not disabled. */
    public static boolean isDownloadManagerEnabled() {
        try {
            // An IllegalArgumentException means the provider package is not installed. Of the
            // enabled states, only DEFAULT and ENABLED count as enabled.
            int state = AppState.context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_PROVIDER);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
