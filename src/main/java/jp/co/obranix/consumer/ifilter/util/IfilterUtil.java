/*
 * Static helpers. They read resources through AppState.context, check network state, decode UTF-8,
 * parse version numbers, and read settings flags that are on only at the stored value 1.
 * canRequestBlockOff uses the same empty-ARID test as ActivateInfoActivity.show, and when no
 * manager account is stored it shows a toast and returns false.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import jp.co.obranix.consumer.ifilter.mb.R;

import app.core.AppPreferences;
import app.core.AppState;

public class IfilterUtil {

    public static String getString(int id) {
        return AppState.context.getString(id);
    }

    public static CharSequence getResourceText(int id) {
        return AppState.context.getText(id);
    }

    public static Calendar toCalendar(long millis) {
        // Calendar.getInstance() uses the default time zone and locale, so the same millis give
        // different fields on differently set devices.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** An active, connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String decodeString(byte[] bytes, int offset, int length) {
        // Decodes only the slice; offset 2 with length 3 decodes bytes 2, 3 and 4.
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    /** @throws NumberFormatException when the text is not a version number */
    public static int parseVersion(String text) {
        // "12" gives 12, while "1.2" or "" throws.
        return Integer.parseInt(text);
    }

    /** 1: the manager locks the device by force. */
    public static int getManagerMode() {
        // An unset key reads 0.
        return AppPreferences.prefs.getInt("MANAGER_MODE");
    }

    public static boolean isAlternateBrand() {
        return AppPreferences.prefs.getInt("ALTERNATE_BRAND") == 1;
    }

    public static boolean isCallBlockEnabled() {
        return AppPreferences.prefs.getInt("CALL_BLOCK") == 1;
    }

    /** A release request needs a registered manager account; the user is told when there is none. */
    public static boolean canRequestBlockOff(Activity activity) {
        // The toast is posted to the main thread by Notifier, so this check also works when called
        // off the main thread.
        if (AppPreferences.prefs.getString("ARID").isEmpty()) {
            Notifier.showMessage(activity.getText(R.string.no_registered_mgr));
            return false;
        }
        return true;
    }
}
