/*
 * Checks a runtime permission against the process-wide context held in AppState, so callers need
 * no Context of their own.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.core.AppState;

public class PermissionUtil {

    /** Whether the app holds the permission. */
    public static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(AppState.context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
